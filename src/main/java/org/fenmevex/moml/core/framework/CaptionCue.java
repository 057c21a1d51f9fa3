/*
 * A plain data holder that pairs a caption's text with the time it starts.
 */
package org.fenmevex.moml.core.framework;

/** One caption: its text, shown from time (ms) on. */
public class CaptionCue {
	public long time;
	public String text;
}
