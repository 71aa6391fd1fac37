// Helper of the Baidu SDK stand-ins, with no counterpart in the SDK: the one
// android.location.Geocoder that the search and location stand-ins ask (one per application, so a
// Robolectric test can give it results through ShadowGeocoder), and lookups on it that answer on
// the main thread, with an empty list when nothing is found or the geocoder fails.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * On API 33 and later a lookup uses Geocoder's listener form, and onError gives the empty answer;
 * before that the blocking lookup runs on a new thread for each call, and an IOException gives the
 * empty answer. get builds a new shared Geocoder only when the application context it was made
 * with changes.
 */
public final class AndroidGeocoder {

    public interface Callback {
        void onAddresses(List<Address> addresses);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Geocoder geocoder;
    private static Context geocoderContext;

    private AndroidGeocoder() {
    }

    public static synchronized Geocoder get(Context context) {
        Context app = context.getApplicationContext();
        if (geocoder == null || geocoderContext != app) {
            geocoder = new Geocoder(app);
            geocoderContext = app;
        }
        return geocoder;
    }

    public static void fromLocation(Context context, final double latitude, final double longitude,
            final int maxResults, final Callback callback) {
        final Geocoder g = get(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.getFromLocation(latitude, longitude, maxResults, listener(callback));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = g.getFromLocation(latitude, longitude, maxResults);
                } catch (IOException e) {
                    // Nothing found.
                }
                deliver(callback, found);
            }
        }).start();
    }

    public static void fromLocationName(Context context, final String name, final int maxResults,
            final Callback callback) {
        final Geocoder g = get(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.getFromLocationName(name, maxResults, listener(callback));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = g.getFromLocationName(name, maxResults);
                } catch (IOException e) {
                    // Nothing found.
                }
                deliver(callback, found);
            }
        }).start();
    }

    private static Geocoder.GeocodeListener listener(final Callback callback) {
        return new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                deliver(callback, addresses);
            }

            @Override
            public void onError(String errorMessage) {
                deliver(callback, null);
            }
        };
    }

    private static void deliver(final Callback callback, final List<Address> found) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onAddresses(found != null ? found : Collections.<Address>emptyList());
            }
        });
    }
}
