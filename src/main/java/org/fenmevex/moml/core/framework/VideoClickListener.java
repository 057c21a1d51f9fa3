/*
 * Toggles playback on a click: it asks isPlay, then calls pause or play, so the button's action
 * always follows the video's current state.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;
import android.view.View.OnClickListener;

import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;

/** VIDEO's control button: pauses a playing video, else plays it. */
public class VideoClickListener implements OnClickListener {
	private final MOMLUIVideo video;

	public VideoClickListener(MOMLUIVideo video) {
		this.video = video;
	}

	@Override
	public void onClick(View v) {
		if (video.isPlay()) {
			video.pause();
		} else {
			video.play();
		}
	}
}
