package com.calderio.met.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one named preferences file whatever Context is passed.
 */
public class SharedPreferencedUtils {

    private static final String NAME = "met_config";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when the key is absent.
     */
    public static String getString(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }

    public static String getString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    /**
     * A null value removes the key.
     */
    public static void setString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }
}
