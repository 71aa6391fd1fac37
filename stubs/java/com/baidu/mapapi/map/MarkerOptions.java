// Stand-in for the Baidu map SDK's MarkerOptions: the position, icon, extra Bundle and title of a
// marker to add.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    LatLng position;
    BitmapDescriptor icon;
    Bundle extraInfo;
    String title;
    boolean draggable;

    public MarkerOptions() {
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * The flag is stored, but Marker never reads it, so these markers cannot be dragged as the
     * SDK's can.
     */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    @Override
    Overlay createOverlay() {
        return new Marker(this);
    }
}
