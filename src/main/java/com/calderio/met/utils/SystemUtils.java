package com.calderio.met.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Device and package state.
 */
public class SystemUtils {

    public static boolean isGPSOPen(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The app's versionCode as text, or null when the package cannot be read.
     */
    public static String getVersionCode(Context ctx) {
        try {
            return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
