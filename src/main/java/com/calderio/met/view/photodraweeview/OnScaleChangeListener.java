package com.calderio.met.view.photodraweeview;

/**
 * Receives a scale factor plus the focal point it applies around.
 */
public interface OnScaleChangeListener {

    /**
     * Callback when the scale changes
     *
     * @param scaleFactor the scale factor
     * @param focusX focal point X position
     * @param focusY focal point Y position
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
