/*
 * A mutable pair of a load key and its drawable; the drawable is null until something sets it.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.drawable.Drawable;

/** A button image: the key it loads under and, once loaded, its drawable. */
public class ImageEntry {
	public String url;
	public Drawable drawable;

	public ImageEntry(String url) {
		this.url = url;
	}
}
