/*
 * Checks, through the TextView each label wraps, that LABEL markup and setters become text, size,
 * colour, gravity, spans, typeface, line limits, ellipsis, input type and background, and that bad
 * values leave the last good one. Labels come from the base helper, which drains the main looper,
 * so assertions see the settled view. Script events are checked as recorded scriptCalls strings.
 */
package org.fenmevex.moml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.widget.TextView;


import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;
import org.fenmevex.moml.framework.pub.ui.MOMLURLSpan;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MOMLUILabelTest extends MOMLTestBase {

	@Test
	public void showsItsMarkup() {
		// fontSize 20 is expected as exactly 20 px, textAlign right as RIGHT|TOP, underline as a
		// span over all five characters, and bold|italic as one BOLD_ITALIC face.
		TextView view = label("text", "Hello", "fontSize", "20", "fontColor", "#ff0000", "textAlign", "right",
				"fontStyle", "bold|italic|underline", "fontShadow", "#00ff00", "fontFace", "label.ttf").getCtrlView();
		assertEquals("Hello", view.getText().toString());
		assertEquals(20f, view.getTextSize(), 0);
		assertEquals(Color.RED, view.getCurrentTextColor());
		assertEquals(Gravity.RIGHT | Gravity.TOP, view.getGravity());
		assertEquals(1, ((Spanned) view.getText()).getSpans(0, 5, UnderlineSpan.class).length);
		assertEquals(Color.GREEN, view.getShadowColor());
		// The font name is resolved against the element's "ui/" path, so label.ttf is looked up as
		// embed:/ui/label.ttf; assertSame requires the font manager's shared instance, not a new
		// Typeface.
		assertSame(momlContext.getFontManager().getTypeface("embed:/ui/label.ttf", Typeface.BOLD_ITALIC), view.getTypeface());
		assertNotNull(view.getTypeface());

		// A comma list is tried in order: nofont.ttf is not found, so the label falls back to the
		// monospace family in normal style.
		TextView family = label("text", "Hi", "fontFace", "nofont.ttf, monospace").getCtrlView();
		assertSame(momlContext.getFontManager().getTypeface("monospace", Typeface.NORMAL), family.getTypeface());
	}

	@Test
	public void settersChangeItAndBadValuesKeepTheOld() {
		MOMLUILabel label = label("text", "Hello");
		label.setText("Bye");
		label.setFontSize("30");
		label.setTextColor("blue");
		label.setTextAlign("center");
		// The unparseable size and unknown alignment come after the good ones; both the view and
		// the stored attributes must still hold 30 and center.
		label.setFontSize("abc");
		label.setTextAlign("middle");
		assertEquals("Bye", label.getCtrlView().getText().toString());
		assertEquals(30f, label.getCtrlView().getTextSize(), 0);
		assertEquals("30", label.getAttrValue("fontSize"));
		assertEquals(Color.BLUE, label.getCtrlView().getCurrentTextColor());
		assertEquals(Gravity.CENTER, label.getCtrlView().getGravity());
		assertEquals("center", label.getAttrValue("textAlign"));
	}

	@Test
	public void multiLineFollowsNewlinesAndThreeFontSizes() {
		// With one line of text the layout height decides: 43 gives unlimited lines and 42 a
		// single line, so the cut-off lies between them.
		assertEquals(Integer.MAX_VALUE, label("text", "a", "layout", "0,0,200,43").getCtrlView().getMaxLines());
		assertEquals(1, label("text", "a", "layout", "0,0,200,42").getCtrlView().getMaxLines());
		// A newline turns multi-line on whatever the height, an explicit false overrides it, and
		// the value is read trimmed and case-insensitively.
		assertEquals(Integer.MAX_VALUE, label("text", "a\nb").getCtrlView().getMaxLines());
		assertEquals(1, label("text", "a\nb", "multiLine", "false").getCtrlView().getMaxLines());
		assertEquals(Integer.MAX_VALUE, label("text", "a", "multiLine", " TRUE ").getCtrlView().getMaxLines());
	}

	@Test
	public void linesSpacingEllipsisAndLayoutRefresh() {
		MOMLUILabel label = label("text", "a", "layout", "0,0,200,auto", "lineSpace", "5", "ellipsis", "middle");
		// Measured with auto height and one line of text, as the baseline the three-line height
		// must exceed.
		int oneLineHeight = label.getHeight();
		assertEquals(TextUtils.TruncateAt.MIDDLE, label.getCtrlView().getEllipsize());
		// An unknown ellipsis value is ignored, while none removes truncation altogether.
		label.setEllipsis("sideways");
		assertEquals(TextUtils.TruncateAt.MIDDLE, label.getCtrlView().getEllipsize());
		label.setEllipsis("none");
		assertNull(label.getCtrlView().getEllipsize());

		label.setText("a\nb\nc");
		// The main looper is drained before line count and height are read, so the relayout for
		// the new text has run.
		idle();
		assertEquals(3, label.getLineCount());
		assertTrue(label.getHeight() > oneLineHeight);
		label.setLineSpace("6");
		assertEquals(6f, label.getCtrlView().getLineSpacingExtra(), 0);

		label.setSingleLine("true");
		// Calling setSingleLine must log an error whose message starts with deprecated.
		assertTrue(errorLogged("deprecated"));
	}

	@Test
	public void textFormatGivesItsInputType() {
		MOMLUILabel label = label("text", "1234");
		String[] formats = { "number", "password", "textPassword", "numberPassword", "phone", "email", "url", "text" };
		// types[i] is the input type expected for formats[i]; password and textPassword give the
		// same value, and plain text gives TYPE_CLASS_TEXT alone.
		int[] types = { InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, InputType.TYPE_CLASS_PHONE,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_CLASS_TEXT };
		for (int i = 0; i < formats.length; i++) {
			label.setTextFormat(formats[i]);
			// The format name is the assertion message, so a failure names the format that mapped
			// wrongly.
			assertEquals(formats[i], types[i], label.getCtrlView().getInputType());
		}
		label.setTextFormat("numberPassword");
		assertTrue(label.getCtrlView().getTransformationMethod() instanceof PasswordTransformationMethod);
		label.setTextFormat("number");
		// Going from number to none must leave the view with no key listener.
		label.setTextFormat("none");
		assertNull(label.getCtrlView().getKeyListener());
	}

	@Test
	public void detectedLinkCallsOnClickLinkWithItsUrl() {
		TextView view = label("text", "see https://example.com/a now", "detectLink", "true", "onClickLink", "openLink").getCtrlView();
		MOMLURLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), MOMLURLSpan.class);
		assertEquals(1, spans.length);
		// Clicking the link span does not reach the script at once; the call arrives only after 10
		// ms of main looper time, with the full detected URL as its one argument.
		spans[0].onClick(view);
		assertTrue(scriptCalls.isEmpty());
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("[openLink[https://example.com/a]]", scriptCalls.toString());
	}

	@Test
	public void tapCallsOnClick() {
		// Unlike the link, a plain tap reaches the handler synchronously, with an empty argument
		// list.
		label("text", "tap me", "onClick", "tapped").getCtrlView().performClick();
		assertEquals("[tapped[]]", scriptCalls.toString());
	}

	@Test
	public void pressedTextColorShowsWhilePressed() {
		int[] pressed = { android.R.attr.state_pressed };
		TextView view = label("text", "a", "textColor", "#ff0000", "pressedTextColor", "#00ff00").getCtrlView();
		// The colour state list maps the pressed state to pressedTextColor and every other state
		// to textColor.
		assertEquals(Color.GREEN, view.getTextColors().getColorForState(pressed, 0));
		assertEquals(Color.RED, view.getTextColors().getDefaultColor());
		TextView auto = label("text", "a", "textColor", "#ff0000").getCtrlView();
		// Without pressedTextColor, the pressed state keeps the normal red.
		assertEquals(Color.RED, auto.getTextColors().getColorForState(pressed, 0));
	}

	@Test
	public void fontFitShrinksToMinAndComesBack() {
		// A 60x30 box with fontSize 20 and minFontSize 10px; the short text fits at the full 20.
		MOMLUILabel label = label("text", "short", "layout", "0,0,60,30", "autoSize", "2", "fontSize", "20", "minFontSize", "10px");
		assertEquals(20f, label.getCtrlView().getTextSize(), 0);
		label.setText("a text much too long to fit in sixty pixels at any font size whatever");
		// Text that cannot fit at any size stops at the 10 px floor rather than going smaller.
		assertEquals(10f, label.getCtrlView().getTextSize(), 0);
		label.setText("a");
		// onRatioChanged recomputes the fit for the short text and brings the size back up to 20.
		label.onRatioChanged();
		assertEquals(20f, label.getCtrlView().getTextSize(), 0);
	}

	@Test
	public void defaultImgBecomesTheBackground() {
		// The embedded image is expected as a bitmap scaled to the 50x40 layout, not left at its
		// own size.
		TextView view = label("text", "a", "layout", "0,0,50,40", "defaultImg", "embed:/org_fenmevex_moml_framework/video/start.png").getCtrlView();
		BitmapDrawable background = (BitmapDrawable) view.getBackground();
		assertEquals(50, background.getBitmap().getWidth());
		assertEquals(40, background.getBitmap().getHeight());
	}

	@Test
	public void objectApiInfoRegistersItsProperties() {
		ObjectApiInfo info = MOMLUILabel.getObjectApiInfo();
		assertEquals("LABEL", info.name);
		// fontColor and fontShadow stay registered as old names whose replacedBy points at the
		// current property.
		assertEquals("textColor", info.getProperty("fontColor").replacedBy);
		assertEquals("textShadow", info.getProperty("fontShadow").replacedBy);
		assertNotNull(info.getProperty("detectLink"));
		assertEquals(0, info.getMethod("getLineCount").argCount);
	}
}
