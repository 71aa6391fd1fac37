package com.calderio.met;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.baidu.mapapi.AndroidGeocoder;
import com.calderio.met.baidumap.SearchLocation;
import com.calderio.met.baidumap.SuggestionSearchLocation;
import com.calderio.met.downloadImage.ImageLoader;
import com.calderio.met.net.HttpClientRequest;
import com.calderio.met.net.HttpMutipartUploadImage;
import com.calderio.met.net.HttpRequestCityQuery;
import com.calderio.met.net.HttpRequestDistanceFriendQuery;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.net.HttpRequestManager;
import com.calderio.met.net.HttpRequestRegisterAndLogin;
import com.calderio.met.net.HttpRequestVisiableAndSearchFriends;
import com.calderio.met.net.HttpUpdateMyLocation;
import com.calderio.met.net.HttpUploadContentWithImage;
import com.calderio.met.net.HttpUrlConnImageLoader;
import com.calderio.met.popwindow.PopwindowDistanceSelectUI;
import com.calderio.met.popwindow.PopwindowSearchCityUI;
import com.calderio.met.popwindow.PopwindowSelectCameraOrPhoto;
import com.calderio.met.popwindow.PopwindowSelectTimeSeekBar;
import com.calderio.met.popwindow.PopwindowShowScaleLargeImage;
import com.calderio.met.baidumap.MySelfLocation;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * What the tests share: one backend stand-in for the test run, with the app's server setting
 * pointed at it; users made through the backend as the login screen makes them; the device's
 * location and geocoder answers; and waiting on the main looper for network answers.
 */
public final class TestSupport {

    private static BackendServer server;
    private static int phoneSeq;
    private static Object processOf;

    /** The app's singletons, which keep the Context they were first made with. */
    private static final Class<?>[] SINGLETONS = {
            MySelfLocation.class, SearchLocation.class, SuggestionSearchLocation.class,
            HttpUpdateMyLocation.class, HttpRequestRegisterAndLogin.class, HttpRequestDistanceFriendQuery.class,
            HttpRequestDynamics.class, HttpRequestCityQuery.class, HttpRequestVisiableAndSearchFriends.class,
            HttpMutipartUploadImage.class, HttpUploadContentWithImage.class, HttpUrlConnImageLoader.class,
            HttpRequestManager.class, ImageLoader.class, PopwindowDistanceSelectUI.class,
            PopwindowSearchCityUI.class, PopwindowSelectTimeSeekBar.class, PopwindowSelectCameraOrPhoto.class,
            PopwindowShowScaleLargeImage.class};

    private TestSupport() {
    }

    /**
     * Each test runs in a new Application, as a new process would: the app's singletons are made
     * anew and answers still on their way to an earlier test are dropped.
     */
    public static synchronized void freshProcess() {
        if (processOf == RuntimeEnvironment.getApplication()) {
            return;
        }
        processOf = RuntimeEnvironment.getApplication();
        resetLocation();
        try {
            for (Class<?> type : SINGLETONS) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        HttpClientRequest.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .cancelAll((RequestQueue.RequestFilter) request -> true);
    }

    /** The backend stand-in on a free port of 127.0.0.1, with met.server pointing at it. */
    public static synchronized BackendServer server() {
        freshProcess();
        try {
            if (server == null) {
                server = BackendServer.start(0);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.setProperty("met.server", server.baseUrl());
        return server;
    }

    /** A phone number no other test has used in this run. */
    public static synchronized String newPhone() {
        phoneSeq++;
        return String.format(Locale.US, "1370%07d", phoneSeq);
    }

    /** POSTs data to /CalderioMET/name as the app does and returns the parsed answer. */
    public static JsonObject call(String name, String data) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server().baseUrl() + "/CalderioMET/" + name).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers (or logs in) a phone number on the backend; the answer carries u_id and token. */
    public static JsonObject register(String phone, String nickname) {
        call("getVerifyCode", "{\"phonenum\":\"" + phone + "\"}");
        JsonObject user = call("userLogin", "{\"phonenum\":\"" + phone + "\",\"code\":\"" + server().loginCode(phone) + "\"}");
        if (nickname != null) {
            call("modifySelfInfo", "{\"u_id\":\"" + uid(user) + "\",\"nickname\":\"" + nickname + "\"}");
        }
        return user;
    }

    public static String uid(JsonObject user) {
        return user.get("u_id").getAsString();
    }

    /** Registers a user and leaves the preferences a login leaves, so the app starts logged in. */
    public static JsonObject loggedIn(String nickname) {
        resetLocation();
        String phone = newPhone();
        JsonObject user = register(phone, nickname);
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferencedUtils.setString(ctx, "UserId", uid(user));
        SharedPreferencedUtils.setString(ctx, "username", phone);
        SharedPreferencedUtils.setString(ctx, "token", user.get("token").getAsString());
        SharedPreferencedUtils.setString(ctx, "nickName", nickname);
        SharedPreferencedUtils.setBoolean(ctx, "islogined", true);
        user.addProperty("phonenum", phone);
        return user;
    }

    /** Makes friend a friend of user (user's address book holds friend's number) at a position. */
    public static void befriend(JsonObject user, JsonObject friend, String name) {
        call("uploadContacts", "{\"u_id\":\"" + uid(user) + "\",\"contacts\":[{\"phonenum\":\""
                + friend.get("phonenum").getAsString() + "\",\"name\":\"" + name + "\"}]}");
    }

    /** Uploads a user's position as the app does (lon carries the latitude) in a city. */
    public static void placeOnBackend(JsonObject user, double latitude, double longitude, String city) {
        call("updateLocation", "{\"u_id\":\"" + uid(user) + "\",\"lon\":\"" + latitude + "\",\"lat\":\""
                + longitude + "\",\"city\":\"" + city + "\",\"district\":\"东城区\",\"address\":\"长安街\"}");
    }

    /**
     * Each test has a new Application, while the app's location singleton would go on reading an
     * earlier test's LocationManager: let the app make it anew.
     */
    public static void resetLocation() {
        try {
            java.lang.reflect.Field single = MySelfLocation.class.getDeclaredField("personLocation");
            single.setAccessible(true);
            MySelfLocation old = (MySelfLocation) single.get(null);
            if (old != null) {
                old.mLocationClient.stop();
            }
            single.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's GPS fix and what its geocoder says about that place. */
    public static void deviceAt(double latitude, double longitude, String city, String district, String street) {
        Context ctx = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.CHINA);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(city);
        address.setSubLocality(district);
        address.setThoroughfare(street);
        address.setAddressLine(0, city + district + street);
        address.setFeatureName(street);
        shadowOf(AndroidGeocoder.get(ctx)).setFromLocation(Collections.singletonList(address));
    }

    /**
     * Whether every request the app has handed to Volley is answered on the main thread (those
     * cancelled for an earlier test aside).
     */
    public static boolean allAnswered() throws ReflectiveOperationException {
        RequestQueue queue = HttpClientRequest.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        java.lang.reflect.Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> open = (Set<?>) current.get(queue);
        synchronized (open) {
            for (Object request : open) {
                if (!((Request<?>) request).isCanceled()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), or fails. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
