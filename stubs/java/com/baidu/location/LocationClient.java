// Stand-in for the Baidu location SDK's LocationClient: once started, takes the newest last known
// location of any of Android's LocationManager providers, adds the address parts from
// android.location.Geocoder (AndroidGeocoder) when the option asks for them, and hands the fix to
// the listeners on the main thread: once at once, then every scan span. No fix gives null.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.AndroidGeocoder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            locate();
            if (option.scanSpan >= 1000) {
                mainHandler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Starts locating; on a started client, locates again now and restarts the interval. */
    public void start() {
        started = true;
        mainHandler.removeCallbacks(locate);
        mainHandler.post(locate);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(locate);
    }

    private void locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best == null) {
            deliver(null);
            return;
        }
        final BDLocation fix = new BDLocation(best.getLatitude(), best.getLongitude());
        if (!option.isNeedAddress) {
            deliver(fix);
            return;
        }
        AndroidGeocoder.fromLocation(context, fix.getLatitude(), fix.getLongitude(), 1,
                new AndroidGeocoder.Callback() {
            @Override
            public void onAddresses(List<Address> found) {
                if (!found.isEmpty()) {
                    Address address = found.get(0);
                    fix.addrStr = address.getAddressLine(0);
                    fix.street = address.getThoroughfare();
                    fix.city = address.getLocality();
                    fix.district = address.getSubLocality();
                }
                deliver(fix);
            }
        });
    }

    /** Runs on the main thread; a fix arriving after stop is dropped. */
    private void deliver(BDLocation fix) {
        if (!started) {
            return;
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(fix);
        }
    }
}
