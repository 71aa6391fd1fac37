// Stand-in for the Getui push SDK's PushManager: initialize does nothing, so no client id or
// message ever reaches the app's push receiver.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }
}
