/*
 * Robolectric tests that drive MainActivity, started through MapJobsTest.startAt for a user logged
 * in by TestSupport, through its side-menu rename, avatar capture and crop, contact sync, push
 * broadcasts, map SDK broadcasts and the buttons that open other screens. Each check that depends
 * on the backend reads it back through TestSupport.call. Asynchronous results are polled with
 * TestSupport.waitFor. Two content providers feed fixed rows to the app: PhoneBook under the
 * contacts authority, and MediaScanner under the media authority.
 */
package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.event.AddNewContacts;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.service.ServiceSynchContacts;
import com.calderio.met.utils.HeadImageUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.view.DragLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The map screen's menu, avatar, contact sync, push and the buttons that open other screens. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuJobsTest {

    /**
     * Reassigned in setUp before every test, so no test sees another's user or activity.
     */
    private Context ctx;
    private JsonObject me;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh application, server session, logged-in user and running
        // MainActivity, in that order.
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.server();
        me = TestSupport.loggedIn("小明");
        main = MapJobsTest.startAt(me);
    }

    @Test
    public void theSideMenuOpensAndRenamesOrRefusesAnEmptyName() {
        main.findViewById(R.id.img_circle_header).performClick();
        // Advancing the main looper one second runs the work the click posted before the layout
        // status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DragLayout.Status.Open, ((DragLayout) main.findViewById(R.id.draglayout_menu)).getStatus());
        assertEquals(View.GONE, main.findViewById(R.id.circle_img_header_layout).getVisibility());

        // The edit button fills et_name with the current nickname; a tap on the menu layout then
        // commits whatever the box holds.
        main.findViewById(R.id.img_edit_btn).performClick();
        EditText name = (EditText) main.findViewById(R.id.et_name);
        assertEquals("小明", name.getText().toString());
        // An empty name is refused with a toast, and the box is put back to the old name rather
        // than left empty.
        name.setText("");
        main.findViewById(R.id.slide_menu_layout).performClick();
        assertTrue(ShadowToast.showedToast("名字不能为空"));
        assertEquals("小明", name.getText().toString());

        name.setText("大明");
        main.findViewById(R.id.slide_menu_layout).performClick();
        assertEquals("大明", MapJobsTest.text(main, R.id.tv_name));
        // The preference is written asynchronously, so the test polls for it before reading the
        // backend record through self().
        TestSupport.waitFor("saved", () -> "大明".equals(SharedPreferencedUtils.getString(ctx, "nickName")));
        assertEquals("大明", self().get("nickname").getAsString());
    }

    @Test
    public void aNewAvatarFromCameraOrGalleryIsCroppedShownSavedAndUploaded() throws Exception {
        // Android hands a file:// camera output to the media scanner, which Robolectric lacks.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // The avatar dialog offers two rows: tv_title leads to the camera and tv_down to the
        // gallery.
        main.findViewById(R.id.circle_img_avator).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_title).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // A real JPEG is written to HeadImageUtils.cameraFile because the camera result below
        // carries no data Intent, so the app can only find the photo in that file.
        FileOutputStream out = new FileOutputStream(HeadImageUtils.cameraFile);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The camera result is followed at once by a crop request on the same file URI.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(HeadImageUtils.cameraFile), crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The crop answer hands back the bitmap in the "data" extra; assertSame proves that this
        // very object, not a copy, is set on the header image.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertSame(cropped, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_circle_header)).getDrawable()).getBitmap());
        // The cropped picture is cached as ICON_<uid>.jpg in the cache directory, and its path is
        // kept under userAvatorPath.
        File cached = new File(ctx.getCacheDir(), "ICON_" + TestSupport.uid(me) + ".jpg");
        assertTrue(cached.exists());
        assertTrue(new File(SharedPreferencedUtils.getString(ctx, "userAvatorPath")).exists());
        // The upload runs off the main thread, so the test waits until the backend record's avator
        // field is present and not JSON null.
        TestSupport.waitFor("uploaded", () -> self().get("avator") != null && !self().get("avator").isJsonNull());

        main.findViewById(R.id.circle_img_avator).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_down).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A picked gallery URI is passed unchanged as the data of the next crop request, with no
        // camera file involved.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(main).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void contactSyncUploadsThePhoneBookAndAnnouncesNewFriends() throws Exception {
        String friendPhone = TestSupport.newPhone();
        JsonObject friend = TestSupport.register(friendPhone, "老王");
        PhoneBook.rows.clear();
        // The first contact carries the friend's number with a +86 prefix and a space after three
        // digits, for example 13800001111 becomes "+86 138 00001111"; the friend row below still
        // holds the bare number, so the upload must match it despite that formatting.
        PhoneBook.rows.add(new String[]{"老王", "lao wang", "1", "+86 " + friendPhone.substring(0, 3) + " "
                + friendPhone.substring(3), "vnd.android.cursor.item/phone_v2"});
        // A second contact with no account gives the sync a number that matches nobody.
        PhoneBook.rows.add(new String[]{"张三", "zhang san", "2", "13912345678", "vnd.android.cursor.item/phone_v2"});
        // The rows must be in place before the provider is created, because query returns whatever
        // the static list holds at that moment.
        Robolectric.buildContentProvider(PhoneBook.class).create("com.android.contacts");
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        try {
            // MainActivity has already asked to start the sync service; Robolectric only records
            // that request, so the test takes the Intent and runs the service itself.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ServiceSynchContacts.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(ServiceSynchContacts.class, started).create().startCommand(0, 1);
            // The service posts an AddNewContacts event once a phone-book number matches a user,
            // and the subscriber counts those events.
            TestSupport.waitFor("new friend announced", () -> heard.count > 0);
        } finally {
            // Unregistering in finally keeps the subscriber off the shared default bus even when
            // the wait fails.
            EventBus.getDefault().unregister(heard);
        }
        JsonObject row = TestSupport.call("friendStateQuery", "{\"u_id\":\"" + TestSupport.uid(me) + "\"}")
                .getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals(friendPhone, row.get("phonenum").getAsString());
        assertEquals(TestSupport.uid(friend), row.get("friend_id").getAsString());
    }

    @Test
    public void pushMessagesShowTheNotificationAndDotsAndTheClientIdIsSent() throws Exception {
        // Action 10001 with payload "1" raises one notification and the two red dots, but leaves
        // the dynamic dot hidden.
        push(new Intent().putExtra("action", 10001).putExtra("payload", "1".getBytes("UTF-8")));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_red_remind_met_shit).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_red_dot).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dynamic_dot).getVisibility());

        // Payload "2" only shows the dynamic dot; the notification count stays at 1.
        push(new Intent().putExtra("action", 10001).putExtra("payload", "2".getBytes("UTF-8")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dynamic_dot).getVisibility());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Action 10002 carries the push client id, which is stored under GTid and then sent to the
        // backend as pushtoken.
        push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-42"));
        assertEquals("cid-42", SharedPreferencedUtils.getString(ctx, "GTid"));
        TestSupport.waitFor("pushtoken", () -> "cid-42".equals(backendUserField("pushtoken")));
    }

    @Test
    public void theMapSdkReceiverAnswersItsThreeActions() {
        // "network error" must show the network toast.
        ctx.sendBroadcast(new Intent("network error"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("网络异常,请检查网络"));
        // Resetting the toasts lets the two assertFalse checks see only what the other two actions
        // showed.
        ShadowToast.reset();
        ctx.sendBroadcast(new Intent("permission check error"));
        ctx.sendBroadcast(new Intent("error_code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("网络异常,请检查网络"));
        assertFalse(ShadowToast.showedToast("百度地图网络连接成功!"));
    }

    @Test
    public void theButtonsOpenTheSquareMyHistoryANewPostAndEncounters() {
        // The dot is made visible first so the test can check that opening the square hides it.
        main.findViewById(R.id.dynamic_dot).setVisibility(View.VISIBLE);
        main.findViewById(R.id.tv_right_title).performClick();
        Intent square = shadowOf(main).getNextStartedActivity();
        assertEquals(DynamicsActivity.class.getName(), square.getComponent().getClassName());
        // The FROM extra tells DynamicsActivity which list to load: all posts for the square, and
        // one person's posts for the history button.
        assertEquals("query_all_info", square.getStringExtra("FROM"));
        assertEquals(View.GONE, main.findViewById(R.id.dynamic_dot).getVisibility());

        main.findViewById(R.id.img_person_location).performClick();
        main.findViewById(R.id.img_myselt_history_info).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(DynamicsActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("query_friend_or_myself", mine.getStringExtra("FROM"));
        assertEquals("DEL_INFO_FLAG", mine.getStringExtra("CALL_PHONE_OR_DEL_FLAG"));

        main.findViewById(R.id.img_post_info).performClick();
        // The post button and the met_shit row each start their screen with no extras checked
        // here.
        assertEquals(NewDynamicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rl_met_shit).performClick();
        assertEquals(MetShitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private JsonObject self() {
        // modifySelfInfo is sent with only u_id, and the record it answers with is read as the
        // current state of the user.
        return TestSupport.call("modifySelfInfo", "{\"u_id\":\"" + TestSupport.uid(me) + "\"}");
    }

    /** A broadcast of the push SDK to the app's receiver, as the manifest declares it. */
    private void push(Intent intent) {
        // Setting the manifest action and an explicit package delivers the broadcast to the app's
        // receiver; idling the main looper runs its onReceive before the caller asserts.
        intent.setAction("com.igexin.sdk.action.met_push_appid").setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A field of my user record in the backend stand-in (pushtoken is in no answer). */
    private Object backendUserField(String name) throws Exception {
        // MapJobsTest.field reads usersById, which is keyed by uid, and then the named field of
        // that user object.
        Object users = MapJobsTest.field(TestSupport.server(), "usersById");
        return MapJobsTest.field(((Map<?, ?>) users).get(TestSupport.uid(me)), name);
    }

    /**
     * EventBus subscriber whose onEvent is called for every AddNewContacts posted while it is
     * registered.
     */
    public static class Heard {
        /**
         * volatile, because the service may post from another thread while waitFor reads the
         * count.
         */
        volatile int count;

        public void onEvent(AddNewContacts event) {
            count++;
        }
    }

    public static class MediaScanner extends PhoneBook {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    /** The phone's contacts, answering the phone-number query ContactsUtils makes (its columns). */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static and shared by every instance; a test must clear and fill it before the provider
         * is queried.
         */
        static final List<String[]> rows = new ArrayList<String[]>();
        /**
         * Each row array gives name, sort key, contact id, number and MIME type in this order.
         */
        private static final String[] COLUMNS = {"display_name", "sort_key", "contact_id", "data1", "mimetype"};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The remaining provider methods do nothing: no type, no insert, and zero rows deleted or
         * updated.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
