// Stand-in for the Baidu search SDK's SuggestionSearch: looks the keyword up through
// android.location.Geocoder (AndroidGeocoder) asynchronously and delivers the places found on the
// main thread, to the listener set at that time (the app sets it after the request). Needs
// SDKInitializer.initialize to have run.
package com.baidu.mapapi.search.sug;

import android.location.Address;

import com.baidu.mapapi.AndroidGeocoder;
import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {

    private static final int MAX_RESULTS = 10;

    private volatile OnGetSuggestionResultListener listener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /** Each place found becomes one suggestion: its feature name, locality and sub-locality. */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        AndroidGeocoder.fromLocationName(SDKInitializer.getContext(), option.keyword, MAX_RESULTS,
                new AndroidGeocoder.Callback() {
            @Override
            public void onAddresses(List<Address> found) {
                List<SuggestionResult.SuggestionInfo> infos = new ArrayList<SuggestionResult.SuggestionInfo>();
                for (Address address : found) {
                    SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                    info.key = address.getFeatureName();
                    info.city = address.getLocality();
                    info.district = address.getSubLocality();
                    infos.add(info);
                }
                OnGetSuggestionResultListener l = listener;
                if (l != null) {
                    l.onGetSuggestionResult(new SuggestionResult(infos));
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
