/*
 * Runs the app's request classes against a BackendServer started in this process, with its base
 * URL kept in the met.server system property. Each helper sends one request through a request
 * class and waits on an AtomicReference that the listener fills. It then checks the reply's
 * errorCode. Tests chain these helpers to log users in, link contacts and set positions before
 * querying distances, posting, praising and removing praise. Error listeners fail the test, except
 * in the one case that expects an error.
 */
package com.calderio.met.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.event.DeliverNewPostDynamicEvent;
import com.calderio.met.event.NotifyDynamicUploadError;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.DistancFriendsModel;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.model.PraiseAndCommentModel;
import com.calderio.met.model.ResponseDynamicModel;
import com.calderio.met.model.ResponsePersonalDynamicModel;
import com.calderio.met.model.UserLoginOrRegModel;
import com.calderio.met.utils.SharedPreferencedUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * The net jobs against the in-process backend stand-in: login, distance query, a post with a
 * picture, a praise and its removal, and how error answers and an unreachable server reach the
 * callers' listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

    /**
     * Shared by every test in the class: started once before them and stopped after the last.
     */
    private static BackendServer server;
    /**
     * Static so phone numbers keep counting up across all tests of one run and never repeat.
     */
    private static int phoneSeq = 0;
    private Context ctx;

    @BeforeClass
    public static void startServer() throws Exception {
        // 0 is passed as the port; the address actually in use is read back through baseUrl.
        server = BackendServer.start(0);
        System.setProperty("met.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before stopping so later test classes do not inherit this server's address.
        System.clearProperty("met.server");
        server.stop();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        com.calderio.met.TestSupport.freshProcess();
        // Set again before each test because the error test points met.server elsewhere, and after
        // freshProcess so the reset cannot leave another address in place.
        System.setProperty("met.server", server.baseUrl());
    }

    @Test
    public void samePhoneLogsInTwiceToTheSameUser() {
        // A second login with the same number must reuse the user yet hand out a new token.
        String phone = newPhone();
        UserLoginOrRegModel first = login(phone);
        UserLoginOrRegModel second = login(phone);
        assertEquals("000000", first.errorCode);
        assertEquals("0", first.state);
        assertEquals("1", second.state);
        assertEquals(first.u_id, second.u_id);
        assertNotEquals(first.token, second.token);
    }

    @Test
    public void friendOneKmAwayIsInTheTwoKmAnswerOnly() throws Exception {
        UserLoginOrRegModel me = login(newPhone());
        String friendPhone = newPhone();
        UserLoginOrRegModel friend = login(friendPhone);
        // Puts the friend's number in my contact list before the distance queries, which expect
        // the friend in my answer.
        uploadContacts(me.u_id, friendPhone, "张三");

        // 0.009 degrees of latitude times about 111 km per degree gives roughly 1.0 km, inside 2
        // km and outside 0.5 km.
        moveTo(friend.u_id, 39.909, 116.4);// about 1 km north
        moveTo(me.u_id, 39.9, 116.4);

        DistancFriendsModel within2 = queryDistance(me.u_id, "2");
        assertEquals("000000", within2.errorCode);
        assertEquals(1, within2.getContent().size());
        assertEquals(friend.u_id, within2.getContent().get(0).getFriend_id());
        assertEquals("39.909", within2.getContent().get(0).getLon());// lon carries the latitude

        DistancFriendsModel within500m = queryDistance(me.u_id, "0.5");
        assertEquals("000000", within500m.errorCode);
        assertEquals(0, within500m.getContent().size());
    }

    /**
     * Both queries go to the same endpoint before either answer is handled; each listener must get
     * the answer for its own user id.
     */
    @Test
    public void twoQueriesInFlightToTheSameUrlEachGetTheirOwnAnswer() throws Exception {
        UserLoginOrRegModel lonely = login(newPhone());
        UserLoginOrRegModel me = login(newPhone());
        String friendPhone = newPhone();
        UserLoginOrRegModel friend = login(friendPhone);
        uploadContacts(me.u_id, friendPhone, "李四");
        moveTo(friend.u_id, 39.909, 116.4);
        // The lonely user is far away and has no contacts, so a swapped answer shows up as a wrong
        // count: 1 friend expected for me and 0 for them.
        moveTo(lonely.u_id, 31.2, 121.4);
        moveTo(me.u_id, 39.9, 116.4);

        final AtomicReference<DistancFriendsModel> mine = new AtomicReference<DistancFriendsModel>();
        final AtomicReference<DistancFriendsModel> theirs = new AtomicReference<DistancFriendsModel>();
        HttpRequestDistanceFriendQuery.getInstance(ctx).queryDistanceFriends(me.u_id, "2",
                new Response.Listener<DistancFriendsModel>() {
                    @Override
                    public void onResponse(DistancFriendsModel response) {
                        mine.set(response);
                    }
                }, failOnError());
        HttpRequestDistanceFriendQuery.getInstance(ctx).queryDistanceFriends(lonely.u_id, "2",
                new Response.Listener<DistancFriendsModel>() {
                    @Override
                    public void onResponse(DistancFriendsModel response) {
                        theirs.set(response);
                    }
                }, failOnError());
        // Awaited only after both were sent, so the two requests are in flight together.
        assertEquals(1, await(mine).getContent().size());
        assertEquals(0, await(theirs).getContent().size());
    }

    @Test
    public void postWithPictureComesBackInTheFeedAndItsPictureServesTheBytes() throws Exception {
        final UserLoginOrRegModel me = login(newPhone());
        // Stored before the upload, as a logged-in app would have them.
        SharedPreferencedUtils.setString(ctx, "UserId", me.u_id);
        SharedPreferencedUtils.setString(ctx, "token", me.token);

        byte[] picture = new byte[300];
        for (int i = 0; i < picture.length; i++) {
            // A fixed pattern so the fetched bytes can be compared exactly; byte 40 is 40 times 7,
            // that is 280, wrapped to 24.
            picture[i] = (byte) (i * 7);
        }
        picture[0] = (byte) 0xff;
        picture[1] = (byte) 0xd8;
        File file = new File(ctx.getCacheDir(), "post.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(picture);
        out.close();

        final PostDynamicModel pdm = new PostDynamicModel();
        pdm.setuId(me.u_id);
        pdm.setNickName("nickName");
        pdm.setContentDynamic("今天天气好");
        pdm.setContentDynamicPath(file.getPath());
        pdm.setPostTime(String.valueOf(System.currentTimeMillis()));
        pdm.setUUID(UUID.randomUUID().toString());
        pdm.setIsPostSuccess("1");

        UploadOutcome subscriber = new UploadOutcome();
        AtomicReference<Object> outcome = subscriber.outcome;
        // Registered before the upload starts and dropped in finally so a failed assertion does
        // not leave it on the shared bus.
        EventBus.getDefault().register(subscriber);
        try {
            HttpUploadContentWithImage.getUploadContentImageInstance().multipartUploadContentWithImage(ctx, pdm);
            Object event = await(outcome);
            // An upload-error event also fills the outcome, so the type check is what tells
            // success from failure.
            assertTrue("upload failed", event instanceof DeliverNewPostDynamicEvent);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        // The upload is expected to change the same model object: the success flag goes from 1 to
        // 0 and the server's is_id is filled in.
        assertEquals("0", pdm.getIsPostSuccess());
        assertNotNull(pdm.getIs_id());

        final AtomicReference<ResponseDynamicModel> feed = new AtomicReference<ResponseDynamicModel>();
        JSONObject query = new JSONObject().put("u_id", me.u_id).put("number", "0").put("posttime", "0");
        HttpRequestDynamics.getInstance(ctx).queryDynamics(query.toString(),
                HttpClientRequest.serverUrl("http://203.0.113.10:8080/app/postqueryinfosquare"),
                new Response.Listener<ResponseDynamicModel>() {
                    @Override
                    public void onResponse(ResponseDynamicModel response) {
                        feed.set(response);
                    }
                }, failOnError());
        ResponseDynamicModel.OneOfDynamics item = await(feed).content.get(0);
        assertEquals(pdm.getIs_id(), item.is_id);
        assertEquals("今天天气好", item.content);
        assertNull(item.fid);// one's own post
        assertNotNull(item.thumbUrl);
        // The image URL from the feed must serve exactly the bytes that were written to the file.
        assertTrue(Arrays.equals(picture, fetch(item.image)));
    }

    @Test
    public void praiseThenItsRemoval() throws Exception {
        UserLoginOrRegModel me = login(newPhone());
        SharedPreferencedUtils.setString(ctx, "token", me.token);
        String isId = postText(me, "有人点赞吗");

        JSONObject praise = new JSONObject().put("is_id", isId).put("duid", me.u_id);
        PraiseAndCommentModel first = sendMsg(praise.toString());
        // Sending the same praise twice must give back the same pid, not a second praise.
        PraiseAndCommentModel again = sendMsg(praise.toString());
        assertEquals("000000", first.errorCode);
        assertNotNull(first.pid);
        assertEquals(first.pid, again.pid);// one praise per user
        // The personal feed's content1 holds one entry after the praise and none once it is
        // removed.
        assertEquals(1, personalFeed(me.u_id).getContent1().size());

        final AtomicReference<PraiseAndCommentModel> removed = new AtomicReference<PraiseAndCommentModel>();
        HttpRequestDynamics.getInstance(ctx).delCommentOrPraise(new JSONObject().put("pid", first.pid).toString(),
                new Response.Listener<PraiseAndCommentModel>() {
                    @Override
                    public void onResponse(PraiseAndCommentModel response) {
                        removed.set(response);
                    }
                }, failOnError());
        assertEquals("000000", await(removed).errorCode);
        assertEquals(0, personalFeed(me.u_id).getContent1().size());
    }

    @Test
    public void errorCodeAndUnreachableServerReachTheListeners() throws Exception {
        UserLoginOrRegModel me = login(newPhone());
        UserLoginOrRegModel stranger = login(newPhone());
        // Marking a user who is not my friend makes the server return an error code in a normal
        // reply, so it arrives through the success listener, not the error one.
        JSONObject item = new JSONObject().put("u_id", me.u_id).put("friend_id", stranger.u_id).put("visible", "0");
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        HttpRequestVisiableAndSearchFriends.getInstant(ctx).queryVisiableFrind(new JSONArray().put(item).toString(),
                HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/solrFriendModify"), "tag",
                JSONParamsBaseModel.class, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        answer.set(response);
                    }
                }, failOnError());
        // The reply is parsed into JSONParamsBaseModel, the class passed in above, so the cast
        // holds.
        assertEquals("060003", ((JSONParamsBaseModel) await(answer)).errorCode);

        // met.server now names an address where nothing listens; the request must end in the error
        // listener, never in onResponse.
        System.setProperty("met.server", "http://127.0.0.1:1");
        final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
        HttpRequestDistanceFriendQuery.getInstance(ctx).queryDistanceFriends(me.u_id, "2",
                new Response.Listener<DistancFriendsModel>() {
                    @Override
                    public void onResponse(DistancFriendsModel response) {
                        throw new AssertionError("no answer expected from an unreachable server");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        error.set(e);
                    }
                });
        assertNotNull(await(error));
    }

    // ---------------------------------------------------------------- helpers

    /** Receives the upload's outcome from EventBus (which calls public methods of public classes). */
    public static class UploadOutcome {
        /**
         * Holds the latest event received; await returns as soon as either handler has set it.
         */
        final AtomicReference<Object> outcome = new AtomicReference<Object>();

        public void onEventMainThread(DeliverNewPostDynamicEvent event) {
            outcome.set(event);
        }

        public void onEventMainThread(NotifyDynamicUploadError event) {
            outcome.set(event);
        }
    }

    /**
     * Synchronized guards the shared counter; the suffix is padded to four digits, so the 7th
     * number ends in 0007.
     */
    private static synchronized String newPhone() {
        phoneSeq++;
        return "1390000" + String.format("%04d", phoneSeq);
    }

    /**
     * Logs in in two steps: ask for a code, then read it straight from the server and log in with
     * it. JSONException is checked, so it is rethrown as AssertionError to keep the helper free of
     * a throws clause.
     */
    private UserLoginOrRegModel login(String phone) {
        try {
            final AtomicReference<UserLoginOrRegModel> sent = new AtomicReference<UserLoginOrRegModel>();
            HttpRequestRegisterAndLogin.getInstance(ctx).getVerifyCode(new JSONObject().put("phonenum", phone).toString(),
                    new Response.Listener<UserLoginOrRegModel>() {
                        @Override
                        public void onResponse(UserLoginOrRegModel response) {
                            sent.set(response);
                        }
                    }, failOnError());
            assertEquals("000000", await(sent).errorCode);

            final AtomicReference<UserLoginOrRegModel> user = new AtomicReference<UserLoginOrRegModel>();
            // The code is taken from the server object, not from the first reply, which only has
            // to carry a success errorCode.
            JSONObject json = new JSONObject().put("phonenum", phone).put("code", server.loginCode(phone));
            HttpRequestRegisterAndLogin.getInstance(ctx).loginOrRegister(json.toString(),
                    new Response.Listener<UserLoginOrRegModel>() {
                        @Override
                        public void onResponse(UserLoginOrRegModel response) {
                            user.set(response);
                        }
                    }, failOnError());
            UserLoginOrRegModel model = await(user);
            assertEquals("000000", model.errorCode);
            return model;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void uploadContacts(String uid, String phone, String name) throws Exception {
        JSONObject json = new JSONObject().put("u_id", uid)
                .put("contacts", new JSONArray().put(new JSONObject().put("phonenum", phone).put("name", name)));
        final AtomicReference<Object> done = new AtomicReference<Object>();
        // Built by hand with the generic JSON request builder, then queued on the shared client
        // under the tag test.
        HttpRequestJSONBase request = new HttpRequestJSONBase.RequestBuilder().post()
                .url(HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/uploadContacts"))
                .addParams("data", json.toString())
                .clazz(JSONParamsBaseModel.class)
                .successListener(new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        done.set(response);
                    }
                })
                .errorListener(failOnError())
                .build();
        HttpClientRequest.getInstance(ctx).addRequest(request, "test");
        assertEquals("000000", ((JSONParamsBaseModel) await(done)).errorCode);
    }

    /** What a location fix leaves in the preferences, then the upload. */
    private void moveTo(String uid, double latitude, double longitude) {
        // UserId is overwritten on each call, so the last moveTo decides whose id stays in the
        // preferences.
        SharedPreferencedUtils.setString(ctx, "UserId", uid);
        SharedPreferencedUtils.setString(ctx, "selfLat", String.valueOf(latitude));
        SharedPreferencedUtils.setString(ctx, "selfLng", String.valueOf(longitude));
        SharedPreferencedUtils.setString(ctx, "city", "北京市");
        final AtomicReference<JSONParamsBaseModel> done = new AtomicReference<JSONParamsBaseModel>();
        HttpUpdateMyLocation.getHttpUpdateMyLocation(ctx).updateLocation(new Response.Listener<JSONParamsBaseModel>() {
            @Override
            public void onResponse(JSONParamsBaseModel response) {
                done.set(response);
            }
        }, failOnError());
        assertEquals("000000", await(done).errorCode);
    }

    /**
     * km is passed as text, for example "2" or "0.5".
     */
    private DistancFriendsModel queryDistance(String uid, String km) {
        final AtomicReference<DistancFriendsModel> answer = new AtomicReference<DistancFriendsModel>();
        HttpRequestDistanceFriendQuery.getInstance(ctx).queryDistanceFriends(uid, km,
                new Response.Listener<DistancFriendsModel>() {
                    @Override
                    public void onResponse(DistancFriendsModel response) {
                        answer.set(response);
                    }
                }, failOnError());
        return await(answer);
    }

    /** A text-only post through the same multipart upload; returns its is_id. */
    private String postText(UserLoginOrRegModel me, String text) throws Exception {
        // Uses HttpMultipartRequest directly with a single data string part and no file; the raw
        // reply string is parsed to pull out content.is_id.
        final AtomicReference<String> answer = new AtomicReference<String>();
        HttpMultipartRequest request = new HttpMultipartRequest(
                HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/postInfo"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        answer.set(response);
                    }
                }, failOnError());
        request.getMultiPartEntity().addStringPart("data", new JSONObject().put("u_id", me.u_id).put("content", text)
                .put("posttime", String.valueOf(System.currentTimeMillis())).toString());
        HttpClientRequest.getInstance(ctx).addRequest(request, "test");
        JSONObject reply = new JSONObject(await(answer));
        assertEquals("000000", reply.getString("errorCode"));
        return reply.getJSONObject("content").getString("is_id");
    }

    private PraiseAndCommentModel sendMsg(String json) {
        final AtomicReference<PraiseAndCommentModel> answer = new AtomicReference<PraiseAndCommentModel>();
        HttpRequestDynamics.getInstance(ctx).sendMsg(json, new Response.Listener<PraiseAndCommentModel>() {
            @Override
            public void onResponse(PraiseAndCommentModel response) {
                answer.set(response);
            }
        }, failOnError());
        return await(answer);
    }

    /**
     * Returns the first entry of content; in the praise test that is the only post the new user
     * has made.
     */
    private DynamicInfo personalFeed(String uid) throws Exception {
        final AtomicReference<ResponsePersonalDynamicModel> answer = new AtomicReference<ResponsePersonalDynamicModel>();
        HttpRequestDynamics.getInstance(ctx).queryPersonalDynamics(new JSONObject().put("u_id", uid).put("number", "0").toString(),
                HttpClientRequest.serverUrl("http://203.0.113.28:8080/CalderioMET/postqueryPersonalInfo"),
                new Response.Listener<ResponsePersonalDynamicModel>() {
                    @Override
                    public void onResponse(ResponsePersonalDynamicModel response) {
                        answer.set(response);
                    }
                }, failOnError());
        return await(answer).content.get(0);
    }

    /**
     * Any request error fails the test by throwing from the listener, which is reached while await
     * idles the looper.
     */
    private static Response.ErrorListener failOnError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError("request failed: " + error, error);
            }
        };
    }

    /** Runs the main looper (where Volley delivers) until the value arrives. */
    private static <T> T await(AtomicReference<T> ref) {
        // A 15-second budget; the 10 ms sleeps between idles let the network threads move on, and
        // a timeout ends in the assertNotNull below.
        long deadline = System.currentTimeMillis() + 15000;
        while (ref.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer in time", ref.get());
        return ref.get();
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A status other than 200 fails before any body is read.
        assertEquals(200, conn.getResponseCode());
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB chunks until read returns -1, so the 300 bytes may arrive in one read or
        // several.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
