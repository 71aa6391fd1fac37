/*
 * Event whose visibleOrNot holds one of the two codes defined below, VISIBLE or GONE.
 */
package com.calderio.met.event;

/**
 * 拉屎返回事件是否显示
 */
public class MetShitPushEvent {
	public static int VISIBLE = 0x65;
	public static int GONE = 0x66;

	public int visibleOrNot;

	public MetShitPushEvent(int show) {

		visibleOrNot = show;
	}
}
