// Stand-in for the Baidu map SDK's MapViewLayoutParams: places a child view of the MapView with
// the bottom centre of the view on a map position (mapMode) or on a screen point (absoluteMode).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {

    public enum ELayoutMode {
        mapMode, absoluteMode
    }

    final ELayoutMode layoutMode;
    final LatLng position;
    final Point point;
    /** Pixels the view is moved down (negative: up); used for info windows. */
    int yOffset;

    MapViewLayoutParams(Builder builder) {
        super(builder.width, builder.height);
        layoutMode = builder.layoutMode;
        position = builder.position;
        point = builder.point;
    }

    public static final class Builder {

        private ELayoutMode layoutMode = ELayoutMode.absoluteMode;
        private LatLng position;
        private Point point;
        private int width = WRAP_CONTENT;
        private int height = WRAP_CONTENT;

        public Builder() {
        }

        public Builder layoutMode(ELayoutMode layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder point(Point point) {
            this.point = point;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
