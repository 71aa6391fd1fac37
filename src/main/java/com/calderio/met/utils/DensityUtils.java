/*
 * Scales dp by the display density, rounding to nearest: 10.3 dp at 1.5 gives 15.
 */
package com.calderio.met.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DensityUtils {

    public static int dp2px(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
