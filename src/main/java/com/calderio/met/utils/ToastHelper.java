package com.calderio.met.utils;

import android.widget.Toast;

import com.calderio.met.base.BaseApplication;

/**
 * Short toasts on the application context, callable from any thread.
 */
public class ToastHelper {

    /**
     * Shows text at once on the main thread; from another thread the toast is posted to it.
     */
    public static void showToastSafe(final String text) {
        if (android.os.Process.myTid() == BaseApplication.getMainThreadId()) {
            showToast(text);
        } else {
            BaseApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(text);
                }
            });
        }
    }

    private static void showToast(String text) {
        Toast.makeText(BaseApplication.getCurrentAppplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
