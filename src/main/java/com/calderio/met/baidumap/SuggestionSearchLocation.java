/*
 * Requests Baidu place suggestions for a typed string, centred on the device's last stored
 * position. Each suggestion becomes an AddressModel carrying the city, district and suggested key.
 * The list is posted as NotifySearchLocationDatasLoadDoneEvent. Each call creates its own
 * SuggestionSearch and destroys it once its callback has run.
 */
package com.calderio.met.baidumap;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.event.NotifySearchLocationDatasLoadDoneEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.AddressModel;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearchLocation {

	private static SuggestionSearchLocation suggestionSearchLocation;

	/**
	 * The instance holds no state; each request keeps its own list and search object.
	 */
	public static SuggestionSearchLocation getSuggestLocationInstance() {
		if (suggestionSearchLocation == null) {
			suggestionSearchLocation = new SuggestionSearchLocation();
		}
		return suggestionSearchLocation;
	}

	public void getSuggestionLocationListByStringName(String address) {
		// Each request fills a list of its own, so the events of two requests never share one.
		final List<AddressModel> listAddress = new ArrayList<AddressModel>();
		final SuggestionSearch suggestionSearch = SuggestionSearch.newInstance();
		SuggestionSearchOption option = new SuggestionSearchOption();
		option.keyword(address);
		// The same text serves as both the keyword and the city filter.
		option.city(address);
		// selfLat and selfLng must already hold numbers stored by the location listener; a missing
		// or non-numeric value makes parseDouble throw before any request is sent.
		double latitude = Double.parseDouble(SharedPreferencedUtils
				.getString(BaseApplication.getCurrentAppplicationContext(), "selfLat"));
		double longitude = Double.parseDouble(SharedPreferencedUtils
				.getString(BaseApplication.getCurrentAppplicationContext(), "selfLng"));
		// 以自己的定位位置为中心搜索周边信息
		LatLng point = new LatLng(latitude, longitude);
		option.location(point);
		suggestionSearch.requestSuggestion(option);
		OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {

			@Override
			public void onGetSuggestionResult(SuggestionResult suggestionResult) {
				// A null result posts no event, yet the search is still destroyed below.
				if (suggestionResult != null) {
					List<SuggestionResult.SuggestionInfo> list = suggestionResult.getAllSuggestions();
					if(list != null){
						for (SuggestionResult.SuggestionInfo info : list) {
							AddressModel addrModel = new AddressModel();
							addrModel.city = info.city;
							addrModel.district = info.district;
							addrModel.keyAdress = info.key;
							listAddress.add(addrModel);
							LogUtils.e("OnGetSuggestionResultListener=address-->" + addrModel.toString());
							LogUtils.e("OnGetSuggestionResultListener=key-->" + info.key);
						}
					}
					// Posted whenever a result object arrives, even with no suggestions, carrying
					// this request's list.
					EventBus.getDefault().post(new NotifySearchLocationDatasLoadDoneEvent(listAddress));
				}
				// Destroyed after every callback, so each SuggestionSearch handles exactly one
				// result.
				suggestionSearch.destroy();
			}
		};
		suggestionSearch.setOnGetSuggestionResultListener(listener);
	}
}
