/*
 * Tracks the device's own position through a single Baidu LocationClient, requesting high-accuracy
 * bd09ll fixes every 15 seconds once startPosition is called. Each fix is shown on the map's
 * my-location layer and written to shared preferences, keeping the previous coordinates as well.
 * The fix is then passed to an optional callback. It also starts a reverse geocode through
 * SearchLocation, whose nearby-address results arrive as an event.
 */
package com.calderio.met.baidumap;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;

public class MySelfLocation {
	private static MySelfLocation personLocation;
	public LocationClient mLocationClient;
	public LoacationListener mLoacationListener;
	private UpdatePersonPosMapDisplay personPosMapDisplayInterface;
	private LatLng point;
	private BaiduMap baiduMap;

	/**
	 * The map is used only when the instance is first created; later calls return that instance
	 * and ignore the map they pass.
	 */
	public static MySelfLocation getIntance(BaiduMap baiduMap) {
		if (null == personLocation) {
			personLocation = new MySelfLocation(baiduMap);
		}
		return personLocation;
	}

	private MySelfLocation(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
		initLocation();
	}

	private void initLocation() {
		mLocationClient = new LocationClient(BaseApplication.getCurrentAppplicationContext());// 实例化LocationClient类
		mLoacationListener = new LoacationListener();
		mLocationClient.registerLocationListener(mLoacationListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(15000);// 设置发起定位请求的间隔时间为15000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(true);// 返回的定位结果包含手机机头的方向
		mLocationClient.setLocOption(option);
	}

	/**
	 * Returns this so the call can be chained with startPosition.
	 */
	public MySelfLocation setUpdatePersonPosMapDisplayInterface(
			UpdatePersonPosMapDisplay personPosMapDisplayInterface) {
		this.personPosMapDisplayInterface = personPosMapDisplayInterface;
		return this;
	}
	/**
	 * No fixes arrive until this starts the client.
	 */
	public void startPosition(){
		mLocationClient.start();
	}
	public interface UpdatePersonPosMapDisplay {
		/**
		 * 自己位置经过变化后的点的经纬度
		 * 
		 * @param point
		 */
		public void UpdatePersonPosMapDisplay(LatLng point);
	}

	class LoacationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation result) {
			if (result != null) {
				// 设置定位数据
				MyLocationData data = new MyLocationData.Builder()
						.latitude(result.getLatitude())
						.longitude(result.getLongitude()).build();
				baiduMap.setMyLocationData(data);
				point = new LatLng(result.getLatitude(), result.getLongitude());
				String myAddress = result.getAddrStr();
				LogUtils.e("自己的定位信息-->" + myAddress);
				// The current selfLat and selfLng are copied to the "old" keys before being
				// overwritten, so the old keys always hold the fix before the latest one;
				// reversing these steps would make both pairs equal.
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "oldSelfLat",
						SharedPreferencedUtils.getString(BaseApplication.getCurrentAppplicationContext(), "selfLat"));
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "oldSelfLng",
						SharedPreferencedUtils.getString(BaseApplication.getCurrentAppplicationContext(), "selfLng"));
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "myLocation", myAddress);
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "address", result.getStreet()); // 地址location
				// Coordinates are stored as text, for example 39.9 becomes "39.9";
				// SuggestionSearchLocation parses them back with Double.parseDouble.
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "selfLat", result.getLatitude() + "");
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "selfLng", result.getLongitude() + "");
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "city", result.getCity());// city
				SharedPreferencedUtils.setString(BaseApplication.getCurrentAppplicationContext(), "district", result.getDistrict());// district
				if (personPosMapDisplayInterface != null) {
					personPosMapDisplayInterface.UpdatePersonPosMapDisplay(point);
				}
				// Each fix triggers a reverse geocode whose nearby places are posted as a
				// NotifyLocationDatasLoadDoneEvent.
				SearchLocation.getSearchLocationInstance()
						.getListAdressByLatlng(point);
			} else {
				// Reached only when the listener gets a null result; nothing is stored then.
				ToastHelper.showToastSafe("定位失败");
			}
		}
	}
}
