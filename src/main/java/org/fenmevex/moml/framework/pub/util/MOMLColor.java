/*
 * Trims the string and hands it to Color.parseColor, which throws IllegalArgumentException on an
 * unknown colour; null throws NullPointerException.
 */
package org.fenmevex.moml.framework.pub.util;

import android.graphics.Color;

public final class MOMLColor {

	private MOMLColor() {
	}

	/** "#RRGGBB", "#AARRGGBB" or a colour name such as "red". */
	public static int parseColor(String color) {
		return Color.parseColor(color.trim());
	}
}
