// Stand-in for the Baidu map SDK's OverlayManager helper: a subclass supplies the overlay options,
// addToMap puts them on the map. It does not register itself as the map's marker listener.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {

    protected BaiduMap mBaiduMap;

    public OverlayManager(BaiduMap baiduMap) {
        mBaiduMap = baiduMap;
    }

    public abstract List<OverlayOptions> getOverlayOptions();

    /** Adds every option from getOverlayOptions to the map. */
    public void addToMap() {
        for (OverlayOptions option : getOverlayOptions()) {
            mBaiduMap.addOverlay(option);
        }
    }
}
