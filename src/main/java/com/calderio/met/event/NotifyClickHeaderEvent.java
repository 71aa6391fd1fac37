/*
 * Immutable event pairing an image URL with a LatLng; both are fixed at construction and exposed
 * only through getters.
 */
package com.calderio.met.event;

import com.baidu.mapapi.model.LatLng;

public class NotifyClickHeaderEvent {

	private String imgUrl;
	private LatLng latLng;

	public NotifyClickHeaderEvent(String imgUrl, LatLng latLng) {
		this.imgUrl = imgUrl;
		this.latLng = latLng;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public LatLng getLatLng() {
		return latLng;
	}
}
