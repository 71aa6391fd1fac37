// Stand-in for the Baidu map SDK's BaiduMap: the state behind a MapView (overlays, listeners, map
// centre and zoom, info window, own location). Overlays may be added and cleared from any thread;
// view work and listener calls happen on the main thread.
package com.baidu.mapapi.map;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps overlays in one list whose order is the drawing order, bottom first: addOverlay appends,
 * bringToTop moves an overlay to the end, and clicked walks the markers from the end, so the
 * topmost icon wins. Every change to the overlays ends in redraw, which posts an invalidate to the
 * MapView. A drag shifts the centre by the pixel delta divided by Projection.pixelsPerDegree at
 * the current zoom. It sends the start only on its first step, and dragEnded sends the finish.
 */
public class BaiduMap {

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    /** Where a new map is centred before anything moves it (the centre of Beijing). */
    private static final LatLng DEFAULT_TARGET = new LatLng(39.915, 116.404);
    private static final float DEFAULT_ZOOM = 12;

    final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private LatLng target = DEFAULT_TARGET;
    private float zoom = DEFAULT_ZOOM;
    private MyLocationData myLocationData;
    private InfoWindow infoWindow;
    private volatile OnMapTouchListener touchListener;
    private volatile OnMapClickListener clickListener;
    private volatile OnMapStatusChangeListener statusListener;
    private volatile OnMarkerClickListener markerClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        synchronized (this) {
            overlay.map = this;
            overlays.add(overlay);
        }
        redraw();
        return overlay;
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        synchronized (this) {
            for (Overlay overlay : overlays) {
                overlay.map = null;
            }
            overlays.clear();
        }
        hideInfoWindow();
        redraw();
    }

    void removeOverlay(Overlay overlay) {
        synchronized (this) {
            if (overlays.remove(overlay)) {
                overlay.map = null;
            }
        }
        redraw();
    }

    void bringToTop(Overlay overlay) {
        synchronized (this) {
            if (overlays.remove(overlay)) {
                overlays.add(overlay);
            }
        }
        redraw();
    }

    /** The markers, bottom first. */
    synchronized List<Marker> markers() {
        List<Marker> markers = new ArrayList<Marker>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    synchronized MapStatus currentStatus() {
        return new MapStatus(target, zoom);
    }

    /** Moves the map at once; the status listener hears of it on the main thread afterwards. */
    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus status;
        synchronized (this) {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
            status = new MapStatus(target, zoom);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mapView.requestLayout();
                mapView.invalidate();
                OnMapStatusChangeListener listener = statusListener;
                if (listener != null) {
                    listener.onMapStatusChangeStart(status);
                    listener.onMapStatusChange(status);
                    listener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    public Projection getProjection() {
        return projection;
    }

    /** Shows the window's view as a child of the MapView, replacing any window shown. */
    public void showInfoWindow(final InfoWindow window) {
        onMain(new Runnable() {
            @Override
            public void run() {
                removeInfoWindowView();
                infoWindow = window;
                MapViewLayoutParams params = new MapViewLayoutParams.Builder()
                        .layoutMode(MapViewLayoutParams.ELayoutMode.mapMode)
                        .position(window.position)
                        .build();
                params.yOffset = window.yOffset;
                mapView.addView(window.view, params);
            }
        });
    }

    public void hideInfoWindow() {
        onMain(new Runnable() {
            @Override
            public void run() {
                removeInfoWindowView();
            }
        });
    }

    private void removeInfoWindowView() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    /** Kept only: the stand-in map, like the SDK's with the location layer off, does not draw it. */
    public synchronized void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    // Called by MapView on the main thread.

    void touched(MotionEvent event) {
        OnMapTouchListener listener = touchListener;
        if (listener != null) {
            listener.onTouch(event);
        }
    }

    /** A tap: the topmost marker whose icon is under it, or else the map itself, hears of it. */
    void clicked(float x, float y) {
        List<Marker> markers = markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Rect bounds = projection.iconBounds(markers.get(i));
            if (bounds != null && bounds.contains((int) x, (int) y)) {
                OnMarkerClickListener listener = markerClickListener;
                if (listener != null) {
                    listener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
        OnMapClickListener listener = clickListener;
        if (listener != null) {
            listener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    /** A drag by (dx, dy) pixels moves the map with the finger. */
    void dragged(float dx, float dy, boolean first) {
        MapStatus status;
        synchronized (this) {
            double scale = Projection.pixelsPerDegree(zoom);
            target = new LatLng(target.latitude + dy / scale, target.longitude - dx / scale);
            status = new MapStatus(target, zoom);
        }
        mapView.requestLayout();
        mapView.invalidate();
        OnMapStatusChangeListener listener = statusListener;
        if (listener != null) {
            if (first) {
                listener.onMapStatusChangeStart(status);
            }
            listener.onMapStatusChange(status);
        }
    }

    void dragEnded() {
        OnMapStatusChangeListener listener = statusListener;
        if (listener != null) {
            listener.onMapStatusChangeFinish(currentStatus());
        }
    }

    void redraw() {
        mapView.postInvalidate();
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
