/*
 * Event carrying one address string to its subscribers.
 */
package com.calderio.met.event;

/**
 * 传递地址信息
 */
public class DeliverLocationDatasEvent {
	public String address;

	public DeliverLocationDatasEvent(String address) {
		this.address = address;
	}
}
