/*
 * Deprecated pair of public int fields for an image's height and width.
 */
package com.calderio.met.model;

@Deprecated
public class ImageSize {
	public int height;
	public int width;
}
