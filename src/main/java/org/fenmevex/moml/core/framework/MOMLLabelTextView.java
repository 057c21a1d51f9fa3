/*
 * A TextView for LABEL. It reads autoSize once in its constructor, and bit 2 decides whether a
 * FontFitViewProcessor exists at all; each fit call then reads the current mode again.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.ui.FontFitViewProcessor;
import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;

/**
 * LABEL's text view. With font fit (bit 2 of autoSize) it gives the label a FontFitViewProcessor
 * and fits the text again whenever its size or text changes.
 */
public class MOMLLabelTextView extends TextView {
	private final MOMLBaseView baseView;
	private FontFitViewProcessor fontFit;

	public MOMLLabelTextView(MOMLBaseView baseView, Context context) {
		super(context);
		this.baseView = baseView;
		// For example, autoSize 3 (bits 1 and 2) turns the fit on and 1 does not; baseView must be
		// a MOMLUILabel here, or the cast throws.
		if ((baseView.getAutoSizeMode() & 2) != 0) {
			fontFit = new FontFitViewProcessor(this);
			((MOMLUILabel) baseView).setFontFit(fontFit);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width changes how much text fits, so the size is checked again.
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// New text may be wider or narrower, so the fit runs again.
		fitText();
	}

	private void fitText() {
		// null while TextView's own constructor sets the first text
		if (fontFit != null) {
			fontFit.checkResizeTextIsNeeded(baseView.getAutoSizeMode());
		}
	}
}
