/*
 * Turns size strings from markup into pixels, using the view's display density.
 */
package org.fenmevex.moml.core.framework;

public final class MOMLDimensionParser {

	private MOMLDimensionParser() {
	}

	/**
	 * "14" is 14 density-independent units in pixels, "14px" 14 pixels. null or a value that does
	 * not parse gives -1.
	 */
	public static float parseSize(String value, MOMLBaseView view) {
		if (value == null) {
			return -1;
		}
		try {
			String size = value.trim();
			// The suffix is checked after the trim, so " 7.5px" gives 7.5, and "14" on a display
			// of density 1 gives 14.
			if (size.endsWith("px")) {
				return Float.parseFloat(size.substring(0, size.length() - 2));
			}
			return Float.parseFloat(size) * view.getResources().getDisplayMetrics().density;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
