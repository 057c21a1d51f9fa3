/*
 * An info listener that handles no message; returning false tells MediaPlayer that each message
 * went unhandled.
 */
package org.fenmevex.moml.core.framework;

import android.media.MediaPlayer;

/** The player's info messages: none is handled. */
public class VideoInfoListener implements MediaPlayer.OnInfoListener {

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}
}
