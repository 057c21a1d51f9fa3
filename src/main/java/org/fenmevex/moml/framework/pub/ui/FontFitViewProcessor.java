/*
 * Holds a maximum and a minimum text size in pixels, both 0 until set. checkResizeTextIsNeeded
 * measures the current text with a copy of the view's paint. It lowers the size one pixel at a
 * time until the text fits, or until the next step would go below the minimum.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Font fit: shrinks the text of a view, between a maximum and a minimum size, until it fits the
 * view's width.
 */
public class FontFitViewProcessor {
	private final TextView view;
	private float maxTextSize;
	private float minTextSize;

	public FontFitViewProcessor(TextView view) {
		this.view = view;
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	/**
	 * With font fit on (bit 2), text wider at the maximum size than the view less its padding gets
	 * the largest size, not under the minimum, at which it fits, and true comes back.
	 */
	public boolean checkResizeTextIsNeeded(int autoSizeMode) {
		int width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
		// Nothing happens until setMaxTextSize gives a positive size, nor before layout, while the
		// width is still 0.
		if ((autoSizeMode & 2) == 0 || width <= 0 || maxTextSize <= 0) {
			return false;
		}
		String text = view.getText().toString();
		// A copy, so measuring at trial sizes leaves the view's own paint alone.
		TextPaint paint = new TextPaint(view.getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		if (paint.measureText(text) <= width) {
			return false;
		}
		// Example: max 20, min 12, and text 130 px wide at size 20 in a 100 px view, if width
		// grows with size: 19 gives 123.5, then 17 gives 110.5, 16 gives 104 and 15 gives 97.5, so
		// it stops at 15.
		while (size - 1 >= minTextSize && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(size);
		}
		// Set in pixels to match the measured sizes; when max is below min the loop never runs and
		// the minimum is used.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
		return true;
	}
}
