/*
 * Robolectric tests that drive the city picker, the friend markers on the map, the
 * friend-exploring and visibility popups and FriendsActivity against the server obtained from
 * TestSupport.server(). Each test creates friends and contacts through TestSupport calls and
 * starts a screen. It then clicks views or adapter items, idling the main looper after each step,
 * and polls with TestSupport.waitFor until the widgets or the server's answers match. Private
 * helpers use reflection to read the map's status and markers from BaiduMap and to read stored
 * users from the server object. A marker counts as a friend marker only when its extra info holds
 * "friend" set to "true".
 */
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
import android.graphics.Point;
import android.location.Address;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.AndroidGeocoder;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.utils.StringUtils;
import com.calderio.met.view.LoadFooterListView;
import com.google.gson.JsonElement;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Issue #6: the city picker and city view, exploring friends, visibility, FriendsActivity. */
@RunWith(RobolectricTestRunner.class)
public class CityAndFriendsJobsTest {

    /**
     * Used both to place friends on the server and as the geocoder's answer, so the map's target
     * after a city pick can be compared with them to within 1e-9.
     */
    static final double GZ_LAT = 23.1291, GZ_LNG = 113.2644;

    /**
     * The application context, which recentCities() also reads the stored recent cities from.
     */
    private Context ctx;
    /**
     * The logged-in user; its uid owns every befriend, contacts upload and friend-state query in
     * these tests.
     */
    private JsonObject me;

