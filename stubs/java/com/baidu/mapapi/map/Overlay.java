// Stand-in for the Baidu map SDK's Overlay: something shown on a BaiduMap, removable.
package com.baidu.mapapi.map;

public abstract class Overlay {

    /** The map showing this overlay, or null once removed or cleared. */
    volatile BaiduMap map;

    public void remove() {
        BaiduMap m = map;
        if (m != null) {
            m.removeOverlay(this);
        }
    }
}
