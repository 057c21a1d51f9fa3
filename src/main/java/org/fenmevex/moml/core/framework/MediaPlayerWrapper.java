/*
 * A MediaPlayer subclass that records a PlayerState after each overridden call returns, and before
 * the wrapped prepared and completion listeners run. Other calls and error callbacks leave the
 * state unchanged, so getState reflects only these transitions.
 */
package org.fenmevex.moml.core.framework;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that knows its state, which MediaPlayer itself does not tell, from the calls and
 * callbacks that VIDEO uses.
 */
public class MediaPlayerWrapper extends MediaPlayer {
	/**
	 * Volatile, so a read from another thread sees the latest write.
	 */
	private volatile PlayerState state = PlayerState.IDLE;

	public PlayerState getState() {
		return state;
	}

	@Override
	public void reset() {
		// The state is set only after super returns, so a call that throws leaves the old state.
		super.reset();
		state = PlayerState.IDLE;
	}

	@Override
	public void setDataSource(String path) throws IOException {
		super.setDataSource(path);
		state = PlayerState.INITIALIZED;
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		super.setDataSource(fd, offset, length);
		state = PlayerState.INITIALIZED;
	}

	@Override
	public void prepareAsync() {
		super.prepareAsync();
		// PREPARING is set once prepareAsync returns; it becomes PREPARED only through a listener
		// set with setOnPreparedListener.
		state = PlayerState.PREPARING;
	}

	@Override
	public void start() {
		super.start();
		state = PlayerState.STARTED;
	}

	@Override
	public void pause() {
		super.pause();
		state = PlayerState.PAUSED;
	}

	@Override
	public void stop() {
		super.stop();
		state = PlayerState.STOPPED;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		// The listener is wrapped so the state is PREPARED before it runs; the listener must not
		// be null, since the callback calls it directly.
		super.setOnPreparedListener(mp -> {
			state = PlayerState.PREPARED;
			listener.onPrepared(mp);
		});
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		super.setOnCompletionListener(mp -> {
			// COMPLETED is set before the caller's listener runs, so that listener already sees
			// it.
			state = PlayerState.COMPLETED;
			listener.onCompletion(mp);
		});
	}
}
