/*
 * Runs the map screen as a user reaches it, through the login screen with a logged-in user, and
 * checks markers, the avatar pager, labels, popups, dialogs and started intents against friends
 * and positions that TestSupport puts on the backend. setUp logs in a fresh user kept in me; each
 * test adds friends at offsets from LAT and LNG, starts the app with startApp or startAt and,
 * where it needs a settled screen, waits with waitForTheStart until queries, marker drawing and
 * the overlay thread are done. Markers and map status are read through invoke, pager pages through
 * field, both by reflection. The last test drives MakeOverlayThread alone on a bare map.
 */
package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.baidumap.MakeOverlayThread;
import com.calderio.met.model.DistancFriendsModel;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.google.gson.Gson;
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
import java.util.Collections;
import java.util.List;

/** The map screen's jobs, from the launcher with a logged-in user, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * The point the device and my backend position start from; friends sit at offsets from it, and
     * 0.001 degrees of latitude is about 111 m.
     */
    static final double LAT = 39.9087, LNG = 116.3975;

    private Context ctx;
    /**
     * The user that setUp logs in, fresh for each test; friend() befriends others to this user.
     */
    private JsonObject me;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.server();
        me = TestSupport.loggedIn("小明");
    }

    @Test
    public void theFirstFixPlacesMeAndShowsFriendsWithin2km() throws Exception {
        // Ann is 0.005 degrees north (about 556 m), bob 0.005 east (about 427 m), the third 0.1
        // north (about 11.1 km), outside 2 km: two friend markers.
        JsonObject ann = friend("安娜", LAT + 0.005, LNG);
        JsonObject bob = friend("鲍勃", LAT, LNG + 0.005);
        friend("远方", LAT + 0.1, LNG);
        // A first login: the backend holds no position of mine until the app uploads it.
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();

        TestSupport.waitFor("friend markers", () -> friendMarkers(main).size() == 2);
        // My marker sits on the device's fix.
        assertEquals(LAT, main.oldMarker.getPosition().latitude, 1e-9);
        markerOf(main, ann);
        markerOf(main, bob);
        assertEquals(2, avatarCount(main, 0));
        assertEquals("距您2km内有:", text(main, R.id.tv_distance_decr));
        // The fix is also kept in shared preferences, as a string.
        assertEquals(String.valueOf(LAT), SharedPreferencedUtils.getString(ctx, "selfLat"));
    }

    @Test
    public void withLocationOffTheDialogOffersSettingsOrReportsOff() throws Exception {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // GPS off here and lbs_state "0" on the backend make the start show the location dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(me) + "\",\"lbs_state\":\"0\"}");
        MainActivity main = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // tv_title in that dialog leads to the system location settings.
        dialog.findViewById(R.id.tv_title).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Cleared so the dialog read next is the one from the second start.
        ShadowDialog.reset();
        main = startApp();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_down).performClick();
        // Polled through myRowSeenByAFriend, which registers one more viewer on each poll.
        TestSupport.waitFor("lbs_state 1", () -> "1".equals(myRowSeenByAFriend().get("lbs_state").getAsString()));
    }

    @Test
    public void locateMeShowsTheAddressRedrawsMeAndUploadsAMove() throws Exception {
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        // NaN before any upload never equals LAT, so the wait holds until the backend has my fix.
        TestSupport.waitFor("first upload", () -> LAT == myLatitudeOnBackend());
        waitForTheStart(main);
        Marker before = main.oldMarker;
        main.findViewById(R.id.img_person_location).performClick();
        // The label joins city, district and street of the device's fix with no separators.
        assertEquals("北京市东城区长安街", text(main, R.id.tv_distance_decr));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_meself_layout).getVisibility());
        // The tap replaces the marker object, so a new object on the map shows it was drawn again.
        TestSupport.waitFor("redrawn", () -> main.oldMarker != before && markers(main).contains(main.oldMarker));
        // With one fix stored only, the tap uploads again: its answer comes before the move.
        TestSupport.waitFor("the tap's upload answered", TestSupport::allAnswered);

        // 0.01 degrees north, about 1.1 km, with a new street.
        TestSupport.deviceAt(LAT + 0.01, LNG, "北京市", "东城区", "王府井大街");
        main.findViewById(R.id.img_person_location).performClick();
        // Exact equality: the backend must give back the same double the app uploaded.
        TestSupport.waitFor("move uploaded", () -> LAT + 0.01 == myLatitudeOnBackend());
        assertEquals(LAT + 0.01, main.oldMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void theDistancePickerSetsZoomAndLabelAndQueriesAgain() throws Exception {
        // 0.027 degrees north is about 3.0 km: outside the default 2 km but inside 5 km.
        JsonObject far = friend("三公里", LAT + 0.027, LNG);
        MainActivity main = startAt(me);
        // With nobody within the default 2 km the start toasts that no friend is near.
        TestSupport.waitFor("toast", () -> "附近没有好友".equals(ShadowToast.getTextOfLatestToast()));
        String[] labels = {"10km", "5km", "2km", "1km", "500m"};
        // Zoom expected for the label at the same index: 10km gives 11, 500m gives 15.
        float[] zooms = {11, 12, 13, 14, 15};
        for (int i = 0; i < labels.length; i++) {
            main.findViewById(R.id.rl_distance_show).performClick();
            PopupWindow pop = latestPopup();
            assertTrue(pop.isShowing());
            // The click goes through the popup's list; idling the main looper lets the dismissal
            // and the new map status run before the asserts.
            shadowOf((ListView) pop.getContentView().findViewById(R.id.listView_distance_select)).performItemClick(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(pop.isShowing());
            assertEquals(zooms[i], mapStatus(main).zoom, 0);
            assertEquals(labels[i], text(main, R.id.tv_distance));
            assertEquals("距您" + labels[i] + "内有:", text(main, R.id.tv_distance_decr));
            // Only the 5km pick (index 1) is waited on: it is where the 3 km friend must show, as
            // a marker and as the only avatar on page 0.
            if (i == 1) {
                TestSupport.waitFor("friend at 3 km", () -> friendMarkers(main).size() == 1 && avatarCount(main, 0) == 1);
                markerOf(main, far);
            }
        }
        // The last pick is 500m, which leaves the friend at 3 km out of both markers and pager.
        TestSupport.waitFor("nobody within 500 m", () -> friendMarkers(main).isEmpty() && avatarCount(main, 0) == 0);
    }

    @Test
    public void theAvatarPagerTurnsPagesAndCentresAFriend() throws Exception {
        for (int i = 0; i < 4; i++) {
            friend("朋友" + i, LAT + 0.001 * (i + 1), LNG);
        }
        // Four friends 111 to 445 m north and eve 0.01107 degrees north, about 1.23 km: five in
        // all, with four avatars on page 0 and eve alone on page 1.
        JsonObject eve = friend("伊芙", LAT + 0.01107, LNG);
        MainActivity main = startAt(me);
        TestSupport.waitFor("two pages", () -> avatarCount(main, 1) == 1);
        assertEquals(4, avatarCount(main, 0));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager_awatar);
        // Two taps right from page 0 still leave page 1, the last page, so the button goes no
        // further than the last page.
        main.findViewById(R.id.btn_right_next).performClick();
        main.findViewById(R.id.btn_right_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.btn_left_next).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Page 1, index 0 is eve: the map centres on her at zoom 15 and the label shows her
        // distance, 0.01107 degrees being about 1.23 km.
        tapAvatar(main, 1, 0);
        assertEquals(15, mapStatus(main).zoom, 0);
        assertEquals(LAT + 0.01107, mapStatus(main).target.latitude, 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_firend_layout).getVisibility());
        assertEquals("伊芙", text(main, R.id.tv_friendname));
        assertEquals("距离您1.23km", text(main, R.id.tv_distance_decr));
        markerOf(main, eve);
    }

    @Test
    public void tappingAFriendsMarkerShowsTheLatestPostOrSaysThereIsNone() throws Exception {
        // East and west of me, so that no icon covers another.
        JsonObject ann = friend("安娜", LAT, LNG + 0.02);
        // 0.02 degrees of longitude at this latitude is about 1.7 km, inside the default 2 km.
        JsonObject bob = friend("鲍勃", LAT, LNG - 0.02);
        // Only ann gets a post; bob has none, which gives the toast branch.
        call("postInfo", "{\"u_id\":\"" + TestSupport.uid(ann) + "\",\"content\":\"今天天气好\",\"location\":\"长安街\"}");
        MainActivity main = startAt(me);
        TestSupport.waitFor("markers", () -> friendMarkers(main).size() == 2);
        tap(main, markerOf(main, ann));
        TestSupport.waitFor("popup", () -> latestPopup() != null && latestPopup().isShowing());
        View pop = latestPopup().getContentView();
        assertEquals("今天天气好", ((TextView) pop.findViewById(R.id.tv_content_dynamic)).getText().toString());
        assertEquals("安娜", ((TextView) pop.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_firend_layout).getVisibility());
        assertEquals("安娜", text(main, R.id.tv_friendname));

        // The first popup is dismissed before the second tap.
        latestPopup().dismiss();
        tap(main, markerOf(main, bob));
        TestSupport.waitFor("no post", () -> "暂无最新消息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("鲍勃", text(main, R.id.tv_friendname));
    }

    @Test
    public void aPostWithAStayTimeButNoPlaceShowsItsStayTime() throws Exception {
        JsonObject ann = friend("安娜", LAT, LNG + 0.02);
        call("postInfo", "{\"u_id\":\"" + TestSupport.uid(ann) + "\",\"content\":\"路过\",\"staytime\":\"2小时\"}");
        MainActivity main = startAt(me);
        tap(main, markerOf(main, ann));
        TestSupport.waitFor("popup", () -> latestPopup() != null && latestPopup().isShowing());
        // A positive height shows the popup was laid out even though the post has no location.
        assertTrue(latestPopup().getHeight() > 0);
        assertEquals("2小时", ((TextView) latestPopup().getContentView().findViewById(R.id.tv_stay_time)).getText().toString());
    }

    @Test
    public void theFriendPanelCallsAndOpensTheFriendsHistory() throws Exception {
        // 0.0135 degrees north, about 1.5 km: within 2 km, so ann is the only avatar on page 0.
        JsonObject ann = friend("安娜", LAT + 0.0135, LNG);
        call("postInfo", "{\"u_id\":\"" + TestSupport.uid(ann) + "\",\"content\":\"旧事\"}");
        MainActivity main = startAt(me);
        TestSupport.waitFor("pager", () -> avatarCount(main, 0) == 1);
        tapAvatar(main, 0, 0);

        main.findViewById(R.id.img_call_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + ann.get("phonenum").getAsString(), dial.getDataString());

        main.findViewById(R.id.img_post_info_history).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(DynamicsActivity.class.getName(), history.getComponent().getClassName());
        // The friend's uid travels as FRIEND_ID; the history screen built from that intent must
        // list the friend's post first.
        assertEquals(TestSupport.uid(ann), history.getStringExtra("FRIEND_ID"));
        DynamicsActivity list = Robolectric.buildActivity(DynamicsActivity.class, history).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView_dynamics);
        TestSupport.waitFor("the friend's post", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0
                && "旧事".equals(((ResponseDynamicModel.OneOfDynamics) rows.getAdapter().getItem(0)).content));
    }

    @Test
    public void aStoppedOverlayRunTakesOffOnlyTheMarkersItAdded() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Twenty rows with ids 0 to 19 and phones ending 1000 to 1019; as on the backend,
            // "lon" carries the latitude and "lat" the longitude, stepping 0.001 apart.
            rows.append(i == 0 ? "" : ",").append("{\"friend_id\":\"").append(i).append("\",\"phonenum\":\"1390000")
                    .append(1000 + i).append("\",\"lon\":\"").append(LAT).append("\",\"lat\":\"").append(LNG + 0.001 * i).append("\"}");
        }
        List<DistancFriendsModel.FriendModel> friends = new Gson().fromJson("{\"content\":[" + rows + "]}",
                DistancFriendsModel.class).getContent();
        // The map SDK must be initialised before a MapView is created.
        SDKInitializer.initialize(ctx);
        BaiduMap map = new MapView(ctx).getMap();
        // Posts to a main-looper handler, while the test thread keeps control to stop the run at
        // its pause.
        MakeOverlayThread run = new MakeOverlayThread(friends, ctx, map, new Handler(Looper.getMainLooper()));
        run.start();
        // The run pauses before every tenth friend: there a newer answer stops it and draws me.
        TestSupport.waitFor("the run's pause", () -> run.getState() == Thread.State.TIMED_WAITING);
        run.setIsRunning(false);
        // Any small bitmap serves as icon; this overlay stands for me drawn during the pause and
        // must outlive the run.
        Overlay mine = map.addOverlay(new MarkerOptions().position(new LatLng(LAT, LNG))
                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
        // join waits for the run to end; afterwards the map must hold this one marker only, so
        // each marker the run added has been taken off.
        run.join();
        assertEquals(Collections.singletonList(mine), invoke(map, "markers"));
    }

    /**
     * I was here before (the backend knows it, so this is no first login) and my phone is here
     * now; then the app starts.
     */
    static MainActivity startAt(JsonObject me) {
        // A backend position plus isfirstlogin false take the start off the first-login path of
        // the first test.
        TestSupport.placeOnBackend(me, LAT, LNG, "北京市");
        SharedPreferencedUtils.setBoolean(RuntimeEnvironment.getApplication(), "isfirstlogin", false);
        TestSupport.deviceAt(LAT, LNG, "北京市", "东城区", "长安街");
        MainActivity main = startApp();
        waitForTheStart(main);
        return main;
    }

    /**
     * What the start shows once it has settled, as a user sees it before the first step: every
     * friend query it asked is answered (two when the first fix comes before the first answer),
     * my marker is drawn again beside the avatar pager, and the overlay thread has drawn the
     * friends.
     */
    static void waitForTheStart(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager_awatar);
        // The thread field is null when no overlay run started; otherwise that run must have
        // ended.
        TestSupport.waitFor("the start's friend query answered", () -> TestSupport.allAnswered()
                && main.oldMarker != null && markers(main).contains(main.oldMarker) && pager.getAdapter() != null
                && (field(main, "thread") == null || !((Thread) field(main, "thread")).isAlive()));
    }

    /** The launcher, logged in, forwards to the map: the app's start as the user sees it. */
    static MainActivity startApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a logged-in user the login screen must forward straight to MainActivity.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work the start posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A friend of mine (in my address book), GPS on, at a position. */
    private JsonObject friend(String name, double lat, double lng) {
        String phone = TestSupport.newPhone();
        JsonObject f = TestSupport.register(phone, name);
        f.addProperty("phonenum", phone);
        TestSupport.befriend(me, f, name);
        TestSupport.placeOnBackend(f, lat, lng, "北京市");
        return f;
    }

    private static JsonObject call(String name, String data) {
        return TestSupport.call(name, data);
    }

    /** My row in a friend's friend list: my lbs_state, and my position when I show on maps. */
    private JsonObject myRowSeenByAFriend() {
        // A new viewer is registered on each call with me as its only friend, so content[0] is my
        // row.
        JsonObject other = TestSupport.register(TestSupport.newPhone(), "看客");
        TestSupport.befriend(other, me, "小明");
        return call("friendStateQuery", "{\"u_id\":\"" + TestSupport.uid(other) + "\"}")
                .getAsJsonArray("content").get(0).getAsJsonObject();
    }

    /** My latitude as the backend holds it ("lon" carries it), NaN before any upload. */
    private double myLatitudeOnBackend() {
        JsonObject row = myRowSeenByAFriend();
        // NaN when the row has no lon or holds JSON null there.
        return row.has("lon") && !row.get("lon").isJsonNull() ? row.get("lon").getAsDouble() : Double.NaN;
    }

    static void tap(MainActivity main, Marker marker) {
        View view = main.findViewById(R.id.bmapView);
        // Projects the marker's position to screen pixels on the current map.
        android.graphics.Point p = map(main).getProjection().toScreenLocation(marker.getPosition());
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up 4 px above that point, 50 ms apart, far below a long press, so the map sees
        // a tap; idling then runs the posted work.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Marker markerOf(MainActivity main, JsonObject friend) throws Exception {
        for (Marker m : friendMarkers(main)) {
            // Friend markers carry the friend's uid in their extra info.
            if (TestSupport.uid(friend).equals(m.getExtraInfo().getString("u_id"))) {
                return m;
            }
        }
        // Throws rather than returning null, so a bare call works as an assertion.
        throw new AssertionError("no marker for " + friend);
    }

    static void tapAvatar(MainActivity main, int page, int index) throws Exception {
        GridView grid = (GridView) pages((ViewPager) main.findViewById(R.id.viewPager_awatar)).get(page)
                .findViewById(R.id.gv_item_awatar);
        // Clicks a fresh cell from the grid's adapter, then idles the main looper so the click's
        // posted work runs.
        grid.getAdapter().getView(index, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PopupWindow latestPopup() {
        // Robolectric records the last PopupWindow shown; null before any was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static MapStatus mapStatus(MainActivity main) throws Exception {
        // currentStatus is not public on BaiduMap, so it is called through invoke.
        return (MapStatus) invoke(map(main), "currentStatus");
    }

    static BaiduMap map(MainActivity main) {
        return ((MapView) main.findViewById(R.id.bmapView)).getMap();
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(MainActivity main) throws Exception {
        return (List<Marker>) invoke(map(main), "markers");
    }

    /** Calls a member the stand-in keeps to its package (what its SDK would show on screen). */
    static Object invoke(Object target, String name) throws Exception {
        // getDeclaredMethod finds only a no-argument method declared on the target's own class,
        // not one it inherits.
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static List<Marker> friendMarkers(MainActivity main) throws Exception {
        List<Marker> found = new ArrayList<Marker>();
        for (Marker m : markers(main)) {
            // Markers with no extra info or without friend set to "true", such as my own, are left
            // out.
            if (m.getExtraInfo() != null && "true".equals(m.getExtraInfo().getString("friend"))) {
                found.add(m);
            }
        }
        return found;
    }

    static int avatarCount(MainActivity main, int page) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager_awatar);
        // 0 when the pager has no adapter yet or fewer pages than asked, so waits can poll before
        // the start has built it.
        if (pager.getAdapter() == null || pager.getAdapter().getCount() <= page) {
            return 0;
        }
        View v = pages(pager).get(page);
        return ((GridView) v.findViewById(R.id.gv_item_awatar)).getAdapter().getCount();
    }

    @SuppressWarnings("unchecked")
    static List<View> pages(ViewPager pager) throws Exception {
        // The pager adapter's private views field holds the page views that avatarCount and
        // tapAvatar index by page.
        return (List<View>) field(pager.getAdapter(), "views");
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

}
