package com.calderio.met.view.photodraweeview;

import android.view.View;

/**
 * Callback when the photo is tapped/clicked
 */
public interface OnPhotoTapListener {

    /**
     *
     * @param view - View that was tapped.
     * @param x - horizontal location of the tap
     * @param y - vertical location of the tap
     */
    void onPhotoTap(View view, float x, float y);
}
