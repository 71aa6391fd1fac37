/*
 * Resolves a colour resource id to its colour int through BaseApplication's application context.
 */
package com.calderio.met.utils;

import com.calderio.met.base.BaseApplication;

/**
 * Colours from the app's resources.
 */
public class ColorUtils {

    public static int getResourcesColor(int colorResId) {
        return BaseApplication.getCurrentAppplicationContext().getResources().getColor(colorResId);
    }
}
