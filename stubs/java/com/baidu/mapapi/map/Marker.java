// Stand-in for the Baidu map SDK's Marker: an icon at a position on the map, carrying the options'
// extra Bundle and title. The map draws it with the bottom centre of its icon on the position.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private final Bundle extraInfo;
    private final String title;
    private volatile BitmapDescriptor icon;

    Marker(MarkerOptions options) {
        position = options.position;
        extraInfo = options.extraInfo;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public String getTitle() {
        return title;
    }

    BitmapDescriptor getIcon() {
        return icon;
    }

    /** Changes the icon; a marker already removed from the map just keeps it. */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        BaiduMap m = map;
        if (m != null) {
            m.redraw();
        }
    }

    /** Draws this marker above the others (and tests it first for clicks). */
    public void setToTop() {
        BaiduMap m = map;
        if (m != null) {
            m.bringToTop(this);
        }
    }
}
