/*
 * Drives the login screen and every other activity under Robolectric, with TestSupport's server
 * answering the app's requests. The first test types a phone number and asks for a code. It then
 * polls the server until a code exists, enters it and logs in. After that it checks what the
 * preferences now hold and that the map screen shows the number. One test sets up a logged-in
 * state before the screen starts and expects it to forward at once. Another expects bad input to
 * raise only a toast, and the last builds each screen from its own intent and tears it down.
 */
package com.calderio.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calderio.met.R;
import com.calderio.met.TestSupport;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The app's start: the launcher's login form, the logged-in shortcut, and every screen opening. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Context ctx;

    @Before
    public void setUp() {
        // Kept so the assertions read the preferences through the same helper and context the app
        // writes with.
        ctx = RuntimeEnvironment.getApplication();
        // The result is dropped; only the call is needed before any activity is built.
        TestSupport.server();
    }

    @Test
    public void loggingInFromTheLauncherOpensTheMapWithTheSavedUser() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled in.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String phone = TestSupport.newPhone();
        ((EditText) login.findViewById(R.id.et_phone_num)).setText(phone);
        login.findViewById(R.id.tv_get_code).performClick();
        // The code is issued asynchronously, so it is polled from the server rather than read at
        // once.
        final String code = waitForCode(phone);
        ((EditText) login.findViewById(R.id.et_verify_code)).setText(code);
        login.findViewById(R.id.tv_login).performClick();
        // Finishing marks that the login answer was handled; checking the started activity before
        // that would find nothing.
        TestSupport.waitFor("login", () -> login.isFinishing());

        // getNextStartedActivity removes the intent from Robolectric's queue, so it can be read
        // only once.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful login must leave the phone as user name, a user id, a token and the
        // logged-in flag in the preferences.
        assertEquals(phone, SharedPreferencedUtils.getString(ctx, "username"));
        assertNotNull(SharedPreferencedUtils.getString(ctx, "UserId"));
        assertNotNull(SharedPreferencedUtils.getString(ctx, "token"));
        assertTrue(SharedPreferencedUtils.getBoolean(ctx, "islogined", false));

        // The map screen is built from the very intent the login screen produced, so whatever
        // extras it carried reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(phone, ((android.widget.TextView) main.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aLoggedInStartSkipsTheForm() {
        // The logged-in state is in place before onCreate runs, so the screen should forward to
        // the map screen and finish without waiting for the form.
        TestSupport.loggedIn("小明");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyOrMalformedPhoneNumberIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone field is still empty here, and the click must already be refused with a toast.
        login.findViewById(R.id.tv_get_code).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.et_phone_num)).setText("12345");
        // Cleared so the next check proves the second click raised its own toast and not the one
        // left from the first.
        ShadowToast.reset();
        login.findViewById(R.id.tv_get_code).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Neither refusal may close the screen or start another one.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void everyScreenOpensFromItsOwnStart() {
        // The returned user JSON supplies the id that the personal info screen is opened with.
        JsonObject me = TestSupport.loggedIn("小明");
        open(MainActivity.class, new Intent());
        // Screens that read extras get them here, so each is built the way it is reached in the
        // app.
        open(DynamicsActivity.class, new Intent().putExtra("FROM", "query_all_info"));
        open(NewDynamicActivity.class, new Intent());
        open(SelectImageActivity.class, new Intent());
        open(InputLocationActivity.class, new Intent());
        open(FriendsActivity.class, new Intent());
        open(MetShitActivity.class, new Intent());
        open(SuggestionActivity.class, new Intent());
        open(ServiceTreatyActivity.class, new Intent());
        open(DynamicPersonalInfoActivity.class, new Intent().putExtra("FRIEND_ID", TestSupport.uid(me)));
        // A single-entry list, so CLICK_POSITION 0 is its only valid index.
        ArrayList<String> images = new ArrayList<String>();
        images.add(TestSupport.server().baseUrl() + "/CalderioMET/upload/none.png");
        open(DisplayScaleImageActivity.class, new Intent().putStringArrayListExtra("LARGE_IMAGE_LIST", images)
                .putExtra("IS_NET_URL", true).putExtra("CLICK_POSITION", 0));
    }

    /**
     * Sets the target class on the given intent while keeping its extras. The screen is run to
     * resumed and must have a decor view, then it is paused, stopped and destroyed so no screen
     * stays alive into the next call. The simple class name is the assertion message, so a failure
     * names the screen that broke.
     */
    private static void open(Class<? extends Activity> screen, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        assertNotNull(screen.getSimpleName(), controller.get().getWindow().getDecorView());
        controller.pause().stop().destroy();
    }

    /**
     * Asks the server twice: inside the wait until a code for this phone exists, then once more to
     * return it.
     */
    private static String waitForCode(final String phone) {
        TestSupport.waitFor("login code", () -> TestSupport.server().loginCode(phone) != null);
        return TestSupport.server().loginCode(phone);
    }
}
