package com.calderio.met.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calderio.met.base.BaseActivity;
import com.calderio.met.base.BaseApplication;

/**
 * Resources, activity starts and the soft keyboard, without a Context from the caller.
 */
public class UIUtils {

    private static Context getContext() {
        return BaseApplication.getCurrentAppplicationContext();
    }

    /**
     * Starts from the activity in the foreground, else from the application as a new task.
     */
    public static void startActivity(Intent intent) {
        BaseActivity foreground = BaseActivity.getForegroundActivity();
        if (foreground != null) {
            foreground.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    public static String getString(int resId) {
        return getContext().getResources().getString(resId);
    }

    public static int getColor(int resId) {
        return getContext().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return getContext().getResources().getDrawable(resId);
    }

    /**
     * Focuses v and shows the keyboard for it once the view is in its window.
     */
    public static void showInputMethod(final View v) {
        v.requestFocus();
        v.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void hideInputMethod(View v, Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of act's window.
     */
    public static void hideInputMethod(Activity act) {
        View focus = act.getCurrentFocus();
        View v = focus != null ? focus : act.getWindow().getDecorView();
        hideInputMethod(v, act);
    }
}
