/*
 * Reads the default display's pixel width and height from the window manager, filling new
 * DisplayMetrics on each call.
 */
package com.calderio.met.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Size of the default display in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context ctx) {
        return metrics(ctx).widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return metrics(ctx).heightPixels;
    }

    /**
     * A fresh DisplayMetrics per call means each query reads the display's current size, for
     * example after rotation.
     */
    private static DisplayMetrics metrics(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
