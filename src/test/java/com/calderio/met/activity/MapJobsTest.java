package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.baidumap.MySelfLocation;
import com.calderio.met.popwindow.PopwindowDistanceSelectUI;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The map screen's jobs, from the launcher with a logged-in user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    static final double LAT = 39.9087, LNG = 116.3975;

    private Context ctx;
    private JsonObject me;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.server();
        // The app keeps these for the process's life; each test is a fresh process.
        resetStatic(MySelfLocation.class, "personLocation");
        resetStatic(PopwindowDistanceSelectUI.class, "currentIntance");
        me = TestSupport.loggedIn("小明");
    }

    @Test
    public void theFirstFixPlacesMeAndShowsFriendsWithin2km() {
        JsonObject ann = friend("安娜", LAT + 0.005, LNG);
        JsonObject bob = friend("鲍勃", LAT, LNG + 0.005);
        friend("远方", LAT + 0.1, LNG);
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();

        TestSupport.waitFor("friend markers", () -> friendMarkers(main).size() == 2);
        assertNotNull(main.oldMarker);
        assertEquals(LAT, main.oldMarker.getPosition().latitude, 1e-9);
        List<String> ids = new ArrayList<String>();
        for (Marker m : friendMarkers(main)) {
            ids.add(m.getExtraInfo().getString("u_id"));
        }
        assertTrue(ids.contains(TestSupport.uid(ann)) && ids.contains(TestSupport.uid(bob)));
        assertEquals(2, avatarCount(main, 0));
        assertEquals("距您2km内有:", text(main, R.id.tv_distance_decr));
        assertEquals(String.valueOf(LAT), SharedPreferencedUtils.getString(ctx, "selfLat"));
    }

    @Test
    public void noFriendsNearbyIsSaid() {
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        TestSupport.waitFor("toast", () -> "附近没有好友".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(main.oldMarker);
    }

    @Test
    public void withLocationOffTheDialogOffersSettingsOrReportsOff() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(me) + "\",\"lbs_state\":\"0\"}");
        MainActivity main = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_title).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        ShadowDialog.reset();
        main = startApp();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_down).performClick();
        TestSupport.waitFor("lbs_state 1", () -> "1".equals(lbsStateSeenByAFriend()));
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity startApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A friend of mine (in my address book), GPS on, at a position. */
    private JsonObject friend(String name, double lat, double lng) {
        String phone = TestSupport.newPhone();
        JsonObject f = TestSupport.register(phone, name);
        f.addProperty("phonenum", phone);
        TestSupport.befriend(me, f, name);
        call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(f) + "\",\"lbs_state\":\"0\"}");
        TestSupport.placeOnBackend(f, lat, lng, "北京市");
        return f;
    }

    private static JsonObject call(String name, String data) {
        return TestSupport.call(name, data);
    }

    /** My lbs_state on the backend, as a friend's friend list shows it. */
    private String lbsStateSeenByAFriend() {
        JsonObject other = TestSupport.register(TestSupport.newPhone(), "看客");
        TestSupport.befriend(other, me, "小明");
        JsonObject row = call("friendStateQuery", "{\"u_id\":\"" + TestSupport.uid(other) + "\"}")
                .getAsJsonArray("content").get(0).getAsJsonObject();
        return row.has("lbs_state") && !row.get("lbs_state").isJsonNull() ? row.get("lbs_state").getAsString() : null;
    }

    static List<Marker> markers(MainActivity main) {
        try {
            BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
            Method m = BaiduMap.class.getDeclaredMethod("markers");
            m.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Marker> all = (List<Marker>) m.invoke(map);
            return all;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<Marker> friendMarkers(MainActivity main) {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker m : markers(main)) {
            if (m.getExtraInfo() != null && "true".equals(m.getExtraInfo().getString("friend"))) {
                found.add(m);
            }
        }
        return found;
    }

    static int avatarCount(MainActivity main, int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager_awatar);
        if (pager.getAdapter() == null || pager.getAdapter().getCount() <= page) {
            return 0;
        }
        View v = pages(pager).get(page);
        return ((GridView) v.findViewById(R.id.gv_item_awatar)).getAdapter().getCount();
    }

    @SuppressWarnings("unchecked")
    static List<View> pages(ViewPager pager) {
        try {
            Field f = pager.getAdapter().getClass().getDeclaredField("views");
            f.setAccessible(true);
            return (List<View>) f.get(pager.getAdapter());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
