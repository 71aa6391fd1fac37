package com.calderio.met.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. onCreate sets mContext to the activity itself, then calls initView,
 * initListener and initData in that order; subclasses call setContentView inside initView.
 * Live activities are kept in a static list so killAll can close them.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    private static final List<BaseActivity> sActivities = new ArrayList<BaseActivity>();
    private static BaseActivity sForegroundActivity;

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        synchronized (sActivities) {
            sActivities.add(this);
        }
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sForegroundActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sForegroundActivity == this) {
            sForegroundActivity = null;
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (sActivities) {
            sActivities.remove(this);
        }
        if (sForegroundActivity == this) {
            sForegroundActivity = null;
        }
        super.onDestroy();
    }

    public void initView() {
    }

    public void initListener() {
    }

    public void initData() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The activity in the foreground, or null when none of the app's screens is resumed.
     */
    public static BaseActivity getForegroundActivity() {
        return sForegroundActivity;
    }

    /**
     * Finishes every live activity except those of the class except.
     */
    public static void killAll(Class<?> except) {
        List<BaseActivity> copy;
        synchronized (sActivities) {
            copy = new ArrayList<BaseActivity>(sActivities);
        }
        for (BaseActivity activity : copy) {
            if (activity.getClass() != except) {
                activity.finish();
            }
        }
    }
}
