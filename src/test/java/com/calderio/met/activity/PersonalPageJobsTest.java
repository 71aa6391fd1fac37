package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.fragment.ScaleImageFragment;
import com.calderio.met.view.LoadFooterListView;
import com.calderio.met.view.photodraweeview.PhotoDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private static long clock = System.currentTimeMillis();
    private JsonObject me;
    private JsonObject friend;

    @Before
    public void setUp() {
        TestSupport.server();
        me = TestSupport.loggedIn("小明");
        friend = TestSupport.register(TestSupport.newPhone(), "小红");
    }

    @Test
    public void showsThePostsWithPicturesPraisesCommentsAndRepliesAndRefreshesAndLoadsMore() {
        String grid = post(me, "三张图", 3);
        post(me, "一张图", 1);
        send("{\"is_id\":\"" + grid + "\",\"duid\":\"" + uid(friend) + "\"}");
        send("{\"is_id\":\"" + grid + "\",\"puid\":\"" + uid(friend) + "\",\"content\":\"好看\"}");
        send("{\"is_id\":\"" + grid + "\",\"puid\":\"" + uid(friend) + "\",\"huid\":\"" + uid(me) + "\",\"hcontent\":\"谢谢\"}");
        DynamicPersonalInfoActivity page = open(uid(me));

        ListView list = page.findViewById(R.id.listView_dynamics);
        assertEquals(2, list.getAdapter().getCount() - 1);
        View single = row(list, 0);
        assertEquals("一张图", text(single, R.id.tv_content_dynamic));
        assertEquals(View.VISIBLE, single.findViewById(R.id.img_content_dynamic).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.gridView_dynamics_image).getVisibility());
        View three = row(list, 1);
        assertEquals(3, ((GridView) three.findViewById(R.id.gridView_dynamics_image)).getAdapter().getCount());
        assertEquals(1, ((GridView) three.findViewById(R.id.gridView_avator)).getAdapter().getCount());
        assertEquals(listOf("小红: 好看", "小明回复小红: 谢谢"), comments(three));

        post(me, "新的", 0);
        page.onRefresh();
        TestSupport.waitFor("refresh", () -> list.getAdapter().getCount() - 1 == 3);
        assertEquals("新的", text(row(list, 0), R.id.tv_content_dynamic));

        for (int i = 0; i < 20; i++) {
            post(me, "旧" + i, 0);
        }
        page.onRefresh();
        TestSupport.waitFor("refresh", () -> list.getAdapter().getCount() - 1 == 23);
        scrollToEnd((LoadFooterListView) list);
        TestSupport.waitFor("more", () -> list.getAdapter().getCount() - 1 == 23);
    }

    // ------------------------------------------------------------------ helpers

    private DynamicPersonalInfoActivity open(String friendId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicPersonalInfoActivity.class)
                .putExtra("FRIEND_ID", friendId);
        final DynamicPersonalInfoActivity page = Robolectric.buildActivity(DynamicPersonalInfoActivity.class, intent)
                .setup().get();
        final ListView list = page.findViewById(R.id.listView_dynamics);
        TestSupport.waitFor("the feed", () -> page.findViewById(R.id.load_notice).getVisibility() == View.GONE);
        return page;
    }

    private static View row(ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void scrollToEnd(LoadFooterListView list) {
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
        return TestSupport.call("postqueryPersonalInfo", "{\"u_id\":\"" + uid(user) + "\",\"number\":\"0\"}")
                .getAsJsonArray("content");
    }

    /** Publishes a post through the backend's multipart endpoint with n PNG pictures; returns its is_id. */
    private static String post(JsonObject user, String content, int pictures) {
        try {
            String boundary = "----pers8";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            JsonObject data = new JsonObject();
            data.addProperty("u_id", uid(user));
            data.addProperty("content", content);
            data.addProperty("posttime", String.valueOf(++clock));
            data.addProperty("location", "北京市东城区长安街");
            data.addProperty("lon", "39.9");
            data.addProperty("lat", "116.4");
            part(body, boundary, "name=\"data\"", data.toString().getBytes("UTF-8"));
            for (int i = 0; i < pictures; i++) {
                part(body, boundary, "name=\"image" + (i == 0 ? "" : String.valueOf(i)) + "\"; filename=\"p.png\"", png());
            }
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
            return JsonParser.parseString(answer.toString("UTF-8")).getAsJsonObject()
                    .getAsJsonObject("content").get("is_id").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void part(ByteArrayOutputStream body, String boundary, String disposition, byte[] content) throws Exception {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
