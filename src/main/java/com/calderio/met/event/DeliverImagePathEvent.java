/*
 * Event holding an image path and a type code that selects the receiving view, one of the two
 * constants below.
 */
package com.calderio.met.event;

/**
 * 传递图片路径事件
 */
public class DeliverImagePathEvent {
	public String imagePath;
	public int type;
	public final static int DELIVER_IMAGE_PATH_FOR_SCALE_LARGE_POPWINDOW = 0x12;
	public final static int DELIVER_IMAGE_PATH_FOR_SHOW_ACTIVITY = 0x22;

	public DeliverImagePathEvent(String imagePath, int type) {
		this.imagePath = imagePath;
		this.type = type;
	}
}
