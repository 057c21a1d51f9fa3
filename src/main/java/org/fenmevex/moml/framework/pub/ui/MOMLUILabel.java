/*
 * A MOML label element that renders its attributes into an Android TextView. The view is a
 * MOMLLabelTextView created on first use, filling the element's frame. setMOMLAttribute passes
 * each attribute that needs an update through a setter in a fixed order: size, format and colours
 * first, then style, face, alignment, multi-line, ellipsis and link detection, then text, then
 * line spacing. Setters that can change wrapping record the line count before the change and
 * finish with adjustForLineCount, which invalidates the MOML layout when needed. The static API
 * registry and the defaults table are each built lazily and shared by every instance.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.fenmevex.moml.core.framework.ElementInfo;
import org.fenmevex.moml.core.framework.MOMLDimensionParser;
import org.fenmevex.moml.core.framework.MOMLLabelTextView;
import org.fenmevex.moml.core.framework.MOMLTextStyleHelper;
import org.fenmevex.moml.core.framework.MOMLBaseView;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUILabel extends MOMLBaseView {

	/**
	 * Built once by getObjectApiInfo and then returned on every later call.
	 */
	public static ObjectApiInfo objApiInfo;

	/**
	 * Filled on the first getDefaultAttrValue call; names missing from it fall through to the
	 * superclass defaults.
	 */
	private static HashMap<String, String> defaultAttrValues;
	/**
	 * Optional fitting processor supplied through setFontFit; while it is null, the fitting steps
	 * in onRatioChanged, setFontSize and setMinFontSize are skipped.
	 */
	private FontFitViewProcessor fontFit;
	private MOMLTextStyleHelper styleHelper;
	/**
	 * Set by setDetectLink and read by setText, so detectLink must be applied before text, as
	 * setMOMLAttribute does.
	 */
	private boolean linkDetectEnabled;
	/**
	 * Set only by setFontStyle and applied at the next setText, where it takes precedence over
	 * link detection when choosing the text buffer.
	 */
	private boolean underlineEnabled;

	public MOMLUILabel(MOMLContext momlContext, MOMLUIFrameLayout parentLayout,
			ElementInfo elementInfo) {
		super(momlContext, parentLayout, elementInfo);

		styleHelper = new MOMLTextStyleHelper(this);

		// Creates and adds the child TextView now, so every setter called later finds it in place.
		getCtrlView();
	}

	/**
	 * Bit 1 of the auto-size mode forces a relayout on every call. Otherwise a relayout happens
	 * only for an auto layout whose line count changed from a positive value; a previous count of
	 * 0 is ignored, because TextView reports 0 lines before it has a layout.
	 */
	private void adjustForLineCount(int beforeLineCount) {
		if((getAutoSizeMode() & 1) == 1){
			invalidateMomlLayout();
			return;
		}

		if(beforeLineCount > 0
				&& isAutoLayout()
				&& beforeLineCount != getCtrlView().getLineCount()){

			invalidateMomlLayout();

			requestImageLoading();  // update background image
		}
	}

	/**
	 * The values "true" and "false" are taken as given, and any other value, such as the default
	 * "auto", is decided from content. A newline in the text makes the label multi-line. Otherwise
	 * the fourth layout value must exceed three times the font size: with fontSize 14, a value of
	 * 50 is more than 42, so the label is multi-line, while 40 leaves it single-line.
	 */
	private void applyMultiLineMode() {

		String multiLineLevel = getAttrValue("multiLine");
		boolean multiLine = multiLineLevel.equals("true");
		if(!multiLine
				&& !multiLineLevel.equals("false")){

			String text = getAttrValue("text");
			if(text != null
					&& text.indexOf('\n') >= 0){
				multiLine = true;
			} else {
				//if three or more lines of a single text, set to multi-line
				float fontSize = MOMLDimensionParser.parseSize(getAttrValue("fontSize"), this);
				if(ctrlLayoutValues[3] > fontSize * 3){
					multiLine = true;
				}
			}
		}

		// Read before setLines or setMaxLines runs, so the multi-line flag below is toggled
		// against the type as it was on entry.
		int inputType = getCtrlView().getInputType();
		if(!multiLine){
			getCtrlView().setLines(1);
		} else {
			getCtrlView().setMaxLines(Integer.MAX_VALUE);
		}

		int gravity = getCtrlView().getGravity();
		boolean horizontalScrolling = false;
		// A single line with left or unspecified gravity scrolls horizontally instead of wrapping,
		// while a centred or right-aligned single line keeps horizontal scrolling off.
		if(!multiLine){
			//if not center and right alignment
			if( !((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
					|| (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)){

				horizontalScrolling = true;
			}
		}
		getCtrlView().setHorizontallyScrolling(horizontalScrolling);

		// Only text-class input types get the multi-line flag toggled; number and phone classes
		// are left as they are. For example, TYPE_CLASS_TEXT with MULTI_LINE set on a single-line
		// label has the flag cleared.
		if((inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT){
			if(multiLine
					&& (inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == 0){

				getCtrlView().setInputType(inputType | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
			} else if(!multiLine
					&& (inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0){

				getCtrlView().setInputType(inputType & ~EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		}
	}

	/**
	 * A substring test, so any layout value containing "auto" counts.
	 */
	private boolean isAutoLayout() {
		return layoutValue.contains("auto");
	}

	/**
	 * Registers the label's properties and its getLineCount method on first use, with the
	 * superclass as parent. The deprecated fontColor and fontShadow are paired with textColor and
	 * textShadow, the same pairs that setMOMLAttribute copies.
	 */
	public static ObjectApiInfo getObjectApiInfo() {

		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("LABEL", "1.1.4", "1.0.0", "", MOMLUILabel.class.getSuperclass());
			objApiInfo.registerProperty("textFormat", null, "1.1.2", "1.1.0", "1.1.0");
			objApiInfo.registerProperty("fontShadow", "textShadow", "1.1.0", "1.1.0", "1.1.4");
			objApiInfo.registerProperty("textShadow", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("fontSize", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("fontColor", "textColor", "1.0.0", "1.0.0", "1.1.4");
			objApiInfo.registerProperty("textColor", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("pressedTextColor", null, "1.1.4", "1.1.4", "");
			objApiInfo.registerProperty("fontFace", null, "1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("textAlign", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("fontStyle", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("text", null, "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("multiLine", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("minFontSize", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("ellipsis", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerProperty("lineSpace", null, "1.1.0", "1.1.0", "");
			objApiInfo.registerMethod("getLineCount", null, 0, "1.1.8", "1.1.8", "1.1.1");
			objApiInfo.registerProperty("detectLink", null, "1.1.8", "1.1.8", "");
		}

		return objApiInfo;
	}

	/**
	 * Tries each comma-style entry of the face list in order, keeping the view's current style,
	 * such as bold. Names ending in .ttf or .otf, in any case, are resolved against the element's
	 * relative path and then mapped to a resource path. The first typeface that is non-null and
	 * differs from the current one is applied and the loop stops. If no entry qualifies, the view
	 * is left unchanged; an empty value does nothing.
	 */
	public static void applyFontFace(MOMLBaseView baseView, TextView textView, String fontFace) {

		if (MOMLMisc.hasValue(fontFace)) {
			Typeface originTypeFace = textView.getTypeface();
			int style;
			if (originTypeFace != null) {
				style = originTypeFace.getStyle();
			} else {
				style = Typeface.NORMAL;
			}

			String[] fonts = MOMLMisc.splitValues(fontFace);
			for (int i = 0; i < fonts.length; i++) {

				String fontName = fonts[i];
				String lowerFontName = fontName.toLowerCase(Locale.US);
				if (lowerFontName.endsWith(".ttf") || lowerFontName.endsWith(".otf")) {
					String fontPath = MOMLMisc.resolvePath(baseView.uiElement.getRelativePath(), fontName);
					fontName = baseView.getMomlContext().getResFileManager().calculateResPath(fontPath);
				}

				Typeface typeFace = baseView.getMomlContext().getFontManager().getTypeface(fontName, style);
				if (typeFace != null && typeFace != originTypeFace) {
					textView.setTypeface(typeFace);
					break;
				}
			}
		}
	}

	/**
	 * True only on API levels 15 and 16, and only for a view that is neither a password input nor
	 * an EditText. When true, setText appends U+FEFF to non-empty text.
	 */
	public final boolean needsInputWorkaround() {

		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {

			if ((getCtrlView().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
				return false;
			}

			if(getCtrlView() instanceof EditText) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * A value containing "center" is returned unchanged. Otherwise a missing horizontal token gets
	 * "|left" and a missing vertical token gets "|top", so "right" becomes "right|top" and
	 * "vCenter" becomes "vCenter|left".
	 */
	@Override
	protected String addTextAlignDefault(String textAlign) {
		if( MOMLMisc.containsToken(textAlign, "center")){
			return textAlign;
		}

		if(!(MOMLMisc.containsToken(textAlign, "hCenter")
				|| MOMLMisc.containsToken(textAlign, "left") || MOMLMisc.containsToken(textAlign, "right"))){
			textAlign += "|left";
		}

		if(!(MOMLMisc.containsToken(textAlign, "vCenter")
				|| MOMLMisc.containsToken(textAlign, "top") || MOMLMisc.containsToken(textAlign, "bottom"))){
			textAlign += "|top";
		}

		return textAlign;
	}

	/**
	 * Creates the text view once and reuses it on every later call; the cast holds because the
	 * field only ever receives a MOMLLabelTextView here.
	 */
	@Override
	public TextView getCtrlView() {

		if (this.ctrlView == null) {
			// create text view
			this.ctrlView = new MOMLLabelTextView(this, getWindowContext());
			this.ctrlView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

			// Font padding is turned off so that the text box height follows the font's line
			// metrics without extra space above and below.
			getCtrlView().setIncludeFontPadding(false);

			addView(this.ctrlView);

		}
		return (TextView) this.ctrlView;
	}

	@Override
	protected String getDefaultAttrValue(String attrName){

		if(defaultAttrValues == null){
			defaultAttrValues = new HashMap<>();
			defaultAttrValues.put("fontSize", "14");
			defaultAttrValues.put("textFormat", "none");
			defaultAttrValues.put("textColor", "#000000");
			defaultAttrValues.put("pressedTextColor", "auto");
			defaultAttrValues.put("textShadow", "");
			defaultAttrValues.put("fontStyle", "");
			defaultAttrValues.put("fontFace", "");
			defaultAttrValues.put("text", "");
			defaultAttrValues.put("textAlign", "left|top");
			defaultAttrValues.put("multiLine", "auto");
			defaultAttrValues.put("minFontSize", "14px");
			defaultAttrValues.put("ellipsis", "end");
			defaultAttrValues.put("lineSpace", "0");
		}

		// A null value means the name has no label default, so the lookup falls through to the
		// superclass.
		String value = defaultAttrValues.get(attrName);

		if(value != null) {
			return value;
		}

		return super.getDefaultAttrValue(attrName);
	}

	public FontFitViewProcessor getFontFit() {
		return fontFit;
	}

	/**
	 * Background images are drawn on the text view itself, not on a separate image view.
	 */
	@Override
	public View getImgView() {
		return getCtrlView();
	}

	public int getLineCount() {
		return getCtrlView().getLineCount();
	}

	@Override
	protected void onInitialUpdate() {
		super.onInitialUpdate();
		// Multi-line mode is chosen again after the base initial update, since it depends on the
		// font size and text that were just applied.
		applyMultiLineMode(); // fontSize can be changed.
	}

	/**
	 * Runs only when a fitting processor is set. The processor's maximum becomes the fontSize
	 * attribute when that parses positive, and its minimum becomes minFontSize. If the processor
	 * reports that no resize is needed and the current size is off by at least 1px, the view
	 * returns to fontSize: a current 12.3px against 14px differs by 1.7, so it is reset to 14px.
	 */
	@Override
	public void onRatioChanged() {
		super.onRatioChanged();

		//call only for font-fit.
		if (getFontFit() != null) {
			float defaultFontSize = MOMLDimensionParser.parseSize(getAttrValue("fontSize"), this);

			if(defaultFontSize > 0){
				getFontFit().setMaxTextSize(defaultFontSize);
			}

			getFontFit().setMinTextSize(MOMLDimensionParser.parseSize(getAttrValue("minFontSize"), this));

			if (!getFontFit().checkResizeTextIsNeeded(getAutoSizeMode()) && Math.abs(getCtrlView().getTextSize() - defaultFontSize) >= 1.0f) {
				getCtrlView().setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
			}
		}

	}

	/**
	 * Only "true" or "1" enable web-URL auto-linking; null or any other value turns it off.
	 */
	public void setDetectLink(String detectLink) {

		if(detectLink == null) {
			linkDetectEnabled = false;
			getCtrlView().setAutoLinkMask(0);
		} else if (detectLink.equals("true") || detectLink.equals("1")) {
			linkDetectEnabled = true;
			getCtrlView().setAutoLinkMask(Linkify.WEB_URLS);
		} else {
			linkDetectEnabled = false;
			getCtrlView().setAutoLinkMask(0);
		}
	}

	/**
	 * Null returns early. An unrecognised value leaves the ellipsize setting unchanged but still
	 * runs the line-count check.
	 */
	@SuppressWarnings("deprecation")
	public void setEllipsis(String ellipsis) {

		if(ellipsis == null){
			return;
		}

		int beforeLineCount = getCtrlView().getLineCount();
		if (ellipsis.equals("end")) {
			getCtrlView().setEllipsize(TextUtils.TruncateAt.END);
		} else if (ellipsis.equals("marquee")) {
			getCtrlView().setEllipsize(TextUtils.TruncateAt.MARQUEE);
		} else if (ellipsis.equals("middle")) {
			getCtrlView().setEllipsize(TextUtils.TruncateAt.MIDDLE);
		} else if (ellipsis.equals("start")) {
			getCtrlView().setEllipsize(TextUtils.TruncateAt.START);
		} else if (ellipsis.equals("none")) {
			getCtrlView().setEllipsize(null);
		}

		adjustForLineCount(beforeLineCount);
	}

	public void setFontFace(String fontFace) {

		if(fontFace == null){
			return;
		}
		styleHelper.setFontFace(fontFace);
	}

	public void setFontFit(FontFitViewProcessor fontFit) {
		this.fontFit = fontFit;
	}

	/**
	 * A parse result of -1 is treated as invalid: the attribute is not stored and the size stays
	 * the same, though the line-count check still runs. The size is set in pixels, and the fitting
	 * processor's maximum is raised to match.
	 */
	public void setFontSize(String fontSize) {

		float defaultFontSize = MOMLDimensionParser.parseSize(fontSize, this);

		int beforeLineCount = getCtrlView().getLineCount();

		if (defaultFontSize != -1.0f) {
			setAttrValue("fontSize", fontSize);
			getCtrlView().setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);

			if (getFontFit() != null) {
				getFontFit().setMaxTextSize(defaultFontSize);
			}
		}

		adjustForLineCount(beforeLineCount);
	}

	/**
	 * Tokens are split on "|". "bold" and "italic" are OR'd into the style, "underline" only sets
	 * the flag that setText uses, and other tokens are ignored. setTypeface(null, style) replaces
	 * any custom face with the default family, which is why setMOMLAttribute applies fontFace
	 * after fontStyle.
	 */
	public void setFontStyle(String fontStyle) {

		if(fontStyle == null){
			return;
		}

		setAttrValue("fontStyle", fontStyle);
		int style = Typeface.NORMAL;
		underlineEnabled = false;

		String[] fontStyles = fontStyle.split("\\|");
		for(int i = 0; i < fontStyles.length; i++)
        {
			if (fontStyles[i].equals("bold"))
				style |= Typeface.BOLD;
			else if (fontStyles[i].equals("italic"))
				style |= Typeface.ITALIC;
			else if (fontStyles[i].equals("underline")) {
				underlineEnabled = true;
			}
        }
		getCtrlView().setTypeface(null, style);

	}

	/**
	 * Uses the same multi-line decision as applyMultiLineMode. Spacing is applied only when the
	 * value is non-empty and the label is multi-line.
	 */
	public void setLineSpace(String lineSpace) {

		String multiLineLevel = getAttrValue("multiLine");

		if(lineSpace == null){
			return;
		}

		boolean multiLine = multiLineLevel.equals("true");

		if(!multiLine
				&& !multiLineLevel.equals("false")){

			String text = getAttrValue("text");
			if(text != null
					&& text.indexOf('\n') >= 0){
				multiLine = true;
			} else {
				//if three or more lines of a single text, set to multi-line
				float fontSize = MOMLDimensionParser.parseSize(getAttrValue("fontSize"), this);
				if(ctrlLayoutValues[3] > fontSize * 3){
					multiLine = true;
				}
			}
		}

		int inputType = getCtrlView().getInputType();

		if (!lineSpace.equals("") && multiLine) {

			int beforeLineCount = getCtrlView().getLineCount();

			// The parsed size is truncated to whole pixels, and that integer is what gets stored
			// back; for example, a parse result of 3.7 is stored as "3".
			int extra = (int) MOMLDimensionParser.parseSize(lineSpace, this);

			setAttrValue("lineSpace", String.valueOf(extra));

			// With a multiplier of 1, lines keep their normal height plus the extra pixels.
			getCtrlView().setLineSpacing(extra, 1);  // 1 means default
			//maybe, height should be recomputed
			adjustForLineCount(beforeLineCount);
		}
	}

	/**
	 * Call order matters here. fontFace follows fontStyle so the style call does not reset the
	 * face, and detectLink precedes text so setText sees the link flag. lineSpace comes last
	 * because its multi-line test reads the text and font size that were just stored.
	 */
	@Override
	protected void setMOMLAttribute() {

		super.setMOMLAttribute();

		// deprecated tag support
		copyDeprecatedAttr("fontColor", "textColor");
		copyDeprecatedAttr("fontShadow", "textShadow");

		// This runs only before the initial update.
		if (isUpdateNeedAttr("defaultImg") && MOMLMisc.hasValue(getAttrValue("defaultImg")) && !isInitialUpdated) {
			getImgView().setBackgroundColor(Color.TRANSPARENT); // remove black label if reuse
		}

		if (isUpdateNeedAttr("fontSize")) {
			String cmd = parseLayoutAttrScript("fontSize");
			setFontSize(cmd);
		}

		if (isUpdateNeedAttr("textFormat")) {
			String cmd = parseLayoutAttrScript("textFormat");
			setTextFormat(cmd);
		}

		if (isUpdateNeedAttr("textColor")) {
			String cmd = parseLayoutAttrScript("textColor");
			setTextColor(cmd);
		}

		if (isUpdateNeedAttr("pressedTextColor")) {
			String cmd = parseLayoutAttrScript("pressedTextColor");
			setPressedTextColor(cmd);
		}

		if (isUpdateNeedAttr("textShadow")) {
			String cmd = parseLayoutAttrScript("textShadow");
			setTextShadow(cmd);
		}

		if (isUpdateNeedAttr("fontStyle")) {
			String cmd = parseLayoutAttrScript("fontStyle");      //italic, underline, bold
			setFontStyle(cmd);
		}

		if (isUpdateNeedAttr("fontFace")) {
			String cmd = parseLayoutAttrScript("fontFace");
			setFontFace(cmd);
		}

		if (isUpdateNeedAttr("minFontSize")) {
			String cmd = parseLayoutAttrScript("minFontSize");
			setMinFontSize(cmd);
		}

		if (isUpdateNeedAttr("textAlign")) {
			String cmd = parseLayoutAttrScript("textAlign");    //left(horizontal center), vertical center, top, right, bottom
			setTextAlign(cmd);
		}

		if (isUpdateNeedAttr("multiLine")) {
			String cmd = parseLayoutAttrScript("multiLine");
			setMultiLine(cmd);
		}

		if (isUpdateNeedAttr("ellipsis")) {
			String cmd = parseLayoutAttrScript("ellipsis");
			setEllipsis(cmd);
		}

		// Evaluated on every pass, whether or not the attribute changed, so the link flag is
		// current before text is set.
		String cmd = parseLayoutAttrScript("detectLink");	// first call where detecting
		setDetectLink(cmd);

		if (isUpdateNeedAttr("text")) {
			cmd = parseLayoutAttrScript("text");	// second call, for text setting
			setText(cmd);
		}

		if (isUpdateNeedAttr("lineSpace")) {
			cmd = parseLayoutAttrScript("lineSpace");
			setLineSpace(cmd);
		}

		// The touch listener is attached unless bit 4 of the function call type is set.
		if((getFunctionCallType() & 4) == 0) {
			setTouchListener(getCtrlView());
		}
	}

	/**
	 * Stores the raw value, even null. The fitting minimum is truncated to an int before use.
	 */
	public void setMinFontSize(String minFontSize) {

		int beforeLineCount = getCtrlView().getLineCount();
		setAttrValue("minFontSize", minFontSize);
		if (getFontFit() != null) {
			float newSize = MOMLDimensionParser.parseSize(minFontSize, this);
			getFontFit().setMinTextSize((int) newSize);
		}
		// autoAdjust layout
		adjustForLineCount(beforeLineCount);
	}

	public void setMultiLine(String multiLine) {

		int beforeLineCount = getCtrlView().getLineCount();
		// The value is normalised before it is stored, so applyMultiLineMode compares the
		// normalised form against "true" and "false".
		setAttrValue("multiLine", MOMLMisc.normalizeValue(multiLine));
		applyMultiLineMode();
		adjustForLineCount(beforeLineCount);
	}

	public void setPressedTextColor(String color) {
		styleHelper.setPressedTextColor(color);
	}

	/**
	 * Reports a deprecation error through the context on every non-null call. Boolean.parseBoolean
	 * treats anything other than a case-insensitive "true" as false.
	 */
	@Deprecated
	public void setSingleLine(String singleLine) {

		if(singleLine == null){
			return;
		}

		int beforeLineCount = getCtrlView().getLineCount();

		getMomlContext().setError("deprecated", null, "\"" + this.uiElement.getName() + ".singleLine\" is deprecated, use \"multiLine\".");
		try {
			boolean flag = Boolean.parseBoolean(singleLine);
			getCtrlView().setSingleLine(flag);
		} catch (Exception e) {
			e.getMessage();
		}

		adjustForLineCount(beforeLineCount);
	}

	/**
	 * The attribute is stored before the U+FEFF marker is appended, so the stored text never
	 * contains it. Underline wraps the whole text in one span. With link detection on, the
	 * auto-link pass runs first, and then each URLSpan is replaced over the same range by a
	 * MOMLURLSpan carrying the onClickLink method name.
	 */
	public void setText(String text) {

		if(text == null){
			return;
		}

		setAttrValue("text", text);
		int beforeLineCount = getCtrlView().getLineCount();
		if (text.length() > 0 && needsInputWorkaround()) {
			text += "\ufeff";
		}

		if (underlineEnabled) {
			SpannableString ss = new SpannableString(text);
			ss.setSpan(new UnderlineSpan(), 0, text.length(), 0);
			getCtrlView().setText(ss);
		} else if(linkDetectEnabled) {
			getCtrlView().setText(text, TextView.BufferType.SPANNABLE);
		} else {
			getCtrlView().setText(text);
		}

		// Before the initial update, onInitialUpdate handles multi-line mode instead, so it is
		// skipped here during the first bulk pass.
		if(isInitialUpdated) {	// not supported bulk property update
			applyMultiLineMode();
			adjustForLineCount(beforeLineCount);
		}

		if(linkDetectEnabled) {
			String onClickLinkMethodName = getAttrValue("onClickLink");
			Spannable spannable = (Spannable) getCtrlView().getText();
			URLSpan[] spans = getCtrlView().getUrls();

			for (URLSpan span : spans) {
				int start = spannable.getSpanStart(span);
				int end = spannable.getSpanEnd(span);
				spannable.removeSpan(span);

				MOMLURLSpan momlSpan = new MOMLURLSpan(span.getURL(), onClickLinkMethodName, this);
				spannable.setSpan(momlSpan, start, end, 0);
			}
		}
	}

	/**
	 * The attribute is recorded only when setViewAlign reports that it applied the alignment.
	 */
	public void setTextAlign(String align) {
		if (setViewAlign(align, getCtrlView()))
			setAttrValue("textAlign", align);
	}

	public void setTextColor(String color) {
		styleHelper.setTextColor(color);
	}

	/**
	 * Branches are tested in order and the first token that matches decides the input type. The
	 * password formats also install a password transformation. "none" only removes any key
	 * listener.
	 */
	public void setTextFormat(String textFormat) {

		setAttrValue("textFormat", textFormat);

		if (MOMLMisc.containsToken(textFormat, "number")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (MOMLMisc.containsToken(textFormat, "password") || MOMLMisc.containsToken(textFormat, "textPassword")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			getCtrlView().setTransformationMethod(new PasswordTransformationMethod());
		} else if (MOMLMisc.containsToken(textFormat, "numberPassword")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			getCtrlView().setTransformationMethod(new PasswordTransformationMethod());
		} else if (MOMLMisc.containsToken(textFormat, "phone")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (MOMLMisc.containsToken(textFormat, "email")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (MOMLMisc.containsToken(textFormat, "url")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
		} else if (MOMLMisc.containsToken(textFormat, "phone")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (MOMLMisc.containsToken(textFormat, "phone")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (MOMLMisc.containsToken(textFormat, "text")) {
			getCtrlView().setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (MOMLMisc.containsToken(textFormat, "textCapCharacters")) {
			getCtrlView().setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		} else if (MOMLMisc.containsToken(textFormat, "textCapWords")) {
			getCtrlView().setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		} else if (MOMLMisc.containsToken(textFormat, "none")) {
			if(getCtrlView().getKeyListener() != null){
				getCtrlView().setKeyListener(null);
			}
		}
	}

	/**
	 * The shadow radius and both offsets equal the text size divided by 20, with a minimum of 1:
	 * 40px text gives 2, and 14px text gives 0.7, which is raised to 1. An empty value clears the
	 * shadow.
	 */
	public void setTextShadow(String textShadow) {

		if(textShadow == null){
			return;
		}

		setAttrValue("textShadow", textShadow);

		int beforeLineCount = getCtrlView().getLineCount();

		if (MOMLMisc.hasValue(textShadow)) {
			int color = MOMLColor.parseColor(textShadow);
			float strength = Math.max(getCtrlView().getTextSize() / 20, 1);
			getCtrlView().setShadowLayer(strength, strength, strength, color);
		} else {
			getCtrlView().setShadowLayer(0, 0, 0, 0);
		}

		adjustForLineCount(beforeLineCount);
	}

	/**
	 * The base pre-update hook runs first, then defaultDw is set as the text view's background,
	 * then the post-update hook runs.
	 */
	@Override
	public void updateImage(String url, Drawable d, String defaultImg) {

		super.preUpdateImage(url, d);

		getImgView().setBackgroundDrawable(defaultDw);

		super.postUpdateImage(url, defaultImg);
	}
}
