/*
 * Event carrying a single int list position to its receivers.
 */
package com.calderio.met.event;

/**
 * 动态数据发生了变化
 */
public class NotifyDynamicUpdateAfterDelEvent {
	public int position;

	public NotifyDynamicUpdateAfterDelEvent(int position) {
		this.position = position;
	}
}
