// Stand-in for the Baidu map SDK's MapView: a plain ViewGroup over a BaiduMap. It fills itself with
// one colour, draws each marker's bitmap at its projected point, lays out the child views by their
// MapViewLayoutParams, and turns touches into map touch, marker click, map click and drag events.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

    private static final int BACKGROUND_COLOR = 0xFFE8E4D8;

    private final BaiduMap map = new BaiduMap(this);
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in draws no zoom controls. */
    public void showZoomControls(boolean show) {
    }

    /** The stand-in draws no scale bar. */
    public void showScaleControl(boolean show) {
    }

    /** Nothing to resume, pause or free: the stand-in has no render thread. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MapViewLayoutParams params = (MapViewLayoutParams) child.getLayoutParams();
            Point p = params.layoutMode == MapViewLayoutParams.ELayoutMode.mapMode
                    ? map.getProjection().toScreenLocation(params.position) : params.point;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = p.x - w / 2;
            int top = p.y - h + params.yOffset;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A flat colour stands in for the map tiles the SDK draws.
        canvas.drawColor(BACKGROUND_COLOR);
        for (Marker marker : map.markers()) {
            Rect bounds = map.getProjection().iconBounds(marker);
            if (bounds != null) {
                canvas.drawBitmap(marker.getIcon().bitmap, bounds.left, bounds.top, null);
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Only one-finger drags and taps are handled here; unlike the SDK, there is no pinch or
     * double-tap zoom, rotation or fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.touched(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean first = !dragging && Math.hypot(x - downX, y - downY) > touchSlop;
                if (first) {
                    dragging = true;
                }
                if (dragging) {
                    map.dragged(x - lastX, y - lastY, first);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.dragEnded();
                } else {
                    map.clicked(x, y);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
