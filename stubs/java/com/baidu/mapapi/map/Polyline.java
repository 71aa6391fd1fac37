// Stand-in for the Baidu map SDK's Polyline overlay: only the type is needed; the stand-in never
// makes one.
package com.baidu.mapapi.map;

public final class Polyline extends Overlay {

    private Polyline() {
    }
}
