// Stand-in for ShareSDK's ShareSDK entry class: initSDK only keeps the application context; no
// platform keys are read and nothing is contacted.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static volatile Context context;

    public static void initSDK(Context c) {
        context = c.getApplicationContext();
    }
}
