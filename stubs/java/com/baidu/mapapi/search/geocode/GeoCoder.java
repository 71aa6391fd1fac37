// Stand-in for the Baidu search SDK's GeoCoder: answers through android.location.Geocoder
// (AndroidGeocoder) asynchronously, delivering the result on the main thread to the listener set at
// that time. Needs SDKInitializer.initialize to have run.
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.AndroidGeocoder;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

    private static final int MAX_RESULTS = 10;

    private volatile OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Finds the address within the city; the first place found is the result. */
    public boolean geocode(GeoCodeOption option) {
        String name;
        if (option.address == null) {
            name = option.city;
        } else if (option.city == null || option.address.startsWith(option.city)) {
            name = option.address;
        } else {
            name = option.city + option.address;
        }
        AndroidGeocoder.fromLocationName(SDKInitializer.getContext(), name, 1, new AndroidGeocoder.Callback() {
            @Override
            public void onAddresses(List<Address> found) {
                LatLng location = found.isEmpty() ? null
                        : new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                OnGetGeoCoderResultListener l = listener;
                if (l != null) {
                    l.onGetGeoCodeResult(new GeoCodeResult(location));
                }
            }
        });
        return true;
    }

    /** Each address found at the position becomes one PoiInfo (feature name, first address line). */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        AndroidGeocoder.fromLocation(SDKInitializer.getContext(), option.location.latitude,
                option.location.longitude, MAX_RESULTS, new AndroidGeocoder.Callback() {
            @Override
            public void onAddresses(List<Address> found) {
                List<PoiInfo> pois = new ArrayList<PoiInfo>();
                for (Address address : found) {
                    PoiInfo poi = new PoiInfo();
                    poi.name = address.getFeatureName();
                    poi.address = address.getAddressLine(0);
                    pois.add(poi);
                }
                OnGetGeoCoderResultListener l = listener;
                if (l != null) {
                    l.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(pois));
                }
            }
        });
        return true;
    }

    /** Releases the search: no result is delivered after this. */
    public void destroy() {
        listener = null;
    }
}
