/*
 * Builds LoginActivity under Robolectric with native graphics and, when a phone is given, fills it
 * in, requests a code, reads that code straight from the backend and logs in. settle pumps the
 * main looper between steps so network answers delivered on it are handled. Each screen is drawn
 * into a PNG. Whatever activity the login screen started is built from its intent, settled and
 * captured too.
 */
package com.calderio.met;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calderio.met.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Starts the app in its host: the launcher activity, against the backend named by -Dmet.server,
 * and saves the screen to target/screen-login.png. With -Dmet.phone it also logs that number in
 * (the backend hands the login code back, as its SMS stand-in) and saves target/screen-main.png.
 * Not part of the test suite: run it with -Dtest=AppRunner (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        if (System.getProperty("met.server") == null) {
            throw new IllegalStateException("start the backend and give -Dmet.server=http://127.0.0.1:8080");
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity shown = login;
        String phone = System.getProperty("met.phone");
        // The login steps run only while the launcher stays open; a finishing activity is left as
        // it is.
        if (phone != null && !login.isFinishing()) {
            ((EditText) login.findViewById(R.id.et_phone_num)).setText(phone);
            login.findViewById(R.id.tv_get_code).performClick();
            // Gives the code request up to 2 s before the code is read from the backend.
            settle(login, 2000);
            ((EditText) login.findViewById(R.id.et_verify_code)).setText(requestCode(phone));
            login.findViewById(R.id.tv_login).performClick();
            // Up to 10 s for login; the wait ends early once the activity finishes.
            settle(login, 10000);
        }
        save(login, "screen-login.png");
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next != null) {
            // Built from the same intent so its extras reach the next activity.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle(shown, 3000);
            save(shown, "screen-main.png");
        }
        System.out.println("[app] showing " + shown.getClass().getSimpleName());
    }

    /** The code as the user would read it from the SMS: the backend's answer carries it. */
    private static String requestCode(String phone) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("met.server")
                + "/CalderioMET/getVerifyCode").openConnection();
        conn.setDoOutput(true);
        // The body is form-encoded data= with a JSON value, as the app sends it.
        conn.getOutputStream().write(("data=" + URLEncoder.encode("{\"phonenum\":\"" + phone + "\"}", "UTF-8")).getBytes("UTF-8"));
        InputStream in = conn.getInputStream();
        // The \A delimiter makes the whole stream one token.
        String body = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("code").getAsString();
    }

    private static void settle(Activity activity, long millis) throws InterruptedException {
        // Sleeping between idles lets background network threads post their answers to the main
        // looper.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle handles whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At least 1 px each way, since createBitmap rejects a zero size and the decor may not be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[app] saved " + file.getAbsolutePath());
    }
}
