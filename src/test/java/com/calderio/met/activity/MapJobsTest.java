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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.baidumap.MySelfLocation;
import com.calderio.met.baidumap.SearchLocation;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.net.HttpRequestDistanceFriendQuery;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.net.HttpRequestRegisterAndLogin;
import com.calderio.met.net.HttpUpdateMyLocation;
import com.calderio.met.popwindow.PopwindowDistanceSelectUI;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.view.DragLayout;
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
import java.time.Duration;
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
        // The app keeps these (with the first context) for the process's life; a test is a new process.
        resetSingletons(MySelfLocation.class, SearchLocation.class, PopwindowDistanceSelectUI.class,
                HttpUpdateMyLocation.class, HttpRequestRegisterAndLogin.class,
                HttpRequestDistanceFriendQuery.class, HttpRequestDynamics.class);
        me = TestSupport.loggedIn("小明");
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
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

    @Test
    public void locateMeShowsTheAddressRedrawsMeAndUploadsAMove() {
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        TestSupport.waitFor("first upload", () -> LAT == myPositionOnBackend()[0]);
        Marker before = main.oldMarker;
        main.findViewById(R.id.img_person_location).performClick();
        assertEquals("北京市东城区长安街", text(main, R.id.tv_distance_decr));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_meself_layout).getVisibility());
        TestSupport.waitFor("redrawn", () -> main.oldMarker != before && markers(main).contains(main.oldMarker));

        TestSupport.deviceAt(LAT + 0.01, LNG, "北京市", "东城区", "王府井大街");
        main.findViewById(R.id.img_person_location).performClick();
        TestSupport.waitFor("move uploaded", () -> LAT + 0.01 == myPositionOnBackend()[0]);
        assertEquals(LAT + 0.01, main.oldMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void theDistancePickerSetsZoomAndLabelAndQueriesAgain() {
        JsonObject far = friend("三公里", LAT + 0.027, LNG);
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        TestSupport.waitFor("toast", () -> "附近没有好友".equals(ShadowToast.getTextOfLatestToast()));
        String[] labels = {"10km", "5km", "2km", "1km", "500m"};
        float[] zooms = {11, 12, 13, 14, 15};
        for (int i = 0; i < labels.length; i++) {
            main.findViewById(R.id.rl_distance_show).performClick();
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            ListView list = (ListView) pop.getContentView().findViewById(R.id.listView_distance_select);
            shadowOf(list).performItemClick(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(pop.isShowing());
            assertEquals(zooms[i], mapStatus(main).zoom, 0);
            assertEquals(labels[i], text(main, R.id.tv_distance));
            assertEquals("距您" + labels[i] + "内有:", text(main, R.id.tv_distance_decr));
            if (i == 1) {
                TestSupport.waitFor("friend at 3 km", () -> friendMarkers(main).size() == 1);
                assertEquals(TestSupport.uid(far), friendMarkers(main).get(0).getExtraInfo().getString("u_id"));
            }
        }
        TestSupport.waitFor("nobody within 500 m", () -> friendMarkers(main).isEmpty() && avatarCount(main, 0) == 0);
    }

    @Test
    public void theAvatarPagerTurnsPagesAndCentresAFriend() {
        for (int i = 0; i < 4; i++) {
            friend("朋友" + i, LAT + 0.001 * (i + 1), LNG);
        }
        JsonObject eve = friend("伊芙", LAT + 0.01107, LNG);
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        TestSupport.waitFor("two pages", () -> avatarCount(main, 1) == 1);
        assertEquals(4, avatarCount(main, 0));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager_awatar);
        main.findViewById(R.id.btn_right_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.btn_right_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.btn_left_next).performClick();
        assertEquals(0, pager.getCurrentItem());

        tapAvatar(main, 1, 0);
        assertEquals(15, mapStatus(main).zoom, 0);
        assertEquals(LAT + 0.01107, mapStatus(main).target.latitude, 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_firend_layout).getVisibility());
        assertEquals("伊芙", text(main, R.id.tv_friendname));
        assertEquals("距离您1.23km", text(main, R.id.tv_distance_decr));
        assertEquals(TestSupport.uid(eve), friendMarkers(main).get(0).getExtraInfo().getString("u_id"));
    }

    @Test
    public void tappingAFriendsMarkerShowsTheLatestPostOrSaysThereIsNone() {
        JsonObject ann = friend("安娜", LAT + 0.0135, LNG);
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        TestSupport.waitFor("marker", () -> friendMarkers(main).size() == 1);
        tap(main, friendMarkers(main).get(0));
        TestSupport.waitFor("no post", () -> "暂无最新消息".equals(ShadowToast.getTextOfLatestToast()));

        System.out.println("POST " + call("postInfo", "{\"u_id\":\"" + TestSupport.uid(ann) + "\",\"content\":\"今天天气好\",\"location\":\"长安街\"}"));
        System.out.println("MARKERS " + markers(main).size() + " " + friendMarkers(main).get(0).getExtraInfo() + " Q " + call("postquerynewinfo", "{\"u_id\":\"" + TestSupport.uid(ann) + "\"}"));
        tap(main, friendMarkers(main).get(0));
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(20); } catch (Exception e) { } }
        try { Field pf = MainActivity.class.getDeclaredField("popAvator"); pf.setAccessible(true); Object pa = pf.get(main);
        Field rf = MainActivity.class.getDeclaredField("isRequestNetwork"); rf.setAccessible(true);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " " + ShadowToast.shownToastCount() + " POP " + latestPopup() + " pa=" + pa + " req=" + rf.get(main) + (pa == null ? "" : " show=" + ((com.calderio.met.popwindow.PopwindowClickByMapAvator) pa).isShow()));
        } catch (Exception e) { throw new RuntimeException(e); }
        TestSupport.waitFor("popup", () -> latestPopup() != null && latestPopup().isShowing());
        View pop = latestPopup().getContentView();
        assertEquals("今天天气好", ((TextView) pop.findViewById(R.id.tv_content_dynamic)).getText().toString());
        assertEquals("安娜", ((TextView) pop.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_firend_layout).getVisibility());
    }

    @Test
    public void theFriendPanelCallsAndOpensTheFriendsHistory() {
        JsonObject ann = friend("安娜", LAT + 0.0135, LNG);
        call("postInfo", "{\"u_id\":\"" + TestSupport.uid(ann) + "\",\"content\":\"旧事\"}");
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        TestSupport.waitFor("pager", () -> avatarCount(main, 0) == 1);
        tapAvatar(main, 0, 0);

        main.findViewById(R.id.img_call_phone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ann.get("phonenum").getAsString(), call.getDataString());

        main.findViewById(R.id.img_post_info_history).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(DynamicsActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(TestSupport.uid(ann), history.getStringExtra("FRIEND_ID"));
        DynamicsActivity list = Robolectric.buildActivity(DynamicsActivity.class, history).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView_dynamics);
        TestSupport.waitFor("the friend's post", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0
                && "旧事".equals(((ResponseDynamicModel.OneOfDynamics) rows.getAdapter().getItem(0)).content));
    }

    @Test
    public void theSideMenuOpensAndRenamesOrRefusesAnEmptyName() {
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        main.findViewById(R.id.img_circle_header).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DragLayout.Status.Open, ((DragLayout) main.findViewById(R.id.draglayout_menu)).getStatus());
        assertEquals(View.GONE, main.findViewById(R.id.circle_img_header_layout).getVisibility());

        main.findViewById(R.id.img_edit_btn).performClick();
        EditText name = (EditText) main.findViewById(R.id.et_name);
        assertEquals("小明", name.getText().toString());
        name.setText("");
        main.findViewById(R.id.slide_menu_layout).performClick();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", name.getText().toString());

        name.setText("大明");
        main.findViewById(R.id.slide_menu_layout).performClick();
        assertEquals("大明", text(main, R.id.tv_name));
        TestSupport.waitFor("saved", () -> "大明".equals(SharedPreferencedUtils.getString(ctx, "nickName")));
        assertEquals("大明", call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(me) + "\"}").get("nickname").getAsString());
    }

    // ---------------------------------------------------------------- helpers

    /** My position as the backend holds it (latitude, longitude), read through a friend's list. */
    private double[] myPositionOnBackend() {
        JsonObject other = TestSupport.register(TestSupport.newPhone(), "看客");
        TestSupport.befriend(other, me, "小明");
        JsonObject row = call("friendStateQuery", "{\"u_id\":\"" + TestSupport.uid(other) + "\"}")
                .getAsJsonArray("content").get(0).getAsJsonObject();
        if (!row.has("lon") || row.get("lon").isJsonNull()) {
            return new double[]{Double.NaN, Double.NaN};
        }
        return new double[]{row.get("lon").getAsDouble(), row.get("lat").getAsDouble()};
    }

    /** A finger's tap on the marker's icon. */
    static void tap(MainActivity main, Marker marker) {
        MapView view = (MapView) main.findViewById(R.id.bmapView);
        android.graphics.Point p = view.getMap().getProjection().toScreenLocation(marker.getPosition());
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the avatar cell the pager's grid shows at (page, index). */
    static void tapAvatar(MainActivity main, int page, int index) {
        GridView grid = (GridView) pages((ViewPager) main.findViewById(R.id.viewPager_awatar)).get(page)
                .findViewById(R.id.gv_item_awatar);
        grid.getAdapter().getView(index, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static MapStatus mapStatus(MainActivity main) {
        try {
            BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
            Method m = BaiduMap.class.getDeclaredMethod("currentStatus");
            m.setAccessible(true);
            return (MapStatus) m.invoke(map);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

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

    private static void resetSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            for (Field f : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
