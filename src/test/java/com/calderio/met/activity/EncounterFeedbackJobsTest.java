/*
 * Drives the encounter list screen, its share popup, the feedback screen and the terms page
 * through Robolectric against a backend that TestSupport prepares, and checks what a user would
 * see: rows, toasts, started intents, notifications and loaded URLs. Each test logs a user in or
 * starts from the login screen, seeds friends and positions on the backend, builds the activity
 * under test and polls with TestSupport.waitFor, since answers arrive off the main thread. The
 * private helpers at the end find the list, build a row view through its adapter, read a row's
 * text and search view trees and windows for one view.
 */
package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.view.LoadFooterListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Encounters (list, paging, call, push), sharing an encounter, feedback and the terms page. */
@RunWith(RobolectricTestRunner.class)
public class EncounterFeedbackJobsTest {

    /**
     * Fixed prefix that every shared text must start with; the share test also requires the share
     * page link somewhere in the same text.
     */
    private static final String SHARE_TEXT = "缘分！竟然跟TA在这里偶遇了。想要知道更多，就来MET吧！";

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The tests below point met.server at a dead port and call this again before they expect
        // answers, so it is run before each test as well.
        TestSupport.server();
        // Clears toasts left by earlier tests, so getTextOfLatestToast and showedToast only see
        // this test's toasts.
        ShadowToast.reset();
    }

    @Test
    public void theMapButtonOpensEncountersNewestFirstWithMoreAtTheEndAndCalls() {
        JsonObject me = TestSupport.loggedIn("小明");
        JsonObject hong = friend(me, "阿红");
        JsonObject gang = friend(me, "阿刚");
        TestSupport.placeOnBackend(me, 39.9000, 116.4000, "北京市");
        TestSupport.placeOnBackend(hong, 39.9010, 116.4010, "北京市");
        // Each return to the Beijing point beside me yields one more encounter with gang, all
        // newer than hong's: 20 with gang plus 1 with hong is 21, so the first page of 20 is all
        // gang and hong's lands at row 20 of the second page.
        for (int i = 0; i < 20; i++) {
            TestSupport.placeOnBackend(gang, 31.2300, 121.4700, "上海市");
            TestSupport.placeOnBackend(gang, 39.9020, 116.4020, "北京市");
        }

        // The map screen only has to prove that its button starts the encounter screen; it is torn
        // down before that screen is built from the captured intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.rl_met_shit).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MetShitActivity.class.getName(), next.getComponent().getClassName());
        main.pause().stop().destroy();

        MetShitActivity screen = openEncounters(next);
        final LoadFooterListView list = (LoadFooterListView) list(screen);
        // The first answer fills one page of 20 rows, footer excluded, with the newest encounter
        // (gang's) first.
        assertEquals(20, rows(list));
        View first = row(screen, 0);
        assertEquals("阿刚", text(first, R.id.tv_name));
        assertEquals("你和阿刚在长安街附近偶遇了", text(first, R.id.tv_met_content));

        // The user scrolls to the list's end: the list asks for the rows after the 20 it holds.
        int total = list.getAdapter().getCount();
        // First visible 0 with visible and total both equal to the adapter count, footer included,
        // is the at-the-end state; the idle state change follows it as it would after a real
        // fling.
        list.onScroll(list, 0, total, total);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 21 rows in all: the second page adds just the oldest encounter, the one with hong.
        TestSupport.waitFor("second page", () -> rows(list) == 21);
        assertEquals("阿红", text(row(screen, 20), R.id.tv_name));

        // Row 0 is gang's, so the call must carry the number that friend() stored under phonenum.
        row(screen, 0).findViewById(R.id.img_call).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + gang.get("phonenum").getAsString(), call.getDataString());
    }

    @Test
    public void eachPlatformButtonSharesTheEncounterTextAndLink() {
        JsonObject me = TestSupport.loggedIn("小明");
        meet(me, friend(me, "阿红"));
        // An empty intent is enough, because openEncounters sets its class.
        MetShitActivity screen = openEncounters(new Intent());
        View row = row(screen, 0);
        String link = TestSupport.server().baseUrl() + "/app/share.jsp";
        int[] buttons = {R.id.tv_friend_view, R.id.tv_wechat_view, R.id.tv_qqaone_view, R.id.tv_qq_view, R.id.tv_weibo_view};
        for (int button : buttons) {
            // The share popup is reopened on every pass and latestWindowView searches newest
            // window first, so each button is taken from the popup opened in this pass.
            row.findViewById(R.id.img_share).performClick();
            View popupButton = latestWindowView(screen, button);
            assertNotNull("share button " + button, popupButton);
            popupButton.performClick();
            // All five buttons lead to the same system chooser; the message itself sits inside it
            // as EXTRA_INTENT.
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            String shared = send.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(shared, shared.startsWith(SHARE_TEXT));
            assertTrue(shared, shared.contains(link));
            assertEquals("MET让擦肩而过的遗憾不在!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void aPullAnsweredNotAtAllOrEmptyStopsTheSpinner() throws Exception {
        TestSupport.loggedIn("小明");
        // Port 1 on the loopback address, where the test expects no server to answer, so the
        // screen's first load already fails with the network toast.
        System.setProperty("met.server", "http://127.0.0.1:1");
        MetShitActivity screen = Robolectric.buildActivity(MetShitActivity.class).setup().get();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLy_lv_shit);
        // The listener is read from SwipeRefreshLayout's private mListener field so the test can
        // start a pull directly, without a swipe gesture.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
        try {
            TestSupport.waitFor("first failure", () -> ShadowToast.showedToast("请检查网络"));
            // Reset so the wait below only sees the toast from this pull, not the one from the
            // first load.
            ShadowToast.reset();
            // The spinner is turned on by hand as a swipe would; the failure path must turn it off
            // again.
            swipe.setRefreshing(true);
            pull.onRefresh();
            TestSupport.waitFor("failure", () -> ShadowToast.showedToast("请检查网络"));
            assertFalse(swipe.isRefreshing());
        } finally {
            TestSupport.server();
        }
        // This pull goes to the server again, which holds no encounters for this user: the spinner
        // must stop for an empty answer too.
        swipe.setRefreshing(true);
        pull.onRefresh();
        TestSupport.waitFor("empty answer", () -> !swipe.isRefreshing());
    }

    @Test
    public void aPushedEncounterNotifiesAndOpeningTheListClearsTheRedDots() {
        JsonObject me = TestSupport.loggedIn("小明");
        meet(me, friend(me, "阿红"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final View dot = main.get().findViewById(R.id.img_red_remind_met_shit);

        // The broadcast is addressed by its action and this package; action 10001 with payload
        // bytes is the message this test sends, and the red dot and notification 1 are its
        // expected results.
        Intent push = new Intent("com.igexin.sdk.action.met_push_appid").setPackage(ctx.getPackageName())
                .putExtra("action", 10001).putExtra("payload", "1".getBytes());
        ctx.sendBroadcast(push);
        // The dot belongs to the map screen, which stays alive so the test can watch it clear once
        // the list opens.
        TestSupport.waitFor("red dot", () -> dot.getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);

        // The notification's PendingIntent is unwrapped to the intent it would start, so the list
        // opens as a tap on the notification would open it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MetShitActivity.class.getName(), open.getComponent().getClassName());
        MetShitActivity screen = openEncounters(open);
        assertEquals("阿红", text(row(screen, 0), R.id.tv_name));
        // Opening the list must hide the dot and cancel notification 1.
        TestSupport.waitFor("dot cleared", () -> dot.getVisibility() == View.GONE);
        assertNull(shadowOf(nm).getNotification(1));
        main.pause().stop().destroy();
    }

    @Test
    public void feedbackCountsRefusesEmptyStoresAndThanks() {
        JsonObject me = TestSupport.loggedIn("小明");
        SuggestionActivity screen = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        EditText input = (EditText) screen.findViewById(R.id.et_suggestion);
        TextView counter = (TextView) screen.findViewById(R.id.tv_inputCount);
        // Counted first, because entries stored by earlier tests on the same server are in the
        // list too.
        int before = TestSupport.server().feedbacks().size();

        // Blank input: the submit is refused with a toast, yet the counter still counts the three
        // spaces as 3/140.
        input.setText("   ");
        screen.findViewById(R.id.rl_submit).performClick();
        assertEquals("请输入内容在提交", ShadowToast.getTextOfLatestToast());
        assertEquals("3/140", counter.getText().toString());

        // newPhone makes the text unique, so the stored entry can be matched to this submit.
        String content = "地图上希望能显示好友的距离 " + TestSupport.newPhone();
        input.setText(content);
        // The counter shows the text's length over 140, updated as the text changes.
        assertEquals(content.length() + "/140", counter.getText().toString());
        screen.findViewById(R.id.rl_submit).performClick();
        TestSupport.waitFor("thanks", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("谢谢亲"));
        List<Map<String, String>> stored = TestSupport.server().feedbacks();
        assertEquals(before + 1, stored.size());
        // The newest entry is last; it must carry the text, the user's phone and uid.
        Map<String, String> last = stored.get(stored.size() - 1);
        assertEquals(content, last.get("content"));
        assertEquals(me.get("phonenum").getAsString(), last.get("phonenum"));
        assertEquals(TestSupport.uid(me), last.get("u_id"));

        // 150 copies of one character, yet the counter reads 140/140, not 150/140.
        input.setText(new String(new char[150]).replace('\0', '好'));
        assertEquals("140/140", counter.getText().toString());
    }

    @Test
    public void feedbackTheServerCannotTakeShowsFailure() throws Exception {
        TestSupport.loggedIn("小明");
        SuggestionActivity screen = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_suggestion)).setText("好用");
        // Binds a free port and closes it at once, so the submit goes to a port nothing listens on
        // and fails.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        System.setProperty("met.server", "http://127.0.0.1:" + port);
        try {
            screen.findViewById(R.id.rl_submit).performClick();
            TestSupport.waitFor("failure", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestSupport.server();
        }
    }

    @Test
    public void theTermsLinkLoadsContractFromTheServerWithTheLoadingToast() throws Exception {
        // No login is needed: the terms link is on the login screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_service_treaty).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        ServiceTreatyActivity terms = Robolectric.buildActivity(ServiceTreatyActivity.class, next).setup().get();
        WebView web = (WebView) terms.findViewById(R.id.wv_treaty);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(TestSupport.server().baseUrl() + "/CalderioMET/contract.jsp", url);
        // Found by walking the decor view for a visible TextView with exactly this text.
        assertNotNull(findText(terms.getWindow().getDecorView(), "加载中 ...."));

        // The page engine fetches the page and reports it finished: the toast turns to a check.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Only proves that the server serves the page; Robolectric's WebView fetches nothing, so
        // onPageFinished is called by hand next.
        assertEquals(200, page.getResponseCode());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertNotNull(findText(terms.getWindow().getDecorView(), "\u2713"));

        // A second screen for the error path: onReceivedError with null request and error must
        // still turn the toast into a cross.
        ServiceTreatyActivity failed = Robolectric.buildActivity(ServiceTreatyActivity.class).setup().get();
        WebView failedWeb = (WebView) failed.findViewById(R.id.wv_treaty);
        shadowOf(failedWeb).getWebViewClient().onReceivedError(failedWeb, null, null);
        assertNotNull(findText(failed.getWindow().getDecorView(), "\u2715"));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen must toast and load no URL at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceTreatyActivity offline = Robolectric.buildActivity(ServiceTreatyActivity.class).setup().get();
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) offline.findViewById(R.id.wv_treaty)).getLastLoadedUrl());
    }

    /** A registered friend of me, under the name me's address book gives him. */
    private static JsonObject friend(JsonObject me, String name) {
        String phone = TestSupport.newPhone();
        JsonObject friend = TestSupport.register(phone, name);
        // Stored on the returned object because the call tests read the expected number from
        // phonenum.
        friend.addProperty("phonenum", phone);
        TestSupport.befriend(me, friend, name);
        return friend;
    }

    /** Both upload positions 140 m apart: the backend records an encounter. */
    private static void meet(JsonObject me, JsonObject friend) {
        TestSupport.placeOnBackend(me, 39.9000, 116.4000, "北京市");
        TestSupport.placeOnBackend(friend, 39.9010, 116.4010, "北京市");
    }

    private static MetShitActivity openEncounters(Intent intent) {
        // Setting the class lets an empty intent, the map screen's intent or the notification's
        // intent all open the list; the passed intent itself is changed.
        intent.setClass(RuntimeEnvironment.getApplication(), MetShitActivity.class);
        final MetShitActivity screen = Robolectric.buildActivity(MetShitActivity.class, intent).setup().get();
        // Waits for the first answer to set the adapter; the row helpers below assume an adapter
        // exists.
        TestSupport.waitFor("encounter list", () -> list(screen).getAdapter() != null);
        return screen;
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView_met_shit);
    }

    private static int rows(ListView list) {
        // The adapter count includes the list's footer views, so they are subtracted to count data
        // rows only.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // Builds a fresh row with no recycled view, not the one on screen; clicks on it reach
        // whatever listeners getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View findText(View view, String text) {
        // Depth first, returning the first match; visibility is checked on the matching view only,
        // not on its parents.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no visible TextView in the tree has exactly that text.
        return null;
    }

    /** The view with that id in the newest window (the share popup) the screen's window manager holds. */
    private static View latestWindowView(Activity screen, int id) {
        WindowManager wm = (WindowManager) screen.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Walks from the most recently added window back, so the newest popup wins over older
        // windows holding the same id.
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
