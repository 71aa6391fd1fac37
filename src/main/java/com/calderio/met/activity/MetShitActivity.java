/*
 * Shows the records returned by queryMetShit for the user id stored under "UserId", as a paged
 * list with pull-to-refresh and a load-more footer. Opening the screen cancels the notification
 * whose manager and id were stored through the static setters, and posts a MetShitPushEvent with
 * GONE. initList sends each request from a new thread with a row offset, and a successful page
 * goes to swapData, which clears on refresh, appends, and creates or notifies the adapter.
 * initView must run before initListener and initData, which use the views it looks up, and
 * initData must run before any refresh or load callback, since it creates metShitList.
 */
package com.calderio.met.activity;

import android.app.NotificationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.adapter.MetShitListAdapter;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.event.MetShitPushEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.QueryMetShitModel;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.utils.BitmapUtil;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.LoadFooterListView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 放屁纪录
 */
public class MetShitActivity extends BaseActivity {
    private TextView tvBtn_back;
    private TextView tv_desc_func;
    private TextView tvBtn_right;
     private ImageView img_met_shit;
    private LinearLayout ll_search_box;
    private SwipeRefreshLayout swipeRefreshLy_lv;
    private LoadFooterListView listView_dynamics;

    /**
     * Read once in initData; when null, every initList call only shows a toast and sends no
     * request.
     */
    private String uid;
    /**
     * Offset sent with each query: 0 for the first page or a refresh, otherwise the number of rows
     * already held.
     */
    private int visibleCount;
    /**
     * Static together with nm, so they can be set before this activity exists; initView cancels
     * that notification only when nm has been set.
     */
    private static int id;
    private static NotificationManager nm;
    /**
     * Backing list handed to the adapter; swapData changes it in place and never replaces it, so
     * the adapter keeps seeing the same object.
     */
    private List<QueryMetShitModel.MetShitModel> metShitList;
    private MetShitListAdapter adapter;

    /**
     * Its background shows the empty-list image while metShitList is empty and is cleared
     * otherwise, decided in initData, the refresh callback, the error listener and swapData.
     */
    private LinearLayout lineLay ;
    // 初始化控件
    @Override
    public void initView() {
        super.initView();
        // The rows' avatars are drawee views; the notification may open this screen first.
        Fresco.initialize(this);
        setContentView(R.layout.activity_dynamics);
        if(nm != null)
            nm.cancel(id);
        EventBus.getDefault().post(new MetShitPushEvent(MetShitPushEvent.GONE));
        lineLay = (LinearLayout) findViewById(R.id.lineLay);
        img_met_shit = (ImageView) findViewById(R.id.img_met_shit);
        // This screen reuses the activity_dynamics layout, so it makes the image and refresh
        // layout visible and hides the right button and the search box.
        img_met_shit.setVisibility(View.VISIBLE);
        swipeRefreshLy_lv = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLy_lv_shit);
        swipeRefreshLy_lv.setVisibility(View.VISIBLE);
        listView_dynamics = (LoadFooterListView) findViewById(R.id.listView_met_shit);

