// Stand-in for the Baidu map SDK's Projection: a simple linear projection between LatLng and
// MapView pixels. The map centre is at the middle of the view; at zoom 18 one pixel is about a
// metre (111320 pixels a degree), and each zoom level down halves the scale.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.mapapi.model.LatLng;

public class Projection {

    private static final double PIXELS_PER_DEGREE_AT_18 = 111320.0;

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    static double pixelsPerDegree(float zoom) {
        return PIXELS_PER_DEGREE_AT_18 * Math.pow(2, zoom - 18);
    }

    /** A new Point for the position, in the MapView's pixels. */
    public Point toScreenLocation(LatLng position) {
        MapStatus status = map.currentStatus();
        double scale = pixelsPerDegree(status.zoom);
        double x = map.mapView.getWidth() / 2.0 + (position.longitude - status.target.longitude) * scale;
        double y = map.mapView.getHeight() / 2.0 - (position.latitude - status.target.latitude) * scale;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    LatLng fromScreenLocation(float x, float y) {
        MapStatus status = map.currentStatus();
        double scale = pixelsPerDegree(status.zoom);
        return new LatLng(status.target.latitude - (y - map.mapView.getHeight() / 2.0) / scale,
                status.target.longitude + (x - map.mapView.getWidth() / 2.0) / scale);
    }

    /** Where the marker's icon is drawn (bottom centre on its position), or null without an icon. */
    Rect iconBounds(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        if (icon == null || icon.bitmap == null) {
            return null;
        }
        Bitmap bitmap = icon.bitmap;
        Point p = toScreenLocation(marker.getPosition());
        int left = p.x - bitmap.getWidth() / 2;
        return new Rect(left, p.y - bitmap.getHeight(), left + bitmap.getWidth(), p.y);
    }
}
