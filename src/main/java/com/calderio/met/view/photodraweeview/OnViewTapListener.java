package com.calderio.met.view.photodraweeview;

import android.view.View;

/**
 * Callback when the view is tapped/clicked.
 */
public interface OnViewTapListener {

    /**
     *
     * @param view - View that was tapped.
     * @param x - horizontal location of the tap
     * @param y - vertical location of the tap
     */
    void onViewTap(View view, float x, float y);
}
