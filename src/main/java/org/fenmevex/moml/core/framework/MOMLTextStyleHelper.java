/*
 * Each setter first stores the attribute on the view, then applies it to the view's ctrlView,
 * which must be a TextView. The colour setters rebuild both colours together, so changing one
 * keeps the other.
 */
package org.fenmevex.moml.core.framework;

import android.content.res.ColorStateList;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;
import org.fenmevex.moml.framework.pub.util.MOMLColor;

/**
 * Keeps a text control's fontFace, textColor and pressedTextColor attributes and applies them to
 * its text view.
 */
public class MOMLTextStyleHelper {
	private final MOMLBaseView view;

	public MOMLTextStyleHelper(MOMLBaseView view) {
		this.view = view;
	}

	public void setFontFace(String fontFace) {
		view.setAttrValue("fontFace", fontFace);
		MOMLUILabel.applyFontFace(view, (TextView) view.getCtrlView(), fontFace);
	}

	public void setTextColor(String color) {
		view.setAttrValue("textColor", color);
		applyTextColors();
	}

	public void setPressedTextColor(String color) {
		view.setAttrValue("pressedTextColor", color);
		applyTextColors();
	}

	/** The pressed state shows pressedTextColor ("auto": the text colour), any other textColor. */
	private void applyTextColors() {
		// parseColor throws on a null textColor, so textColor needs a value, or a view default,
		// before this runs.
		int textColor = MOMLColor.parseColor(view.getAttrValue("textColor"));
		String pressed = view.getAttrValue("pressedTextColor");
		// For example, textColor #0000ff with pressedTextColor "auto" shows blue in both states;
		// the pressed entry comes first because a state list uses the first state set that
		// matches, and the empty set matches every state.
		int pressedColor = "auto".equals(pressed) ? textColor : MOMLColor.parseColor(pressed);
		((TextView) view.getCtrlView()).setTextColor(new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { pressedColor, textColor }));
	}
}
