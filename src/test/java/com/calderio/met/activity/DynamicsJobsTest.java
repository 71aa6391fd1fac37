/*
 * Robolectric tests for the post square and histories in DynamicsActivity, the NewDynamicActivity
 * composer, the SelectImageActivity gallery and the InputLocationActivity place picker. Posts are
 * created directly through the server's "postInfo" call. Screens are built through build or open,
 * which record their controllers for tearDown, and follow and back move between screens along the
 * intents the app starts. The MediaImages provider answers image queries with the PNG files
 * written under external storage, and the shadow geocoder supplies places. Results are checked on
 * the rows, on the server's stored posts, on LitePal's local cache through DataSupport and on the
 * bytes fetched back from posted URLs.
 */
package com.calderio.met.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.location.Address;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.baidu.mapapi.AndroidGeocoder;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.baidumap.SearchLocation;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.event.NotifyClickHeaderEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.ImageFloderModel;
import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.view.LoadFooterListView;
import com.calderio.met.view.photodraweeview.PhotoDraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

/** Issue 7: the square, the histories and a new post, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DynamicsJobsTest {

    /**
     * Every controller made by build, so tearDown can destroy each screen a test leaves open.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private Context ctx;
    private JsonObject me;
    private JsonObject friend;
    /**
     * Set 100 s in the past, so that posts at now plus up to 2000 ms still lie before the current
     * clock.
     */
    private long now;

    /**
     * External storage is mounted for the gallery and the camera. The friend's phone number is
     * stored for the call-intent checks, and the friend is added under a nickname that the friend
     * history shows.
     */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.server();
        SDKInitializer.initialize(ctx); // as MainActivity does at the app's start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = TestSupport.loggedIn("小明");
        String phone = TestSupport.newPhone();
        friend = TestSupport.register(phone, "小红");
        friend.addProperty("phonenum", phone);
        TestSupport.befriend(me, friend, "红红");
        now = System.currentTimeMillis() - 100000;
    }

    @After
    public void tearDown() {
        // Skips controllers already destroyed, for example by back(), so none is destroyed twice.
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }


    /**
     * A post saved only in LitePal shows right after create(). Once the screen runs, the server's
     * posts replace it, newest first, and a refresh puts the newer post on top.
     */
    @Test
    public void theSquareShowsCachedPostsFirstThenNewestFirstAndPullBringsNewer() {
        post(friend, "朋友的早安", now);
        post(me, "我的晚安", now + 1000);
        PostDynamicModel cached = new PostDynamicModel();
        cached.setContentDynamic("缓存里的");
        cached.setPostTime(String.valueOf(now - 5000));
        cached.setNickName("小明");
        cached.save();

        // Only create() runs here, so the cached row can be read before the remaining lifecycle
        // steps.
        ActivityController<DynamicsActivity> square = build(DynamicsActivity.class, squareIntent()).create();
        assertEquals(Arrays.asList("缓存里的"), texts(square.get()));
        square.start().resume().visible();
        waitForTexts(square.get(), "我的晚安", "朋友的早安");

        post(friend, "朋友的新消息", now + 2000);
        square.get().onRefresh(); // what the SwipeRefreshLayout calls on a pull
        waitForTexts(square.get(), "朋友的新消息", "我的晚安", "朋友的早安");
        // The square shows the author's registered name, not the nickname given at befriending,
        // and the own post carries the user's own name.
        assertEquals("小红", text(row(square.get(), 0), R.id.tv_name));
        assertEquals("小明", text(row(square.get(), 1), R.id.tv_name));
    }

    /**
     * Posts at now plus 0 to 22 load as a first page of 20, newest first, so "第22条" leads; the
     * next page brings all 23, with "第0条" last at index 22.
     */
    @Test
    public void theListEndLoadsMore() {
        for (int i = 0; i < 23; i++) {
            post(friend, "第" + i + "条", now + i);
        }
        ActivityController<DynamicsActivity> square = square();
        TestSupport.waitFor("first page", () -> texts(square.get()).size() == 20);
        assertEquals("第22条", texts(square.get()).get(0));

        LoadFooterListView list = (LoadFooterListView) square.get().findViewById(R.id.listView_dynamics);
        list.onScroll(list, list.getCount() - 1, 1, list.getCount()); // a fling that ends at the footer
        // Going idle after the footer came into view starts the next page's request.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor("next page", () -> texts(square.get()).size() == 23);
        assertEquals("第0条", texts(square.get()).get(22));
    }

    /**
     * A friend's row shows a call button and no delete button; the own row is the reverse.
     * Confirming the delete removes the post on the server and from the local cache.
     */
    @Test
    public void theUsersOwnRowDeletesThroughItsDialogAndAFriendsRowCalls() {
        post(friend, "朋友的", now);
        String mine = post(me, "我的", now + 1000);
        ActivityController<DynamicsActivity> square = square();
        waitForTexts(square.get(), "我的", "朋友的");
        // Waits until the own post has reached the local cache, so the check after deletion shows
        // that the cache entry was removed.
        TestSupport.waitFor("cache", () -> !DataSupport.where("is_id = ?", mine).find(PostDynamicModel.class).isEmpty());
        View friends = row(square.get(), 1);
        assertEquals(View.GONE, friends.findViewById(R.id.img_delete).getVisibility());
        friends.findViewById(R.id.img_callOut).performClick();
        Intent call = shadowOf(square.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the phone number stored on the friend's object in setUp.
        assertEquals("tel:" + phoneOf(friend), call.getDataString());

        View own = row(square.get(), 0);
        assertEquals(View.GONE, own.findViewById(R.id.img_callOut).getVisibility());
        own.findViewById(R.id.img_delete).performClick();
        // The dialog's right button confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn_right).performClick();
        waitForTexts(square.get(), "朋友的");
        assertEquals(0, storedPosts(me).size());
        assertTrue(DataSupport.where("is_id = ?", mine).find(PostDynamicModel.class).isEmpty());
    }


    /**
     * The subscriber is registered only around the click, so the count is 1 only if the event is
     * delivered while performClick runs.
     */
    @Test
    public void tappingAnAvatarPostsTheHeaderClick() {
        post(friend, "朋友的", now);
        ActivityController<DynamicsActivity> square = square();
        waitForTexts(square.get(), "朋友的");
        HeaderClicks heard = new HeaderClicks();
        EventBus.getDefault().register(heard);
        row(square.get(), 0).findViewById(R.id.img_avator_dynamic).performClick();
        EventBus.getDefault().unregister(heard);
        assertEquals(1, heard.count);
    }

    /**
     * Public and static, so the bus can reach it; onEvent counts each NotifyClickHeaderEvent
     * delivered to it.
     */
    public static class HeaderClicks {
        int count;

        public void onEvent(NotifyClickHeaderEvent event) {
            count++;
        }
    }

    /**
     * Without FRIEND_ID and with DEL_INFO_FLAG, the history lists only the user's own posts,
     * newest first, each with a delete button and no call button.
     */
    @Test
    public void theUsersOwnHistoryShowsOnlyHisPostsWithDelete() {
        post(friend, "朋友的", now);
        post(me, "我的一", now + 1);
        post(me, "我的二", now + 2);
        Intent intent = new Intent().putExtra("FROM", "query_friend_or_myself")
                .putExtra("CALL_PHONE_OR_DEL_FLAG", "DEL_INFO_FLAG");
        ActivityController<DynamicsActivity> history = open(DynamicsActivity.class, intent);
        waitForTexts(history.get(), "我的二", "我的一");
        View row = row(history.get(), 0);
        assertEquals("小明", text(row, R.id.tv_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_delete).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.img_callOut).getVisibility());
    }

    /**
     * With FRIEND_ID, the history lists only that friend's post under FRIEND_NICKNAME, with the
     * AVATOR_SAMLL picture and a call button.
     */
    @Test
    public void aFriendsHistoryShowsHisPostsUnderHisNameAndAvatarWithCall() {
        post(friend, "朋友的一", now);
        post(me, "我的", now + 1);
        String avatar = TestSupport.server().baseUrl() + "/CalderioMET/upload/f.png";
        Intent intent = new Intent().putExtra("FROM", "query_friend_or_myself")
                .putExtra("FRIEND_ID", TestSupport.uid(friend)).putExtra("FRIEND_PHONE_NUM", phoneOf(friend))
                .putExtra("CALL_PHONE_OR_DEL_FLAG", "CALL_PHONE_FLAG").putExtra("FRIEND_NICKNAME", "红红")
                .putExtra("AVATOR_SAMLL", avatar);
        ActivityController<DynamicsActivity> history = open(DynamicsActivity.class, intent);
        waitForTexts(history.get(), "朋友的一");
        View row = row(history.get(), 0);
        assertEquals("红红", text(row, R.id.tv_name));
        assertEquals(View.GONE, row.findViewById(R.id.img_delete).getVisibility());
        // The avatar is checked by searching the drawee controller's string form for the URL given
        // in AVATOR_SAMLL.
        String controller = String.valueOf(((SimpleDraweeView) row.findViewById(R.id.img_avator_dynamic)).getController());
        assertTrue(controller, controller.contains(avatar));
        row.findViewById(R.id.img_callOut).performClick();
        assertEquals("tel:" + phoneOf(friend), shadowOf(history.get()).getNextStartedActivity().getDataString());

        // a second visit shows his cached posts first, still under his name
        TestSupport.waitFor("cache", () -> DataSupport.where("fid = ?", TestSupport.uid(friend)).find(PostDynamicModel.class).size() == 1);
        // The first screen is destroyed and a new one only created, so the row read next can come
        // only from the cache filtered by the friend's id.
        history.pause().stop().destroy();
        ActivityController<DynamicsActivity> again = build(DynamicsActivity.class, intent).create();
        assertEquals(Arrays.asList("朋友的一"), texts(again.get()));
        assertEquals("红红", text(row(again.get(), 0), R.id.tv_name));
    }


    /**
     * Two pictures in DCIM/Camera and one in Pictures/Shots give folders of 2 and 1, 3 pictures in
     * all. The seeds 1, 2 and 3 make each file's bytes distinct.
     */
    @Test
    public void aPostWithTextAGalleryPictureAPlaceAndAStayTimeReachesTheSquare() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        write(new File(ext, "DCIM/Camera/a.png"), 1);
        write(new File(ext, "DCIM/Camera/b.png"), 2);
        File chosen = write(new File(ext, "Pictures/Shots/c.png"), 3);
        // The provider is registered under the "media" authority, the one MediaStore image queries
        // use.
        Robolectric.setupContentProvider(MediaImages.class, "media");
        nearbyPlaces();

        ActivityController<DynamicsActivity> square = square();
        square.get().findViewById(R.id.tvBtn_right).performClick();
        ActivityController<NewDynamicActivity> composer = follow(square, NewDynamicActivity.class);
        NewDynamicActivity post = composer.get();
        type(post, "今天天气好");

        // the gallery shows the folder with most pictures; one is chosen
        ActivityController<SelectImageActivity> gallery = openGallery(composer);
        // The gallery opens on the two-picture folder, while tv_total_count counts all three
        // pictures.
        TestSupport.waitFor("scan", () -> gridCount(gallery.get()) == 2);
        assertEquals("3张", text(gallery.get(), R.id.tv_total_count));
        pick(gallery.get(), "a.png");
        back(gallery, composer);
        // The delete icon shows once a picture is chosen.
        assertEquals(View.VISIBLE, post.findViewById(R.id.image_delete_icon).getVisibility());

        // it is viewed large, then replaced by one from the other folder
        post.findViewById(R.id.rl_select_photo).performClick();
        PopupWindow large = popup();
        assertTrue(large.isShowing());
        assertTrue(large.getContentView() instanceof PhotoDraweeView);
        large.dismiss();
        // Deleting the picture makes the next tap on the photo area open the chooser again, which
        // openGallery relies on.
        post.findViewById(R.id.image_delete_icon).performClick();
        ActivityController<SelectImageActivity> again = openGallery(composer);
        TestSupport.waitFor("scan", () -> gridCount(again.get()) == 2);
        again.get().findViewById(R.id.rl_bottom_bar).performClick();
        PopupWindow folders = popup();
        ListView dirs = (ListView) folders.getContentView().findViewById(R.id.id_list_dir);
        // The folder order is not assumed: the position is taken from whichever folder's path ends
        // with "Shots".
        int shots = ((ImageFloderModel) dirs.getAdapter().getItem(0)).getDir().endsWith("Shots") ? 0 : 1;
        dirs.performItemClick(dirs.getAdapter().getView(shots, null, dirs), shots, shots);
        // Picking a folder closes the list and shows that folder's single picture.
        assertFalse(folders.isShowing());
        assertEquals(1, gridCount(again.get()));
        pick(again.get(), "c.png");
        back(again, composer);

        // a nearby place, then a stay time
        post.findViewById(R.id.rl_location_desc).performClick();
        // The two places come from nearbyPlaces(). Position 1, the place named "广场" on the street
        // "天安门", is shown as "天安门广场".
        ActivityController<InputLocationActivity> places = follow(composer, InputLocationActivity.class);
        ListView lv = (ListView) places.get().findViewById(R.id.lv_locations);
        assertEquals(2, lv.getAdapter().getCount());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        back(places, composer);
        assertEquals("天安门广场", text(post, R.id.tv_location_desc));
        post.findViewById(R.id.rl_residence_time).performClick();
        View time = popup().getContentView();
        // Choosing the hour option and finishing sets the stay time text to "12小时".
        time.findViewById(R.id.btn_select_hour).performClick();
        time.findViewById(R.id.tv_finish_btn).performClick();
        assertEquals("12小时", text(post, R.id.tv_residence_time));

        post.findViewById(R.id.tvBtn_right).performClick();
        // The composer finishes once publishing succeeds, which is what the wait tests.
        TestSupport.waitFor("publish", post::isFinishing);
        back(composer, square);
        waitForTexts(square.get(), "今天天气好");
        JsonObject stored = storedPosts(me).get(0).getAsJsonObject();
        assertEquals("天安门广场", stored.get("location").getAsString());
        assertEquals("12小时", stored.get("staytime").getAsString());
        // The thumbnail served back must match the chosen c.png byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(chosen.toPath()), fetch(stored.get("thumbUrl").getAsString())));
    }

    /**
     * notes.txt is not listed, because MediaImages reports only .png files. With storage removed,
     * the folder bar opens no popup.
     */
    @Test
    public void theGalleryListsOnlyPicturesAndWithoutStorageItsFolderBarDoesNothing() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.png"), 1);
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/notes.txt"), 2);
        Robolectric.setupContentProvider(MediaImages.class, "media");
        SelectImageActivity gallery = open(SelectImageActivity.class, new Intent()).get();
        // gridCount is -1 until the scan sets an adapter.
        TestSupport.waitFor("scan", () -> gridCount(gallery) != -1);
        assertEquals(1, gridCount(gallery));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The storage state is changed before this screen opens, so this second gallery runs
        // without mounted storage.
        SelectImageActivity none = open(SelectImageActivity.class, new Intent()).get();
        none.findViewById(R.id.rl_bottom_bar).performClick();
        assertNull(popup());
    }

    @Test
    public void aCameraPictureIsPostedAndServedBack() throws Exception {
        // The camera path starts ACTION_IMAGE_CAPTURE with a file URI in EXTRA_OUTPUT. The test
        // writes that file itself and returns RESULT_OK with no data.
        ActivityController<DynamicsActivity> square = square();
        square.get().findViewById(R.id.tvBtn_right).performClick();
        ActivityController<NewDynamicActivity> composer = follow(square, NewDynamicActivity.class);
        NewDynamicActivity post = composer.get();
        post.findViewById(R.id.rl_select_photo).performClick();
        popup().getContentView().findViewById(R.id.tv_take_photo_btn).performClick();
        Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(shot, 7);
        // receiveResult delivers the result directly, since back() passes no results between
        // screens.
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, post.findViewById(R.id.image_delete_icon).getVisibility());

        post.findViewById(R.id.tvBtn_right).performClick();
        TestSupport.waitFor("publish", post::isFinishing);
        back(composer, square);
        TestSupport.waitFor("square", () -> texts(square.get()).size() == 1);
        JsonObject stored = storedPosts(me).get(0).getAsJsonObject();
        // The posted image, fetched from its URL, must equal the file written at the camera's
        // output path.
        assertTrue(Arrays.equals(Files.readAllBytes(shot.toPath()), fetch(stored.get("image").getAsString())));
    }

    /**
     * A search result sets the place text, "hide location" sets "不显示位置", and the stay-time picker
     * then refuses with a toast because no place is chosen.
     */
    @Test
    public void placesCanBeSearchedOrHiddenAndTheStayTimeNeedsAPlace() {
        // The user's own latitude and longitude are stored in preferences before the place picker
        // opens.
        SharedPreferencedUtils.setString(ctx, "selfLat", "39.9");
        SharedPreferencedUtils.setString(ctx, "selfLng", "116.4");
        ActivityController<NewDynamicActivity> composer = open(NewDynamicActivity.class, new Intent());
        NewDynamicActivity post = composer.get();
        post.findViewById(R.id.rl_location_desc).performClick();
        ActivityController<InputLocationActivity> places = follow(composer, InputLocationActivity.class);
        // The geocoder's answer is set before typing, because the text change starts the search.
        geocoderKnows(place("颐和园", "北京市", "海淀区", "新建宫门路19号"));
        ((EditText) places.get().findViewById(R.id.et_search_location)).setText("颐和园");
        ListView lv = (ListView) places.get().findViewById(R.id.lv_locations);
        TestSupport.waitFor("suggestions", () -> lv.getAdapter().getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("颐和园", text(row, R.id.tv_address));
        lv.performItemClick(row, 0, 0);
        back(places, composer);
        assertEquals("颐和园", text(post, R.id.tv_location_desc));

        post.findViewById(R.id.rl_location_desc).performClick();
        ActivityController<InputLocationActivity> hide = follow(composer, InputLocationActivity.class);
        hide.get().findViewById(R.id.tv_hide_location).performClick();
        back(hide, composer);
        assertEquals("不显示位置", text(post, R.id.tv_location_desc));
        post.findViewById(R.id.rl_residence_time).performClick();
        assertEquals("请先选中停留地址,再选择停留时间", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The geocoder's answer changes between the two keystrokes. Only the second search's place may
     * remain, so the final count is 1.
     */
    @Test
    public void aSecondSearchTypedBeforeTheFirstAnswersShowsOnlyItsOwnPlaces() {
        SharedPreferencedUtils.setString(ctx, "selfLat", "39.9");
        SharedPreferencedUtils.setString(ctx, "selfLng", "116.4");
        InputLocationActivity places = open(InputLocationActivity.class, new Intent()).get();
        EditText box = (EditText) places.findViewById(R.id.et_search_location);
        geocoderKnows(place("颐和园", "北京市", "海淀区", "新建宫门路19号"));
        box.setText("颐");
        geocoderKnows(place("颐和园东门", "北京市", "海淀区", "颐和园路"));
        box.setText("颐和园东");
        ListView lv = (ListView) places.findViewById(R.id.lv_locations);
        TestSupport.waitFor("suggestions", () -> lv.getAdapter().getCount() > 0
                && "颐和园东门".equals(text(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), R.id.tv_address)));
        assertEquals(1, lv.getAdapter().getCount());
    }

    /**
     * An empty post is refused with a toast and never reaches the server. A failed upload disables
     * the text box while sending, then enables it again and keeps the text, the button and the
     * open screen.
     */
    @Test
    public void anEmptyPostIsRefusedAndAnUploadErrorGivesTheInputsBack() {
        ActivityController<NewDynamicActivity> composer = open(NewDynamicActivity.class, new Intent());
        NewDynamicActivity post = composer.get();
        post.findViewById(R.id.tvBtn_right).performClick();
        assertEquals("发布内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedPosts(me).size());

        type(post, "发不出去");
        // With the server unreachable on port 1, the upload fails; the finally block obtains the
        // server again whatever the outcome.
        System.setProperty("met.server", "http://127.0.0.1:1");
        try {
            post.findViewById(R.id.tvBtn_right).performClick();
            assertFalse(post.findViewById(R.id.edit_dynamic_content).isEnabled());
            TestSupport.waitFor("upload error", () -> post.findViewById(R.id.edit_dynamic_content).isEnabled());
        } finally {
            TestSupport.server();
        }
        assertFalse(post.isFinishing());
        assertEquals("网络异常,请检测网络", ShadowToast.getTextOfLatestToast());
        assertEquals("发不出去", text(post, R.id.edit_dynamic_content));
        assertTrue(post.findViewById(R.id.tvBtn_right).isEnabled());
    }


    /** The MediaStore images query, answered with the picture files under external storage. */
    public static class MediaImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection, selection and order, and always returns one DATA column
            // of absolute paths.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            collect(Environment.getExternalStorageDirectory(), cursor);
            return cursor;
        }

        private static void collect(File dir, MatrixCursor into) {
            File[] children = dir.listFiles();
            // Sorting by path keeps the row order the same from run to run, so a.png comes before
            // b.png.
            Arrays.sort(children);
            for (File f : children) {
                if (f.isDirectory()) {
                    collect(f, into);
                } else if (f.getName().endsWith(".png")) {
                    into.addRow(new Object[] {f.getAbsolutePath()});
                }
            }
        }
    }

    private ActivityController<SelectImageActivity> openGallery(ActivityController<NewDynamicActivity> composer) {
        // With no picture chosen, the photo area opens a popup whose select button starts the
        // gallery that follow() then opens.
        composer.get().findViewById(R.id.rl_select_photo).performClick();
        popup().getContentView()
                .findViewById(R.id.tv_select_photo_btn).performClick();
        return follow(composer, SelectImageActivity.class);
    }

    /**
     * Returns -1 while the grid has no adapter, so waitFor can tell "not scanned yet" from "no
     * pictures".
     */
    private static int gridCount(SelectImageActivity gallery) {
        ListAdapter adapter = ((AdapterView<ListAdapter>) gallery.findViewById(R.id.gridView_image)).getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    /**
     * Grid items are compared with the file name by equals, and the match's id_item_image is
     * clicked in a freshly bound view. Throws if no item has that name.
     */
    private static void pick(SelectImageActivity gallery, String name) {
        AdapterView<ListAdapter> grid = (AdapterView<ListAdapter>) gallery.findViewById(R.id.gridView_image);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(grid.getAdapter().getItem(i))) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.id_item_image).performClick();
                return;
            }
        }
        throw new AssertionError("no " + name + " in the grid");
    }

    /** What a location fix leaves behind: city, district and the nearby places. */
    private void nearbyPlaces() {
        SharedPreferencedUtils.setString(ctx, "city", "北京市");
        SharedPreferencedUtils.setString(ctx, "district", "东城区");
        geocoderKnows(place("王府井书店", "北京市", "东城区", "王府井大街218号"),
                place("广场", "北京市", "东城区", "天安门"));
        // Clearing modelList first means the wait counts only the two places from this lookup.
        BaseApplication.modelList.clear();
        SearchLocation.getSearchLocationInstance().getListAdressByLatlng(new LatLng(39.9, 116.4));
        TestSupport.waitFor("nearby places", () -> BaseApplication.modelList.size() == 2);
    }

    /**
     * The address line joins city, district and street; for example, "北京市" plus "东城区" plus "天安门"
     * gives "北京市东城区天安门".
     */
    private static Address place(String name, String city, String district, String street) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setLocality(city);
        a.setSubLocality(district);
        a.setAddressLine(0, city + district + street);
        return a;
    }

    private void geocoderKnows(Address... found) {
        // Sets the list of addresses the shadow geocoder answers with next.
        shadowOf(AndroidGeocoder.get(ctx)).setFromLocation(Arrays.asList(found));
    }

    /**
     * Creates the parent folders and writes 64 bytes all equal to seed, so files written with
     * different seeds have different contents.
     */
    private static File write(File f, int seed) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[64];
        Arrays.fill(b, (byte) seed);
        Files.write(f.toPath(), b);
        return f;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String phoneOf(JsonObject user) {
        return user.get("phonenum").getAsString();
    }

    /**
     * The JSON is built by concatenation, so text must not contain a quote or a backslash. Returns
     * the new post's is_id from the answer.
     */
    private static String post(JsonObject author, String text, long time) {
        JsonObject answer = TestSupport.call("postInfo", "{\"u_id\":\"" + TestSupport.uid(author) + "\",\"content\":\""
                + text + "\",\"posttime\":\"" + time + "\"}");
        return answer.getAsJsonObject("content").get("is_id").getAsString();
    }

    /**
     * Asks the server for the author's posts with "number" set to "0" and returns its content
     * array.
     */
    private static JsonArray storedPosts(JsonObject author) {
        return TestSupport.call("postqueryPersonalInfo", "{\"u_id\":\"" + TestSupport.uid(author) + "\",\"number\":\"0\"}")
                .getAsJsonArray("content");
    }

    private static Intent squareIntent() {
        return new Intent().putExtra("FROM", "query_all_info");
    }

    /** The square once its first answer shows: the rows, or the toast that there are none yet. */
    private ActivityController<DynamicsActivity> square() {
        // The wait ends on either outcome, so tests that start with no posts do not hang.
        ActivityController<DynamicsActivity> square = open(DynamicsActivity.class, squareIntent());
        TestSupport.waitFor("the square's answer", () -> !texts(square.get()).isEmpty()
                || ShadowToast.showedToast("暂无最新数据"));
        return square;
    }
    private <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        // Setting the class makes the intent target the screen. The controller is recorded before
        // any lifecycle step runs.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        opened.add(c);
        return c;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and visible.
        return build(screen, intent).setup();
    }

    /**
     * Asserts that the last started intent targets the given screen, pauses the current screen and
     * opens the new one with that same intent, so its extras carry over.
     */
    private <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> screen) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        from.pause();
        return open(screen, next);
    }

    /**
     * The finished screen must already be finishing. No result is delivered to the screen below;
     * it is only resumed.
     */
    private static void back(ActivityController<?> finished, ActivityController<?> below) {
        assertTrue(finished.get().isFinishing());
        finished.pause().stop().destroy();
        below.resume();
    }

    private static void type(NewDynamicActivity post, String text) {
        ((EditText) post.findViewById(R.id.edit_dynamic_content)).setText(text);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(DynamicsActivity screen, int i) {
        ListView list = (ListView) screen.findViewById(R.id.listView_dynamics);
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> texts(DynamicsActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listView_dynamics);
        List<String> texts = new ArrayList<String>();
        // A list without an adapter, or with the swipe layout not VISIBLE, counts as having no
        // rows.
        if (list.getAdapter() == null || screen.findViewById(R.id.swipeRefreshLy_lv).getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Footer views are left out, so only post rows are read.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            texts.add(text(row(screen, i), R.id.tv_content_dynamic));
        }
        return texts;
    }

    private static void waitForTexts(DynamicsActivity screen, String... expected) {
        // The rows must equal the expected texts exactly, in order and with nothing extra.
        TestSupport.waitFor("rows " + Arrays.toString(expected), () -> texts(screen).equals(Arrays.asList(expected)));
    }
}
