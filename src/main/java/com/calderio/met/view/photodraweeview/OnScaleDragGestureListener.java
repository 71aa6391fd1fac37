package com.calderio.met.view.photodraweeview;

/**
 * Receives scale, fling and drag gestures.
 */
public interface OnScaleDragGestureListener {

    /**
     * Called when the user scales.
     *
     * @param focusX - Horizontal focus value where the user's finger(s) are located
     * @param focusY - Vertical focus value where the user's finger(s) are located
     * @param scaleFactor - Multiplier to scale the current image by
     */
    void onScale(float focusX, float focusY, float scaleFactor);

    /**
     * Called when a scale gesture ends. It carries no values, so a listener needing the final
     * scale must keep it from the factors passed to onScale.
     */
    void onScaleEnd();

    /**
     * Called when the user flings.
     * @param startX - Horizontal start position of the fling
     * @param startY - Vertical start position of the fling
     * @param velocityX - Horizontal velocity of the fling
     * @param velocityY - Vertical velocity of the fling
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);

    /**
     * Called when the user drags. It forwards the drag distance.
     * @param dx Distance the touches have dragged in the X axis.
     * @param dy Distance the touches have dragged in the Y axis.
     */
    void onDrag(float dx, float dy);

}
