/*
 * Tests the self-location class and the date helpers under Robolectric. The location test fakes a
 * device position and a geocoder answer and starts positioning. It waits for the nearby-address
 * event on the app's EventBus, then moves the device and advances the main looper. After that, a
 * later fix is expected to replace the stored position and shift the first one into the old keys.
 * The date test builds its inputs around today's local midnight and compares the helpers' labels
 * and formats with values computed the same way.
 */
package com.calderio.met.baidumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.os.Looper;

import com.baidu.mapapi.AndroidGeocoder;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calderio.met.TestSupport;
import com.calderio.met.event.NotifyLocationDatasLoadDoneEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.utils.DateUtil;
import com.calderio.met.utils.SharedPreferencedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The location fixes the map screen rests on, the nearby addresses, and the post time formats. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndDatesTest {

    /**
     * Set by onEvent when the nearby-address event arrives; the wait below polls it for non-null.
     */
    private NotifyLocationDatasLoadDoneEvent nearby;

    /**
     * Public so the bus can find and call it once this test object is registered.
     */
    public void onEvent(NotifyLocationDatasLoadDoneEvent event) {
        nearby = event;
    }

    @Test
    public void eachFixIsStoredWithThePreviousOneAndGivesNearbyAddresses() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The map SDK is initialised before a MapView is created with the same context.
        SDKInitializer.initialize(ctx);
        TestSupport.resetLocation();
        TestSupport.deviceAt(39.9, 116.4, "北京市", "东城区", "长安街");
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("天安门");
        place.setLocality("北京市");
        place.setSubLocality("东城区");
        place.setThoroughfare("长安街");
        place.setAddressLine(0, "北京市东城区长安街");
        // The shadow geocoder hands back this one address for its lookups, so the nearby list
        // should hold exactly one entry.
        shadowOf(AndroidGeocoder.get(ctx)).setFromLocation(Arrays.asList(place));
        // A one-slot array lets the anonymous callback store the point the map was told to show.
        final LatLng[] shown = new LatLng[1];
        MySelfLocation location = MySelfLocation.getIntance(new MapView(ctx).getMap());
        location.setUpdatePersonPosMapDisplayInterface(new MySelfLocation.UpdatePersonPosMapDisplay() {
            @Override
            public void UpdatePersonPosMapDisplay(LatLng point) {
                shown[0] = point;
            }
        });
        // Registered before positioning starts so the nearby event cannot be posted before anyone
        // listens.
        EventBus.getDefault().register(this);
        try {
            location.startPosition();
            TestSupport.waitFor("nearby addresses", () -> nearby != null);
            assertEquals("39.9", SharedPreferencedUtils.getString(ctx, "selfLat"));
            assertEquals(39.9, shown[0].latitude, 1e-9);
            assertEquals(1, nearby.infoList.size());
            // The key address is expected to be the thoroughfare followed by the feature name of
            // the faked address.
            assertEquals("长安街天安门", nearby.infoList.get(0).keyAdress);

            TestSupport.deviceAt(39.95, 116.5, "北京市", "朝阳区", "建国路");
            // Advancing the main looper by 15 seconds lets a later fix run at the new position, so
            // the first fix's values should now sit under the old keys.
            shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
            assertEquals("39.9", SharedPreferencedUtils.getString(ctx, "oldSelfLat"));
            assertEquals("116.4", SharedPreferencedUtils.getString(ctx, "oldSelfLng"));
            assertEquals("39.95", SharedPreferencedUtils.getString(ctx, "selfLat"));
            // District and address come from the second faked position, not from the geocoder's
            // list.
            assertEquals("朝阳区", SharedPreferencedUtils.getString(ctx, "district"));
            assertEquals("建国路", SharedPreferencedUtils.getString(ctx, "address"));
        } finally {
            // Stopped in finally, and the bus registration dropped, so neither the location client
            // nor this object outlives a failed assertion.
            location.mLocationClient.stop();
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void postTimesReadRelativeToTodayAndAsClockTimes() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Local midnight today in milliseconds, the reference point for every relative label
        // below.
        long start = day.getTimeInMillis();
        long hour = 3600000L;

        // Midnight itself and one millisecond before it both count as yesterday.
        assertEquals("昨天", DateUtil.getFormatTime(start));
        assertEquals("昨天", DateUtil.getFormatTime(start - 1));
        // 36 hours before midnight lands at noon of the day before yesterday.
        assertEquals("前天", DateUtil.getFormatTime(start - 36 * hour));
        Calendar before = Calendar.getInstance();
        // 72 hours back is outside the named days, so month and day are expected, with the month
        // shifted from Calendar's 0-based field to 1-based.
        before.setTimeInMillis(start - 72 * hour);
        assertEquals((before.get(Calendar.MONTH) + 1) + "月" + before.get(Calendar.DAY_OF_MONTH) + "号",
                DateUtil.getFormatTime(start - 72 * hour));
        long now = System.currentTimeMillis();
        // The one-second case runs only after more than two seconds of today have passed, so now -
        // 1500 is still after midnight; at 00:00:01 it is skipped.
        if (now - start > 2000) {
            assertEquals("1秒前", DateUtil.getFormatTime(now - 1500));
        }

        // Just before midnight the release time carries month and day, while just after it only
        // the clock time is shown.
        assertEquals(new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(start - 1),
                DateUtil.getReleaseTime(start - 1));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(start + 1),
                DateUtil.getReleaseTime(start + 1));
        assertNotNull(DateUtil.getReleaseTime(now));
    }
}
