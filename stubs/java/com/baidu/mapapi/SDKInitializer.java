// Stand-in for the Baidu map SDK's SDKInitializer: keeps the application context, which the search
// stand-ins hand to android.location.Geocoder. It checks no key and broadcasts nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static volatile Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    /** The context given to initialize, for the stand-ins' own use. */
    public static Context getContext() {
        return context;
    }
}
