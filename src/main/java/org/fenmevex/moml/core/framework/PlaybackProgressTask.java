/*
 * Polls the video every 100 ms while isPlay is true and looks up the caption for the play
 * position. It posts a WebView load to the main thread only when the text differs from the last
 * one sent. When it exits, it clears video.captionThread.
 */
package org.fenmevex.moml.core.framework;

import android.os.Handler;
import android.os.Looper;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/**
 * Runs on its own thread while the video plays: about every 100 ms shows the caption for the
 * play position, on the main thread, when it changes.
 */
public class PlaybackProgressTask implements Runnable {
	private final MOMLUIVideo video;

	public PlaybackProgressTask(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void run() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Starts as null so the first caption, even an empty one, is always posted.
		String shown = null;
		try {
			while (video.isPlay()) {
				String caption = video.getCaptionAt(video.getPlayPosition());
				if (!caption.equals(shown)) {
					shown = caption;
					// An empty caption is sent as "&nbsp;" rather than as empty HTML.
					String html = caption.isEmpty() ? "&nbsp;" : caption;
					mainHandler.post(() -> video.captionWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null));
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so the thread's owner can still see it.
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every exit, normal or interrupted.
			video.captionThread = null;
		}
	}
}
