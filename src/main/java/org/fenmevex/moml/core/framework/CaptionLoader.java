/*
 * Wraps MOMLUIVideo.loadCaptions in a Runnable so a thread can be given it; it adds no logic of
 * its own.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/** Loads a video's captions off the main thread. */
public class CaptionLoader implements Runnable {
	private final MOMLUIVideo video;

	public CaptionLoader(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void run() {
		video.loadCaptions();
	}
}