        tvBtn_back = (TextView) findViewById(R.id.tvBtn_back);
        tv_desc_func = (TextView) findViewById(R.id.tv_desc_func);
        tvBtn_right = (TextView) findViewById(R.id.tvBtn_right);
        tvBtn_right.setVisibility(View.GONE);
        ll_search_box = (LinearLayout) findViewById(R.id.ll_search_box);
        ll_search_box.setVisibility(View.GONE);
    }

    //设置监听
    @Override
    public void initListener() {
        super.initListener();

        tvBtn_back.setOnClickListener(this);
        swipeRefreshLy_lv.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh asks again from offset 0; swapData then drops the old rows because the
                // spinner is still running. The background below is chosen from the list as it
                // stands before the reply, since initList returns as soon as its thread starts.
                visibleCount = 0;
                initList(String.valueOf(visibleCount));
                if (metShitList.size() == 0) {
                    lineLay.setBackgroundDrawable(BitmapUtil.int2Drawable(mContext, R.mipmap.bg_metshit_null));
                } else {
                    lineLay.setBackgroundDrawable(null);
                }
            }
        });
     }

    //设置数据
    @Override
    public void initData() {
        super.initData();
        tv_desc_func.setText(R.string.big_met);
        tv_desc_func.setTextSize(15);
        // The empty-list image stays until a page with rows arrives.
        lineLay.setBackgroundDrawable(BitmapUtil.int2Drawable(mContext, R.mipmap.bg_metshit_null));

        uid = SharedPreferencedUtils.getString(mContext, "UserId");
        visibleCount = 0;
        metShitList = new ArrayList<>();

        initList(String.valueOf(visibleCount));
        listView_dynamics.setOnLoading(true);
        listView_dynamics.setInterface(new LoadFooterListView.ILoadListener() {
            @Override
            public void onLoad() {
                // More is requested only when rows are already listed, with the current row count
                // as offset, e.g. 20 rows held sends "20". loadComplete runs right after the
                // request starts, not when the page arrives.
                if (metShitList.size() != 0) {
                    visibleCount = metShitList.size();
                    initList(String.valueOf(visibleCount));
                    listView_dynamics.loadComplete();
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvBtn_back:
                finish();
                break;
            default:
                break;
        }
    }


    public void initList(final String count) {
        if (uid == null) {
            ToastHelper.showToastSafe("no uid ,login again");
        } else {
            // Issued from a new thread so initList returns at once; results reach this screen only
            // through the two listeners below.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    HttpRequestDynamics.getInstance(mContext).queryMetShit(uid, count,
                            new Response.Listener<QueryMetShitModel>() {
                                @Override
                                public void onResponse(QueryMetShitModel response) {
                                    // A reply with null content is dropped and leaves the list,
                                    // background and spinner as they are. Only errorCode "000000"
                                    // counts as success; any other code shows the reply's msg.
                                    if (response.content != null) {
                                        if ("000000".equals(response.errorCode)) {
                                            swapData(response.content);
                                        } else {
                                            ToastHelper.showToastSafe(response.msg);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ToastHelper.showToastSafe("请检查网络");
                                    // On a network error the spinner is stopped and the background
                                    // is chosen from the rows already held.
                                    swipeRefreshLy_lv.setRefreshing(false);
                                    if (metShitList.size() == 0) {
                                        lineLay.setBackgroundDrawable(BitmapUtil.int2Drawable(mContext, R.mipmap.bg_metshit_null));
                                    } else {
                                        lineLay.setBackgroundDrawable(null);
                                    }
                                }
                            });
                }
            }.start();
        }
    }

    /**
     * Merges one page into metShitList. An empty page changes nothing, unless it answers a
     * refresh: then the list shows empty and the spinner stops.
     */
    public void swapData(List<QueryMetShitModel.MetShitModel> list) {
        // Example: with 20 rows held, a refresh returning 15 rows clears the 20 and adds the 15; a
        // load-more returning 15 while not refreshing appends them, giving 35.
        if (swipeRefreshLy_lv.isRefreshing() && metShitList.size() != 0) {
            metShitList.clear();
        }
        if (list.size() != 0 || swipeRefreshLy_lv.isRefreshing()) {
            metShitList.addAll(list);
            // The adapter is created on the first page shown and keeps a reference to
            // metShitList, so later pages only need notifyDataSetChanged.
            if (adapter == null) {
                adapter = new MetShitListAdapter(mContext, metShitList);
                listView_dynamics.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            if (metShitList.size() == 0) {
                lineLay.setBackgroundDrawable(BitmapUtil.int2Drawable(mContext, R.mipmap.bg_metshit_null));
            } else {
                lineLay.setBackgroundDrawable(null);
            }
            // The spinner is stopped only when this branch runs, so an empty load-more page leaves
            // it untouched.
            swipeRefreshLy_lv.setRefreshing(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Kept statically so the next initView can cancel that notification.
     */
    public static void setNm(NotificationManager nm) {
        MetShitActivity.nm = nm;
    }

    public static void setId(int id) {
        MetShitActivity.id = id;
    }
}
