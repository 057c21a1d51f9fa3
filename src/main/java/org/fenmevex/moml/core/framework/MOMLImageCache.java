/*
 * Loads images for one view. loadImage reads a path through the context's ResFileManager and
 * decodes it once into a static map that all views share. It scales a copy to the request and
 * posts a BitmapDrawable to the view's updateImage with the same key and mode. A failed read or
 * decode returns quietly, and no callback comes.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * Loads the images of one view. Decoded images are kept by path for every view and scaled to
 * each request; each result reaches the view's updateImage later, on the main thread.
 */
public class MOMLImageCache {
	/**
	 * Static, so there is one decoded bitmap per path for all views; nothing here ever removes an
	 * entry.
	 */
	private static final Map<String, Bitmap> bitmaps = new HashMap<>();
	private final MOMLBaseView view;

	public MOMLImageCache(MOMLBaseView view) {
		this.view = view;
	}

	/** The image at width x height (its own size where either is not positive). */
	public void loadImage(MOMLContext momlContext, String path, String key, int width, int height, String mode) {
		Bitmap bitmap = bitmaps.get(path);
		if (bitmap == null) {
			bitmap = decode(momlContext.getResFileManager().getResource(path));
			if (bitmap == null) {
				return;
			}
			bitmaps.put(path, bitmap);
		}
		if (width > 0 && height > 0) {
			// The cached bitmap keeps its own size; scaling makes a new bitmap for each request.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
		// The result is posted even when the caller is already on the main thread, so updateImage
		// always runs after loadImage has returned.
		new Handler(Looper.getMainLooper()).post(() -> view.updateImage(key, drawable, mode));
	}

	private static Bitmap decode(InputStream is) {
		if (is == null) {
			return null;
		}
		try (InputStream in = is) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
