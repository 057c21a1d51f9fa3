/*
 * Holds the three ImageEntry objects for VIDEO's control button, each made with its own load key
 * and no drawable yet.
 */
package org.fenmevex.moml.core.framework;

/** VIDEO's control button images, each under its own key. */
public class ButtonImages {
	public ImageEntry startImage = new ImageEntry("video.startImage");
	public ImageEntry altImage = new ImageEntry("video.altImage");
	public ImageEntry extraImage = new ImageEntry("video.extraImage");
}
