/*
 * Robolectric tests of DynamicPersonalInfoActivity opened with a FRIEND_ID extra, covering the
 * feed, praises, comments, replies, deletes, the picture viewer and links to other screens. Posts
 * are created by a hand-built multipart upload to the test server's postInfo endpoint. Praises,
 * comments and replies go through sendMsg, and postqueryPersonalInfo reads back what the backend
 * holds. open() starts a page and waits until its load notice is hidden; row() forces a layout so
 * list rows exist before they are inspected. Every controller opened is recorded and torn down
 * after the test.
 */
package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.adapter.DynamicsListPersonalAdapter;
import com.calderio.met.fragment.ScaleImageFragment;
import com.calderio.met.model.CommentPraise;
import com.calderio.met.view.LoadFooterListView;
import com.calderio.met.view.photodraweeview.PhotoDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue #8: a person's page (DynamicPersonalInfoActivity started with FRIEND_ID) and its jobs. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPageJobsTest {

    /**
     * Static, and incremented before every post, so posttimes keep growing across all tests and a
     * later post always sorts first.
     */
    private static long clock = System.currentTimeMillis();
    private JsonObject me;
    private JsonObject friend;
    /**
     * Filled by open() and by the failure test, and emptied of life in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        TestSupport.server();
        me = TestSupport.loggedIn("小明");
        friend = TestSupport.register(TestSupport.newPhone(), "小红");
    }

    @Test
    public void showsThePostsWithPicturesPraisesCommentsAndRepliesAndRefreshesAndLoadsMore() {
        // 21 plain posts and 2 more make 23; the first page shows 20, so 3 are left for the
        // load-more step.
        for (int i = 0; i < 21; i++) {
            post(me, "旧" + i, 0);
        }
        String grid = post(me, "三张图", 3);
        post(me, "一张图", 1);
        // sendMsg with duid is a praise, with puid and content a comment, and with puid, huid and
        // hcontent a reply.
        send("{\"is_id\":\"" + grid + "\",\"duid\":\"" + uid(friend) + "\"}");
        send("{\"is_id\":\"" + grid + "\",\"puid\":\"" + uid(friend) + "\",\"content\":\"好看\"}");
        send("{\"is_id\":\"" + grid + "\",\"puid\":\"" + uid(friend) + "\",\"huid\":\"" + uid(me) + "\",\"hcontent\":\"谢谢\"}");
        DynamicPersonalInfoActivity page = open(uid(me));
        final ListView list = page.findViewById(R.id.listView_dynamics);
        assertEquals(20, posts(list));

        // Row 0 is the newest post; its single picture goes to img_content_dynamic, not the grid,
        // and with no comments the comment block stays hidden.
        View single = row(list, 0);
        assertEquals("一张图", text(single, R.id.tv_content_dynamic));
        assertEquals(View.VISIBLE, single.findViewById(R.id.img_content_dynamic).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.gridView_dynamics_image).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.rl_comment_ly).getVisibility());
        View three = row(list, 1);
        assertEquals(3, ((GridView) three.findViewById(R.id.gridView_dynamics_image)).getAdapter().getCount());
        assertEquals(1, ((GridView) three.findViewById(R.id.gridView_avator)).getAdapter().getCount());
        // A comment reads "name: text", and a reply puts the replier's name, the reply marker,
        // then the name being answered.
        assertEquals(listOf("小红: 好看", "小明回复小红: 谢谢"), comments(three));

        // Scrolling to the last item fetches the next page: 20 + 3 = 23, with the oldest post, 旧0,
        // at position 22.
        scrollToEnd((LoadFooterListView) list);
        TestSupport.waitFor("the next page", () -> posts(list) == 23);
        assertEquals("旧0", text(row(list, 22), R.id.tv_content_dynamic));

        post(me, "新的", 0);
        // A refresh reloads from the first page, so the new post appears at row 0 and the total
        // becomes 24.
        page.onRefresh();
        TestSupport.waitFor("the refresh", () -> posts(list) == 24);
        assertEquals("新的", text(row(list, 0), R.id.tv_content_dynamic));
    }

    @Test
    public void aPraiseIsSentOnceAndTakenBack() {
        post(friend, "晚霞", 0);
        DynamicPersonalInfoActivity page = open(uid(friend));
        ListView list = page.findViewById(R.id.listView_dynamics);
        final View praise = row(list, 0).findViewById(R.id.img_praise_btn);
        // Two quick taps must still leave exactly one praise on the backend.
        praise.performClick();
        praise.performClick();
        TestSupport.waitFor("the praise", () -> "PRAISE_IMAGE_BTN_RED_TAG".equals(praise.getTag()));
        JsonArray remarks = remarks(friend, 0);
        assertEquals(1, remarks.size());
        assertEquals(uid(me), remarks.get(0).getAsJsonObject().get("duid").getAsString());
        // The row is fetched again because the adapter rebinds it after the praise, and the avatar
        // grid now holds one praiser.
        View bound = row(list, 0);
        assertEquals(View.VISIBLE, bound.findViewById(R.id.rl_praise_avator_ly).getVisibility());
        assertEquals(1, ((GridView) bound.findViewById(R.id.gridView_avator)).getAdapter().getCount());

        final View again = bound.findViewById(R.id.img_praise_btn);
        again.performClick();
        // A tap on the red button takes the praise back; the backend list empties and the avatar
        // block hides.
        TestSupport.waitFor("the praise taken back", () -> "PRAISE_IMAGE_BTN_COMMAND_TAG".equals(again.getTag()));
        assertEquals(0, remarks(friend, 0).size());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_praise_avator_ly).getVisibility());
    }

    @Test
    public void commentsRepliesAndDeletesOnesOwnComment() {
        String is_id = post(friend, "晚霞", 0);
        send("{\"is_id\":\"" + is_id + "\",\"puid\":\"" + uid(friend) + "\",\"content\":\"你好\"}");
        DynamicPersonalInfoActivity page = open(uid(friend));
        final ListView list = page.findViewById(R.id.listView_dynamics);

        // The comment button shows the page's shared input box; type() fills it and taps send.
        row(list, 0).findViewById(R.id.img_comment_btn).performClick();
        type(page, "不错");
        TestSupport.waitFor("the comment", () -> comments(row(list, 0)).size() == 2);
        assertEquals(listOf("小红: 你好", "小明: 不错"), comments(row(list, 0)));

        // Tapping someone else's comment turns the next send into a reply to that author, as the
        // hint shows.
        commentView(row(list, 0), 0).performClick();
        assertEquals("回复:小红", ((EditText) page.findViewById(R.id.et_comment)).getHint().toString());
        type(page, "嗯");
        TestSupport.waitFor("the reply", () -> comments(row(list, 0)).size() == 3);
        assertEquals("小明回复小红: 嗯", comments(row(list, 0)).get(2));
        JsonObject reply = remarks(friend, 0).get(2).getAsJsonObject();
        assertEquals(uid(friend), reply.get("puid").getAsString());
        assertEquals(uid(me), reply.get("huid").getAsString());
        // The reply is also written to the local LitePal table, with both sides' ids and
        // nicknames.
        TestSupport.waitFor("the stored reply", () -> DataSupport.where("hcontent = ?", "嗯").find(CommentPraise.class).size() == 1);
        CommentPraise stored = DataSupport.where("hcontent = ?", "嗯").find(CommentPraise.class).get(0);
        assertEquals(listOf(uid(friend), "小红", uid(me), "小明"),
                listOf(stored.getPuid(), stored.getNickname(), stored.getHuid(), stored.getHnickname()));

        // Index 1 is this user's own comment, so its long-press menu offers the delete row.
        commentView(row(list, 0), 1).performLongClick();
        choose("删除");
        TestSupport.waitFor("the delete", () -> comments(row(list, 0)).size() == 2);
        assertEquals(listOf("小红: 你好", "小明回复小红: 嗯"), comments(row(list, 0)));
        assertEquals(2, remarks(friend, 0).size());
    }

    @Test
    public void theCommentBoxKeepsTheCursorAndDropsASentDraft() {
        post(friend, "晚霞", 0);
        DynamicPersonalInfoActivity page = open(uid(friend));
        final ListView list = page.findViewById(R.id.listView_dynamics);
        row(list, 0).findViewById(R.id.img_comment_btn).performClick();
        EditText box = page.findViewById(R.id.et_comment);
        box.setText("不错");
        // Inserting at the cursor moves it from 1 to 2, which shows the box keeps its selection
        // while the text changes.
        box.setSelection(1);
        box.getText().insert(1, "很");
        assertEquals(2, box.getSelectionStart());
        ((DynamicsListPersonalAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).dismissInputView();
        row(list, 0).findViewById(R.id.img_comment_btn).performClick();
        assertEquals("不很错", box.getText().toString());
        page.findViewById(R.id.tvBtn_send).performClick();
        TestSupport.waitFor("the comment", () -> comments(row(list, 0)).size() == 1);
        row(list, 0).findViewById(R.id.img_comment_btn).performClick();
        assertEquals("", box.getText().toString());
    }

    @Test
    public void deletesOnesOwnPost() {
        post(me, "留下", 0);
        post(me, "删掉", 0);
        DynamicPersonalInfoActivity page = open(uid(me));
        final ListView list = page.findViewById(R.id.listView_dynamics);
        // Row 0 is 删掉, the newer post; tvBtn_right confirms the delete dialog.
        row(list, 0).findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtn_right).performClick();
        TestSupport.waitFor("the delete", () -> posts(list) == 1);
        assertEquals("留下", text(row(list, 0), R.id.tv_content_dynamic));
        assertEquals(1, postsOf(me).size());
    }

    @Test
    public void aPictureOpensLargeClosesOnATapAndIsSavedOnALongPress() {
        post(me, "三张图", 3);
        DynamicPersonalInfoActivity page = open(uid(me));
        GridView grid = row((ListView) page.findViewById(R.id.listView_dynamics), 0).findViewById(R.id.gridView_dynamics_image);
        // Clicking position 1 of three pictures passes all three URLs and CLICK_POSITION 1 to the
        // viewer.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent large = started(page, DisplayScaleImageActivity.class);
        assertEquals(3, large.getStringArrayListExtra("LARGE_IMAGE_LIST").size());
        assertEquals(1, large.getIntExtra("CLICK_POSITION", -1));

        final DisplayScaleImageActivity viewer = Robolectric.buildActivity(DisplayScaleImageActivity.class, large).setup().get();
        // The second fragment in the manager is the one the test expects to show the clicked
        // picture.
        ScaleImageFragment shown = (ScaleImageFragment) viewer.getSupportFragmentManager().getFragments().get(1);
        PhotoDraweeView picture = shown.getView().findViewById(R.id.img_dynamic);
        File camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        // Files already in the Camera directory are counted first, so one more file is expected
        // after the save.
        int before = camera.isDirectory() ? camera.listFiles().length : 0;
        picture.performLongClick();
        choose("保存到本地");
        TestSupport.waitFor("the saved picture", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, camera.listFiles().length);
        for (File saved : camera.listFiles()) {
            assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
        }

        // A plain tap on the picture finishes the viewer.
        picture.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anotherUsersNameOpensHisPageAndOnesOwnShowsThePlaceOnTheMap() {
        // MainActivity is started first, so the avatar tap below has a running map screen whose
        // friend layout can be checked.
        MainActivity main = MapJobsTest.startAt(me);
        String is_id = post(me, "晚霞", 0);
        send("{\"is_id\":\"" + is_id + "\",\"puid\":\"" + uid(friend) + "\",\"content\":\"你好\"}");
        send("{\"is_id\":\"" + is_id + "\",\"duid\":\"" + uid(friend) + "\"}");
        DynamicPersonalInfoActivity page = open(uid(me));
        ListView list = page.findViewById(R.id.listView_dynamics);

        TextView comment = commentView(row(list, 0), 0);
        ((Spannable) comment.getText()).getSpans(0, 2, ClickableSpan.class)[0].onClick(comment);
        assertEquals(uid(friend), started(page, DynamicPersonalInfoActivity.class).getStringExtra("FRIEND_ID"));
        GridView praisers = row(list, 0).findViewById(R.id.gridView_avator);
        praisers.performItemClick(praisers.getChildAt(0), 0, 0);
        assertEquals(uid(friend), started(page, DynamicPersonalInfoActivity.class).getStringExtra("FRIEND_ID"));

        row(list, 0).findViewById(R.id.img_avator_dynamic).performClick();
        started(page, MainActivity.class);
        // For a post of one's own, the avatar tap opens MainActivity, where the friend layout
        // shows one's own name.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_firend_layout).getVisibility());
        assertEquals("小明", ((TextView) main.findViewById(R.id.tv_friendname)).getText().toString());
    }

    @Test
    public void onAFriendsPageOnlyOnesOwnCommentIsOfferedForDeletionAndNoneForAReplyToOneself() {
        String is_id = post(friend, "晚霞", 0);
        send("{\"is_id\":\"" + is_id + "\",\"puid\":\"" + uid(friend) + "\",\"content\":\"你好\"}");
        // A second comment by this user sits at index 1 on the friend's post.
        send("{\"is_id\":\"" + is_id + "\",\"puid\":\"" + uid(me) + "\",\"content\":\"不错\"}");
        DynamicPersonalInfoActivity page = open(uid(friend));
        View row = row((ListView) page.findViewById(R.id.listView_dynamics), 0);
        assertEquals("小红", text(row, R.id.tv_name));
        // The delete button is hidden on someone else's post.
        assertEquals(View.GONE, row.findViewById(R.id.img_delete).getVisibility());

        commentView(row, 0).performLongClick();
        // Long-pressing the friend's comment gives a menu with one row, copy, and no delete.
        assertEquals(1, ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        choose("复制");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你好", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        commentView(row, 1).performClick();
        // Tapping one's own comment opens no input box, so there is no reply to oneself.
        assertNull(page.findViewById(R.id.et_comment));
    }

    @Test
    public void anEmptyOrFailedCommentChangesNothingAndAFailedOrEmptyLoadSaysSo() {
        String is_id = post(friend, "晚霞", 0);
        DynamicPersonalInfoActivity page = open(uid(friend));
        final ListView list = page.findViewById(R.id.listView_dynamics);
        row(list, 0).findViewById(R.id.img_comment_btn).performClick();
        // Sending an empty box only shows a toast; no comment is sent.
        type(page, "");
        assertEquals("没有评论任何消息", ShadowToast.getTextOfLatestToast());
        // Deleting the post on the backend makes the next comment fail, and the row must stay
        // unchanged.
        TestSupport.call("deleteInfosquare", "{\"is_id\":\"" + is_id + "\",\"u_id\":\"" + uid(friend) + "\"}");
        row(list, 0).findViewById(R.id.img_comment_btn).performClick();
        type(page, "不错");
        TestSupport.waitFor("the refusal", () -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_comment_ly).getVisibility());

        // This user has no posts in this test, so the page shows its empty view.
        DynamicPersonalInfoActivity empty = open(uid(me));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.view_empty_view).getVisibility());

        // Pointing met.server at an address where the load fails must put the failure text in
        // load_notice; TestSupport.server() is called again afterwards.
        System.setProperty("met.server", "http://127.0.0.1:9");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicPersonalInfoActivity.class)
                .putExtra("FRIEND_ID", uid(friend));
        ActivityController<DynamicPersonalInfoActivity> controller =
                Robolectric.buildActivity(DynamicPersonalInfoActivity.class, intent).setup();
        opened.add(controller);
        final TextView notice = controller.get().findViewById(R.id.load_notice);
        TestSupport.waitFor("the failure", () -> "数据加载失败".equals(notice.getText().toString()));
        TestSupport.server();
    }

    @Test
    public void aPageAnsweredWithoutAListShowsEmpty() {
        // An unknown id gets an answer with no post list, which must also show the empty view.
        DynamicPersonalInfoActivity page = open("no-such-user");
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_empty_view).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    @After
    public void tearDown() {
        // Pausing, stopping and destroying every page opened stops its work before the next test.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private DynamicPersonalInfoActivity open(String friendId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicPersonalInfoActivity.class)
                .putExtra("FRIEND_ID", friendId);
        ActivityController<DynamicPersonalInfoActivity> controller =
                Robolectric.buildActivity(DynamicPersonalInfoActivity.class, intent).setup();
        opened.add(controller);
        final DynamicPersonalInfoActivity page = controller.get();
        // The load notice hides once the first answer has been shown, so callers can read rows at
        // once.
        TestSupport.waitFor("the feed", () -> page.findViewById(R.id.load_notice).getVisibility() == View.GONE);
        return page;
    }

    private static int posts(ListView list) {
        // For example, an adapter count of 21 means 20 posts.
        return list.getAdapter().getCount() - 1;// the load-more footer
    }

    /** Types text into the shared input box and taps send. */
    private static void type(DynamicPersonalInfoActivity page, String text) {
        ((EditText) page.findViewById(R.id.et_comment)).setText(text);
        page.findViewById(R.id.tvBtn_send).performClick();
    }

    private static TextView commentView(View row, int index) {
        // Comments are the children of rl_comment_list in display order, so index 0 is the oldest.
        return (TextView) ((LinearLayout) row.findViewById(R.id.rl_comment_list)).getChildAt(index);
    }

    /** Taps the row of the latest OperateDialog that reads label. */
    private static void choose(String label) {
        // The dialog's content view holds one box whose TextView rows are matched by their text;
        // if no row matches, the test fails.
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup box = (ViewGroup) rows.getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof TextView && label.equals(((TextView) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static Intent started(android.app.Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Praises, comments and replies of the author's post at index, as the backend holds them. */
    private static JsonArray remarks(JsonObject author, int index) {
        // content1 holds the post's praises, comments and replies together, in the order they were
        // sent.
        return postsOf(author).get(index).getAsJsonObject().getAsJsonArray("content1");
    }

    private static View row(ListView list, int position) {
        // Selecting the position and laying the list out at 480x4000 makes the ListView create
        // child views; the child index is taken relative to the first visible position.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void scrollToEnd(LoadFooterListView list) {
        // Reporting the last item as visible and then the idle state is what makes
        // LoadFooterListView ask for the next page.
        int total = list.getAdapter().getCount();
        list.onScroll(list, 0, total, total);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> comments(View row) {
        LinearLayout box = row.findViewById(R.id.rl_comment_list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static List<String> listOf(String... items) {
        List<String> out = new ArrayList<String>();
        for (String item : items) {
            out.add(item);
        }
        return out;
    }

    private static String uid(JsonObject user) {
        return TestSupport.uid(user);
    }

    private static JsonObject send(String data) {
        return TestSupport.call("sendMsg", data);
    }

    /** The author's posts as the backend holds them, newest first. */
    private static JsonArray postsOf(JsonObject user) {
        // number "0" asks for the first page of the user's posts.
        return TestSupport.call("postqueryPersonalInfo", "{\"u_id\":\"" + uid(user) + "\",\"number\":\"0\"}")
                .getAsJsonArray("content");
    }

    /** Publishes a post through the backend's multipart endpoint with n PNG pictures; returns its is_id. */
    private static String post(JsonObject user, String content, int pictures) {
        try {
            // Every part and the closing line use this boundary, and the Content-Type header below
            // must name the same one.
            String boundary = "----pers8";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            JsonObject data = new JsonObject();
            data.addProperty("u_id", uid(user));
            data.addProperty("content", content);
            // The pre-incremented clock gives each post a unique, later posttime than the one
            // before.
            data.addProperty("posttime", String.valueOf(++clock));
            data.addProperty("location", "北京市东城区长安街");
            data.addProperty("lon", "39.9");
            data.addProperty("lat", "116.4");
            part(body, boundary, "name=\"data\"", data.toString().getBytes("UTF-8"));
            for (int i = 0; i < pictures; i++) {
                // Picture parts are named image, image1, image2 and so on, each with its own PNG.
                part(body, boundary, "name=\"image" + (i == 0 ? "" : String.valueOf(i)) + "\"; filename=\"p.png\"", png());
            }
            // The closing boundary ends with two dashes, which marks the end of the multipart
            // body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + "/CalderioMET/postInfo").openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            out.write(body.toByteArray());
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The server answers with JSON whose content object carries the new post's is_id.
            return JsonParser.parseString(answer.toString("UTF-8")).getAsJsonObject()
                    .getAsJsonObject("content").get("is_id").getAsString();
        } catch (Exception e) {
            // Any I/O or parsing failure ends the test as an assertion failure.
            throw new AssertionError(e);
        }
    }

    private static void part(ByteArrayOutputStream body, String boundary, String disposition, byte[] content) throws Exception {
        // Each part is a boundary line, a form-data disposition header, a blank line, the content,
        // and a closing CRLF.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }

    private static byte[] png() throws Exception {
        // An 8x6 RGB image with one pixel set red, encoded as PNG in memory.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
