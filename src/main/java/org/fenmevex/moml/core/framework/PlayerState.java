/*
 * The states that MediaPlayerWrapper records; IDLE is its starting value.
 */
package org.fenmevex.moml.core.framework;

/** The MediaPlayer states that VIDEO tells apart. */
public enum PlayerState {
	IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED
}
