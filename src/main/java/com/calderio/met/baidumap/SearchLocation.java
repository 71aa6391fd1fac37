/*
 * Runs Baidu geocoding requests and reports their results through EventBus. getListAdressByLatlng
 * reverse-geocodes a point, turns the nearby places into AddressModel entries tagged with the
 * stored city and district, and posts them as NotifyLocationDatasLoadDoneEvent.
 * getLatLngByAddressString geocodes a city and optional address and posts the location as
 * Location2LatlonEvent. Each request uses its own GeoCoder, which the callback destroys.
 */
package com.calderio.met.baidumap;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.event.Location2LatlonEvent;
import com.calderio.met.event.NotifyLocationDatasLoadDoneEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.AddressModel;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchLocation {
	private static SearchLocation searchLocationInstance;

	/**
	 * Holds no state of its own, so one shared instance serves all callers.
	 */
	public static SearchLocation getSearchLocationInstance() {
		if (searchLocationInstance == null) {
			searchLocationInstance = new SearchLocation();
		}
		return searchLocationInstance;
	}

	public void getListAdressByLatlng(LatLng point) {

		final GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// A failed search only shows a toast: the event below is still posted, with an
				// empty list when result is null.
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					ToastHelper.showToastSafe("抱歉，未能找到结果");
				}
				List<AddressModel> listAddress = getNearAddressByMyLocation(result == null ? null : result
						.getPoiList());
				EventBus.getDefault().post(
						new NotifyLocationDatasLoadDoneEvent(listAddress));
				// The coder is destroyed only after the event is posted, since it exists for this
				// single request.
				geoCoder.destroy();
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null
						&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}
		};
		geoCoder.setOnGetGeoCodeResultListener(listener);
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point));
	}

	/**
	 * Entries are kept only when both the stored city and district are set; if either is missing,
	 * the list comes back empty.
	 */
	private List<AddressModel> getNearAddressByMyLocation(List<PoiInfo> infos) {
		List<AddressModel> listAddress = new ArrayList<AddressModel>();
		String city = SharedPreferencedUtils.getString(BaseApplication.getCurrentAppplicationContext(), "city");
		String dictrict = SharedPreferencedUtils.getString(BaseApplication.getCurrentAppplicationContext(), "district");
		if (infos != null) {
			for (PoiInfo info : infos) {
				AddressModel address = new AddressModel();
				String strAddr = info.address + info.name;
				address.city = city;
				address.district = dictrict;
				if (strAddr != null && city != null && dictrict != null) {
					address.keyAdress = formatString(strAddr, city, dictrict);
					listAddress.add(address);
				}
			}
		}
		return listAddress;
	}

	/**
	 * Removes every occurrence of the city, then of the district; for example "北京市海淀区中关村大街" with
	 * "北京市" and "海淀区" becomes "中关村大街".
	 */
	private String formatString(String src, String city, String dictrict) {

		if (src != null && city != null && dictrict != null) {

			if (src.contains(city)) {
				src = src.replace(city, "");
			}
			if (src.contains(dictrict)) {
				src = src.replace(dictrict, "");
			}

		}

		return src;
	}

	public LatLng getLatLngByAddressString(final String cityName ,String addressName) {
		// A one-element array lets the anonymous listener write the result into a final local.
		final LatLng[] point = new LatLng[1];

		final GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					ToastHelper.showToastSafe("抱歉，未能找到结果");
				}
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					ToastHelper.showToastSafe("没有定位到该城市");
				}else{
					// The located point is posted together with the requested city name so
					// receivers can tell which city it belongs to.
					point[0] = result.getLocation();
					EventBus.getDefault().post(
							new Location2LatlonEvent(result.getLocation(),cityName));
					
				}
				geoCoder.destroy();
			}
		};
		geoCoder.setOnGetGeoCodeResultListener(listener);
		GeoCodeOption geoCodeOption = new GeoCodeOption();
		// The address is optional, while the city is always set, so a null address geocodes the
		// city alone.
		if(addressName != null){
			geoCodeOption.address(addressName);
		}
		geoCodeOption.city(cityName);
		geoCoder.geocode(geoCodeOption);
		// Returns whatever point[0] holds when geocode returns; callers that need the location
		// reliably get it through Location2LatlonEvent.
		return point[0];
	}
}
