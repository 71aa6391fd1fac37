/*
 * Event pairing a LatLng with a city name; only the coordinate can be replaced after construction,
 * while the city name is fixed by the constructor.
 */
package com.calderio.met.event;

import com.baidu.mapapi.model.LatLng;

/**
 * 通过搜索的位置编码查看到经纬度
 */
public class Location2LatlonEvent {

	private LatLng latLng;
	private String cityName;

	public Location2LatlonEvent(LatLng latLng, String cityName) {
		this.latLng = latLng;
		this.cityName = cityName;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getCityName() {
		return cityName;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

}
