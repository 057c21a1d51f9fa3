/*
 * A Runnable that calls the video's scheduleLayoutFit when it runs, so the fit can be queued as a
 * task.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/** Tries again to fit the video surface once playback has moved on. */
public class LayoutFitTask implements Runnable {
	private final MOMLUIVideo video;

	public LayoutFitTask(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void run() {
		video.scheduleLayoutFit();
	}
}
