/*
 * Sets the window's fullscreen flag; the video argument is not kept.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/** Puts the window that shows a video in full screen; the context is its Activity. */
public class VideoFullscreenHelper {
	private final Context context;

	public VideoFullscreenHelper(MOMLUIVideo video, Context context) {
		this.context = context;
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException; the flag is also its own
	 * mask, so other window flags stay as they are.
	 */
	public void enable() {
		((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