    /**
     * Obtains the server before logging in, so the login and each later TestSupport call in the
     * test reach it.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.server();
        me = TestSupport.loggedIn("小明");
    }

    /**
     * The first two friends are 0.002 degrees apart and the third is 0.1 degrees north. At zoom 12
     * the first two merge into one cluster marker and the third stays single, which gives 2 friend
     * markers.
     */
    @Test
    public void pickingAHotCityShowsClustersTheirListsAndSingleFriendsByZoom() throws Exception {
        JsonObject ann = friend("安娜", GZ_LAT, GZ_LNG, "广州市");
        friend("鲍勃", GZ_LAT + 0.002, GZ_LNG, "广州市");
        JsonObject cai = friend("蔡文", GZ_LAT + 0.1, GZ_LNG, "广州市");
        MainActivity main = startApp();

        // Two hot-city cells are expected, with the friend's city at position 1.
        AdapterView<?> hot = (AdapterView<?>) openCityPicker(main).findViewById(R.id.gridview_hot_city_list);
        TestSupport.waitFor("hot cities", () -> hot.getAdapter() != null && hot.getAdapter().getCount() == 2);
        assertEquals("广州市", cellText(hot, 1));
        // The geocoder's answer must be set before the click, because the map centres on whatever
        // the pick geocodes to.
        geocoderFinds(GZ_LAT, GZ_LNG);
        click(hot, 1);

        // After the pick the map sits at zoom 12 on the geocoded latitude, and the picked city is
        // the only recent city.
        TestSupport.waitFor("clusters", () -> friendMarkers(main).size() == 2);
        assertEquals(12f, status(main).zoom, 0f);
        assertEquals(GZ_LAT, status(main).target.latitude, 1e-9);
        assertEquals(Collections.singletonList("广州市"), recentCities());
        Marker cluster = null, single = null;
        for (Marker m : friendMarkers(main)) {
            // A marker whose "ismanyfriend" extra is true is the cluster; the other one must be
            // the friend 0.1 degrees away.
            if (m.getExtraInfo().getBoolean("ismanyfriend")) cluster = m; else single = m;
        }
        assertNotNull(cluster);
        // numManyView is read from MainActivity by reflection and shows the cluster's size, 2.
        assertEquals("2", ((TextView) field(main, "numManyView")).getText().toString());
        assertEquals(TestSupport.uid(cai), single.getExtraInfo().getString("u_id"));

        // The tap goes through the MapView's touch dispatch, so the map's own hit test opens the
        // cluster's list.
        tap(main, cluster);
        ListView list = (ListView) main.findViewById(R.id.many_friends_listview);
        assertNotNull("cluster list shown", list);
        assertEquals(2, list.getAdapter().getCount());
        // Picking row 0 of the cluster list leaves one marker for that friend, keeps the map on
        // the city's latitude and removes the list view.
        click(list, 0);
        TestSupport.waitFor("one friend", () -> friendMarkers(main).size() == 1);
        Marker alone = friendMarkers(main).get(0);
        assertEquals(TestSupport.uid(ann), alone.getExtraInfo().getString("u_id"));
        assertEquals(GZ_LAT, status(main).target.latitude, 1e-9);
        assertNull(main.findViewById(R.id.many_friends_listview));

        // At zoom 17 the pair separates into three single markers without the "ismanyfriend" key;
        // back at zoom 14 it merges into a cluster again.
        map(main).animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(17).build()));
        TestSupport.waitFor("one marker a friend", () -> friendMarkers(main).size() == 3
                && !friendMarkers(main).get(0).getExtraInfo().containsKey("ismanyfriend"));
        map(main).animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(14).build()));
        TestSupport.waitFor("clusters again", () -> friendMarkers(main).size() == 2
                && friendMarkers(main).get(0).getExtraInfo().containsKey("ismanyfriend"));
    }

    /**
     * Covers search by pinyin initials and by Chinese text, the highlight span on each match and
     * the newest-first order of recent cities.
     */
    @Test
    public void searchingCitiesByChineseOrInitialsHighlightsAndKeepsRecentCities() throws Exception {
        friend("艾山", 43.8256, 87.6168, "乌鲁木齐市");
        MainActivity main = startApp();
        View pop = openCityPicker(main);
        AdapterView<?> hot = (AdapterView<?>) pop.findViewById(R.id.gridview_hot_city_list);
        TestSupport.waitFor("hot cities", () -> hot.getAdapter() != null && hot.getAdapter().getCount() == 2);
        // A long name is cut in the hot grid: the five-character city shows as its first four
        // characters plus "..".
        assertEquals("乌鲁木齐..", cellText(hot, 1));

        pop.findViewById(R.id.rl_search_bar_show).performClick();
        EditText et = (EditText) pop.findViewById(R.id.et_search_city_name);
        ListView found = (ListView) pop.findViewById(R.id.list_searched_cities);
        // "bj" matches by initials, so the first result highlights its first two characters, span
        // 0 to 2.
        et.setText("bj");
        assertHighlighted((CharSequence) found.getAdapter().getItem(0), "北京市", 0, 2);
        et.setText("广州");
        // Two Chinese characters narrow the list to a single city, with those two characters
        // highlighted.
        assertEquals(1, found.getAdapter().getCount());
        assertHighlighted((CharSequence) found.getAdapter().getItem(0), "广州市", 0, 2);
        geocoderFinds(GZ_LAT, GZ_LNG);
        click(found, 0);
        TestSupport.waitFor("map at Guangzhou", () -> status(main).target.latitude == GZ_LAT);
        // After a pick from the search list, the recent list holds "广州" rather than the row's full
        // text "广州市".
        assertEquals(Collections.singletonList("广州"), recentCities());

        // The full hot-city name is what is geocoded, queried and kept.
        pop = openCityPicker(main);
        AdapterView<?> recent = (AdapterView<?>) pop.findViewById(R.id.gridview_recent_city_list);
        // The earlier pick appears as the recent grid's first cell.
        assertEquals("广州", cellText(recent, 0));
        AdapterView<?> hot2 = (AdapterView<?>) pop.findViewById(R.id.gridview_hot_city_list);
        TestSupport.waitFor("hot cities", () -> hot2.getAdapter() != null && hot2.getAdapter().getCount() == 2);
        geocoderFinds(43.8256, 87.6168);
        click(hot2, 1);
        TestSupport.waitFor("the friend there", () -> friendMarkers(main).size() == 1);
        // The new pick is placed before the older entry, so the list is newest first.
        assertEquals(Arrays.asList("乌鲁木齐市", "广州"), recentCities());
    }

    /**
     * With no chosen city and no friends, the picker answers with a toast and its hot grid never
     * gets an adapter.
     */
    @Test
    public void aUserWithoutFriendsIsToldSoByThePicker() {
        MainActivity main = startApp();
        View pop = openCityPicker(main);
        TestSupport.waitFor("answer", () -> ShadowToast.showedToast("您不曾选择城市，您也没有好友"));
        assertNull(((AdapterView<?>) pop.findViewById(R.id.gridview_hot_city_list)).getAdapter());
    }

    /**
     * Twenty contacts plus two friends make 22 rows, which a first page of 20 cannot hold, so a
     * second page is needed.
     */
    @Test
    public void exploringFriendsPagesSearchesAndShowsAPickedFriendOnTheMap() throws Exception {
        JsonObject ann = friend("安娜", GZ_LAT, GZ_LNG, "广州市");
        JsonObject bob = friend("鲍勃", GZ_LAT, GZ_LNG + 0.01, "广州市");
        // lbs_state "1", where friend() sets "0", makes this friend hidden, so tapping that friend
        // shows a dialog instead of moving the map.
        TestSupport.call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(bob) + "\",\"lbs_state\":\"1\"}");
        StringBuilder contacts = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Each number is "1590000" plus a four-digit index padded with zeros; for example, i =
            // 7 gives 15900000007. Locale.US keeps the digits ASCII.
            contacts.append(i == 0 ? "" : ",").append("{\"phonenum\":\"1590000").append(String.format(Locale.US, "%04d", i))
                    .append("\",\"name\":\"张").append(i).append("\"}");
        }
        TestSupport.call("uploadContacts", "{\"u_id\":\"" + TestSupport.uid(me) + "\",\"contacts\":[" + contacts + "]}");
        MainActivity main = startApp();
        main.findViewById(R.id.rl_show_friends).performClick();
        PopupWindow pop = latestPopup();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.listView_friends);
        TestSupport.waitFor("first page", () -> rows(list) == 20);
        LoadFooterListView more = (LoadFooterListView) list;
        // Reporting all 21 items as visible from position 0, then going idle, tells the list that
        // its footer was reached. That loads the next page and brings the rows to 22.
        more.onScroll(list, 0, 21, 21);
        more.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor("second page", () -> rows(list) == 22);

        EditText et = (EditText) pop.getContentView().findViewById(R.id.et_search_friend_name);
        // "bb" matches the initials of the hidden friend's two-character name, so both characters
        // are highlighted.
        et.setText("bb");
        TestSupport.waitFor("pinyin search", () -> rows(list) == 1);
        assertHighlighted(rowName(list, 0), "鲍勃", 0, 2);
        click(list, 0);
        // Tapping a hidden friend keeps the popup open and only shows the dialog.
        assertTrue(pop.isShowing());
        assertTrue(dialogShows("您的好友已隐姓埋名。"));
        et.setText("安");
        TestSupport.waitFor("Chinese search", () -> rows(list) == 1 && "安娜".equals(rowName(list, 0).toString()));
        assertHighlighted(rowName(list, 0), "安娜", 0, 1);
        // Tapping a visible friend closes the popup, shows only that friend's marker, centres on
        // that friend's longitude and shows the name in tv_friendname.
        click(list, 0);
        assertFalse(pop.isShowing());
        TestSupport.waitFor("the friend alone", () -> friendMarkers(main).size() == 1);
        assertEquals(TestSupport.uid(ann), friendMarkers(main).get(0).getExtraInfo().getString("u_id"));
        assertEquals(GZ_LNG, status(main).target.longitude, 1e-9);
        assertEquals("安娜", ((TextView) main.findViewById(R.id.tv_friendname)).getText().toString());

        // The map's search bar reopens the friends popup.
        main.findViewById(R.id.rl_search_bar).performClick();
        assertTrue(latestPopup().isShowing());
    }

    /**
     * The visible iv_is_visiable icon goes with the server status "1" and the invisible one with
     * "0"; each tap flips both.
     */
    @Test
    public void tappingAFriendTogglesWhetherHeSeesMeAndNotFriendsIsShown() throws Exception {
        JsonObject ann = friend("安娜", GZ_LAT, GZ_LNG, "广州市");
        TestSupport.call("uploadContacts", "{\"u_id\":\"" + TestSupport.uid(me) + "\",\"contacts\":[{\"phonenum\":\"15811112222\",\"name\":\"陈晨\"}]}");
        MainActivity main = startApp();
        main.findViewById(R.id.rl_invisible_friends).performClick();
        PopupWindow pop = latestPopup();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.listView_friends);
        TestSupport.waitFor("list", () -> rows(list) == 2);
        assertEquals("安娜", rowName(list, 0).toString());
        // The first row starts out visible, which matches the "1" status checked after the second
        // tap.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_is_visiable).getVisibility());

        // The wait checks both the server's flag through flagFor and a freshly bound row, so
        // neither the request nor the redraw can be missed.
        row(list, 0).performClick();
        TestSupport.waitFor("hidden from her", () -> "0".equals(flagFor(ann))
                && row(list, 0).findViewById(R.id.iv_is_visiable).getVisibility() == View.INVISIBLE);
        // A row bound again (scrolling, the next page) shows the new state, and a tap turns it back.
        View again = row(list, 0);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_is_visiable).getVisibility());
        again.performClick();
        TestSupport.waitFor("visible to her", () -> "1".equals(flagFor(ann))
                && row(list, 0).findViewById(R.id.iv_is_visiable).getVisibility() == View.VISIBLE);

        // The second row is a contact with no account, and tapping it shows the not-registered
        // dialog.
        row(list, 1).performClick();
        assertTrue(dialogShows("该好友还未注册账号！"));

        ((Map<?, ?>) field(userOnServer(me), "contacts")).remove(ann.get("phonenum").getAsString());
        // With the friend's phone number removed from my contacts on the server, the next tap is
        // refused as not friends and the icon stays visible.
        row(list, 0).performClick();
        TestSupport.waitFor("not friends", () -> dialogShows("您与该用户并未建立好友关系!"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_is_visiable).getVisibility());

        // "cc" matches the initials of the unregistered contact.
        et(pop).setText("cc");
        TestSupport.waitFor("search", () -> rows(list) == 1);
        assertHighlighted(rowName(list, 0), "陈晨", 0, 2);
    }

    /**
     * One contact plus twenty more make 21 rows, one more than the first page.
     */
    @Test
    public void aSearchLoadsNoMorePagesAndClearingItShowsAllFriendsAgain() throws Exception {
        StringBuilder contacts = new StringBuilder("{\"phonenum\":\"15811112222\",\"name\":\"陈晨\"}");
        // Indexes 10 to 29 add exactly two digits, so each number is "158000000" plus the index,
        // eleven digits in all.
        for (int i = 10; i < 30; i++) {
            contacts.append(",{\"phonenum\":\"158000000").append(i).append("\",\"name\":\"王").append(i).append("\"}");
        }
        TestSupport.call("uploadContacts", "{\"u_id\":\"" + TestSupport.uid(me) + "\",\"contacts\":[" + contacts + "]}");
        MainActivity main = startApp();
        main.findViewById(R.id.rl_invisible_friends).performClick();
        PopupWindow pop = latestPopup();
        LoadFooterListView list = (LoadFooterListView) pop.getContentView().findViewById(R.id.listView_friends);
        TestSupport.waitFor("the first page", () -> rows(list) == 20);
        et(pop).setText("cc");
        TestSupport.waitFor("search", () -> rows(list) == 1);
        // Reaching the footer while a search is active must not load another page.
        list.onScroll(list, 0, 2, 2);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Waiting for TestSupport.allAnswered means that a page request, if one was sent, has been
        // answered before the rows are counted.
        TestSupport.waitFor("answers", TestSupport::allAnswered);
        assertEquals(1, rows(list));
        // Clearing the search text brings back the unfiltered first page of 20.
        et(pop).setText("");
        TestSupport.waitFor("all friends", () -> rows(list) == 20);
    }

    /**
     * Three rows are expected, with the hidden friend first and the unregistered contact last.
     */
    @Test
    public void friendsScreenListsSearchesTellsOfAHiddenFriendAndInvitesBySms() {
        JsonObject anna = friend("安娜", GZ_LAT, GZ_LNG, "广州市");
        // lbs_state "1" hides this friend, so tapping the friend's row shows the hidden dialog.
        TestSupport.call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(anna) + "\",\"lbs_state\":\"1\"}");
        TestSupport.call("uploadContacts", "{\"u_id\":\"" + TestSupport.uid(me) + "\",\"contacts\":[{\"phonenum\":\"15811113333\",\"name\":\"陈晨\"}]}");
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class,
                new Intent(ctx, FriendsActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView_friends);
        TestSupport.waitFor("list", () -> rows(list) == 3);
        assertEquals("安娜", rowName(list, 0).toString());
        assertEquals("陈晨", rowName(list, 2).toString());
        click(list, 0);
        assertTrue(dialogShows("您的好友已隐姓埋名。"));

        ((EditText) screen.findViewById(R.id.et_search_friend_name)).setText("陈");
        // Searching one character leaves two rows, with the contact second and its first character
        // highlighted.
        TestSupport.waitFor("search", () -> rows(list) == 2 && "陈晨".equals(rowName(list, 1).toString()));
        assertHighlighted(rowName(list, 1), "陈晨", 0, 1);
        click(list, 1);
        // The dialog is kept before the text check, because its right button must then start an
        // SMS intent to the contact's number.
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(dialogShows("该好友还未注册账号，\n 是否邀请?"));
        invite.findViewById(R.id.tvBtn_right).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:15811113333", sms.getData().toString());
    }

    @Test
    public void aFailedFirstFriendsListStopsTheSpinner() {
        // met.server points at port 1 on the loopback address, so the first request fails. The
        // finally block calls TestSupport.server() again whether or not an assertion fails.
        System.setProperty("met.server", "http://127.0.0.1:1");
        try {
            FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
            TestSupport.waitFor("failure", () -> ShadowToast.showedToast("网络错误"));
            // After a failure the spinner must be GONE and the list VISIBLE, not left loading.
            assertEquals(View.GONE, screen.findViewById(R.id.explore_progressBar).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.listView_friends).getVisibility());
        } finally {
            TestSupport.server();
        }
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity startApp() {
        // Starts MainActivity through MapJobsTest.startAt for the logged-in user.
        return MapJobsTest.startAt(me);
    }

    private View openCityPicker(MainActivity main) {
        // After the click the looper is idled so the popup is shown. The method then asserts that
        // it is showing and returns its content view.
        main.findViewById(R.id.img_city_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop.getContentView();
    }

    /** A friend of mine with GPS on, at a position in a city. */
    private JsonObject friend(String name, double lat, double lng, String city) {
        // The phone number is stored in the object, because the visibility test removes the
        // contact by that number.
        String phone = TestSupport.newPhone();
        JsonObject f = TestSupport.register(phone, name);
        f.addProperty("phonenum", phone);
        TestSupport.befriend(me, f, name);
        // lbs_state "0" makes the friend visible on the map, unlike the "1" some tests set
        // afterwards.
        TestSupport.call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(f) + "\",\"lbs_state\":\"0\"}");
        TestSupport.placeOnBackend(f, lat, lng, city);
        return f;
    }

    /**
     * Sets a single address at the given point as the shadow geocoder's answer for the next lookup
     * the app makes.
     */
    private static void geocoderFinds(double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setLatitude(lat);
        a.setLongitude(lng);
        shadowOf(AndroidGeocoder.get(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(a));
    }

    private List<String> recentCities() {
        return StringUtils.getRecentCities(ctx);
    }

    /**
     * Binds a fresh cell with no convertView on each call, so it reflects the adapter's current
     * data. The cell itself must be a TextView.
     */
    private static CharSequence cellText(AdapterView<?> parent, int position) {
        View cell = parent.getAdapter().getView(position, null, (ViewGroup) parent);
        return ((TextView) cell).getText().toString();
    }

    /**
     * Binds a row and passes it with its item id to performItemClick, as a tap would. It then
     * idles the looper so work posted by the listener runs.
     */
    private static void click(AdapterView<?> parent, int position) {
        View row = parent.getAdapter().getView(position, null, (ViewGroup) parent);
        parent.performItemClick(row, position, parent.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the marker's icon, as the map sees it. */
    private static void tap(MainActivity main, Marker marker) {
        // The down and up events share one point, 10 px above the marker's projected position, and
        // are 50 ms apart. They go through the MapView's own touch handling.
        MapView view = (MapView) main.findViewById(R.id.bmapView);
        Point p = map(main).getProjection().toScreenLocation(marker.getPosition());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaiduMap map(MainActivity main) {
        return ((MapView) main.findViewById(R.id.bmapView)).getMap();
    }

    /**
     * Calls BaiduMap's private currentStatus by reflection. It throws if that method does not
     * exist.
     */
    private static MapStatus status(MainActivity main) throws Exception {
        Method m = BaiduMap.class.getDeclaredMethod("currentStatus");
        m.setAccessible(true);
        return (MapStatus) m.invoke(map(main));
    }

    /**
     * Reads BaiduMap's private marker list by reflection and keeps only the markers flagged as
     * friends. A reflection failure becomes an AssertionError, so the method can be called inside
     * waitFor lambdas.
     */
    private static List<Marker> friendMarkers(MainActivity main) {
        try {
            Method m = BaiduMap.class.getDeclaredMethod("markers");
            m.setAccessible(true);
            List<Marker> found = new ArrayList<Marker>();
            for (Object o : (List<?>) m.invoke(map(main))) {
                Marker marker = (Marker) o;
                if (marker.getExtraInfo() != null && "true".equals(marker.getExtraInfo().getString("friend"))) {
                    found.add(marker);
                }
            }
            return found;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles first, so that a popup posted by the last click is shown before it is fetched.
     */
    private static PopupWindow latestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static EditText et(PopupWindow pop) {
        return (EditText) pop.getContentView().findViewById(R.id.et_search_friend_name);
    }

    /** The list's rows without its load-more footer. */
    private static int rows(ListView list) {
        // A list with no adapter yet counts as 0 rows, so polling before the first answer does not
        // throw.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Binds a fresh row each time, which shows the adapter's current state rather than a stale
     * view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the CharSequence itself, so assertHighlighted can still read its spans.
     */
    private static CharSequence rowName(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_friend_name)).getText();
    }

    /**
     * Looks only at the latest dialog, and only at a TextView whose text equals the given string
     * exactly.
     */
    private static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && hasText(d.getWindow().getDecorView(), text);
    }

    /**
     * Searches the view tree depth first and stops at the first TextView with that exact text.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether friend may see me, as my friend list on the backend says. */
    private String flagFor(JsonObject friend) {
        // Scans my friend list on the server for the row whose friend_id is the friend's uid. It
        // skips rows without a friend_id and returns null when the friend is not listed.
        for (JsonElement e : TestSupport.call("friendStateQuery", "{\"u_id\":\"" + TestSupport.uid(me) + "\"}").getAsJsonArray("content")) {
            JsonObject row = e.getAsJsonObject();
            if (row.has("friend_id") && TestSupport.uid(friend).equals(row.get("friend_id").getAsString())) {
                return row.get("status").getAsString();
            }
        }
        return null;
    }

    /**
     * Looks the user up by uid in the server's private usersById map.
     */
    private static Object userOnServer(JsonObject user) throws Exception {
        return ((Map<?, ?>) field(TestSupport.server(), "usersById")).get(TestSupport.uid(user));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field inherited from a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Requires exactly one ForegroundColorSpan covering start up to end, exclusive. For example,
     * "bj" on "北京市" expects 0 to 2.
     */
    private static void assertHighlighted(CharSequence text, String whole, int start, int end) {
        assertEquals(whole, text.toString());
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, ((Spanned) text).getSpanStart(spans[0]));
        assertEquals(end, ((Spanned) text).getSpanEnd(spans[0]));
    }
}
