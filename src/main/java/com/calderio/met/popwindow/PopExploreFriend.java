package com.calderio.met.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.adapter.ExploreFriendAdapter;
import com.calderio.met.base.BaseDialog;
import com.calderio.met.dialog.ChoosePhotoDialog;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.net.HttpClientRequest;
import com.calderio.met.net.HttpRequestVisiableAndSearchFriends;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.LoadFooterListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找好友弹窗
 * A full-screen list of the user's friends and contacts, paged, with a keyword search. Choosing a
 * registered friend who shares a location reports the friend through LocationFriend and closes the
 * window; a contact without an account can be invited by SMS.
 */
public class PopExploreFriend implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    private PopupWindow popWin;
    private View currentViewLayout;
    private TextView btn_back;
    private EditText et_searchBar;
    private ImageView btn_clearEtContent;
    private LoadFooterListView listView_friend;
    private ProgressBar progressBar;// 初始加载好友进度条
    private ProgressBar searchProgressBar;// 搜索好友进度条
    private TextView noSearchFriend;
    private ExploreFriendAdapter adapter;
    private List<ExploreFriendModel> items = new ArrayList<ExploreFriendModel>();// 列表显示的好友
    private List<ExploreFriendModel> mAllFriends = new ArrayList<ExploreFriendModel>();// 分页加载的全部好友
    private int pageSize = 0;// 已加载的好友数
    private LocationFriend locationFriend;

    public interface LocationFriend {
        void onLocationFriend(ExploreFriendModel selectedFriend);
    }

    public PopExploreFriend(Context context) {
        mContext = context;
        initView();
        initListener();
        initDatas();
    }

    private void initView() {
        currentViewLayout = LayoutInflater.from(mContext).inflate(R.layout.popwindow_search_friends, null);
        btn_back = (TextView) currentViewLayout.findViewById(R.id.tv_Btn_back);
        et_searchBar = (EditText) currentViewLayout.findViewById(R.id.et_search_friend_name);
        btn_clearEtContent = (ImageView) currentViewLayout.findViewById(R.id.img_clear_et);
        listView_friend = (LoadFooterListView) currentViewLayout.findViewById(R.id.listView_friends);
        listView_friend.setOnLoading(true);
        progressBar = (ProgressBar) currentViewLayout.findViewById(R.id.explore_progressBar);
        noSearchFriend = (TextView) currentViewLayout.findViewById(R.id.no_friend_show);
        searchProgressBar = (ProgressBar) currentViewLayout.findViewById(R.id.explore_progressBar_search);

        listView_friend.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        popWin = new PopupWindow(mContext);
        popWin.setContentView(currentViewLayout);
        popWin.setWidth(ScreenUtils.getScreenWidth(mContext));
        popWin.setHeight(ScreenUtils.getScreenHeight(mContext));
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.bg_gray);
        popWin.setBackgroundDrawable(drawable);
    }

    private void initListener() {
        btn_back.setOnClickListener(this);
        btn_clearEtContent.setOnClickListener(this);
        et_searchBar.addTextChangedListener(mTextWatcher);
        listView_friend.setOnItemClickListener(this);
        listView_friend.setInterface(new LoadFooterListView.ILoadListener() {
            @Override
            public void onLoad() {
                requestExplore("" + pageSize);
            }
        });
    }

    private void initDatas() {
        adapter = new ExploreFriendAdapter(mContext, items);
        listView_friend.setAdapter(adapter);
        requestExplore("0");
    }

    public void setLocationFriendInterface(LocationFriend locationFriend) {
        this.locationFriend = locationFriend;
    }

    public void show(View parent) {
        popWin.showAtLocation(parent, Gravity.LEFT, 0, 0);
    }

    /**
     * 分页请求好友数据
     */
    private void requestExplore(final String pageNum) {
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("number", pageNum);
            String exploreUrl = HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/friendStateQuery");
            HttpRequestVisiableAndSearchFriends.getInstant(mContext).queryExploreFriend(json.toString(), exploreUrl, "ExploreFriend", null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    try {
                        JSONObject json = new JSONObject(response.toString());
                        int errorCode = Integer.parseInt(json.getString("errorCode"));
                        if (!json.has("content")) {
                            ToastHelper.showToastSafe("没有好友了");
                        } else if (errorCode == 0) {
                            List<ExploreFriendModel> tempList = new Gson().fromJson(json.getString("content"),
                                    new TypeToken<List<ExploreFriendModel>>() {
                                    }.getType());
                            pageSize += tempList.size();
                            if (tempList.size() > 0) {
                                mAllFriends.addAll(tempList);
                                // A search in progress keeps its results on screen.
                                if (et_searchBar.getText().length() == 0) {
                                    items.clear();
                                    items.addAll(mAllFriends);
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (mAllFriends.isEmpty()) {
                                noSearchFriend.setText("没有找到好友!");
                                noSearchFriend.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    progressBar.setVisibility(View.GONE);
                    listView_friend.setVisibility(View.VISIBLE);
                    if (Integer.parseInt(pageNum) > 0) {
                        listView_friend.loadComplete();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastHelper.showToastSafe("网络错误");
                    progressBar.setVisibility(View.GONE);
                    if (Integer.parseInt(pageNum) > 0) {
                        listView_friend.loadComplete();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据关键字查询好友
     */
    private void searchFriendsByKeyWords(final String keyWord) {
        searchProgressBar.setVisibility(View.VISIBLE);
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("name", keyWord);
            HttpRequestVisiableAndSearchFriends.getInstant(mContext).querySearchFriendByKeyWords(json.toString(), "搜索好友", null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    searchProgressBar.setVisibility(View.GONE);
                    // An answer for an older keyword is dropped.
                    if (!keyWord.equals(et_searchBar.getText().toString())) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(response.toString());
                        int errorCode = Integer.parseInt(json.getString("errorCode"));
                        List<ExploreFriendModel> tempList = new ArrayList<ExploreFriendModel>();
                        if (json.has("content") && errorCode == 0) {
                            tempList = new Gson().fromJson(json.getString("content"),
                                    new TypeToken<List<ExploreFriendModel>>() {
                                    }.getType());
                        }
                        adapter.setKeyword(keyWord);
                        items.clear();
                        items.addAll(tempList);
                        adapter.notifyDataSetChanged();
                        if (tempList.size() > 0) {
                            noSearchFriend.setVisibility(View.GONE);
                        } else {
                            noSearchFriend.setText("没有找到好友!");
                            noSearchFriend.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    searchProgressBar.setVisibility(View.GONE);
                    ToastHelper.showToastSafe("网络错误");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除搜索，还原全部好友
     */
    private void restoreData() {
        adapter.setKeyword(null);
        items.clear();
        items.addAll(mAllFriends);
        adapter.notifyDataSetChanged();
        noSearchFriend.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_Btn_back:
                popWin.dismiss();
                break;
            case R.id.img_clear_et:
                et_searchBar.setText("");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The load-more footer is not a friend.
        if (position >= items.size()) {
            return;
        }
        ExploreFriendModel selectedFriend = items.get(position);
        if (selectedFriend.friend_id == null || "".equals(selectedFriend.friend_id)) {
            showInviteDialog(selectedFriend.phonenum);
        } else if (selectedFriend.lbs_state == null || "1".equals(selectedFriend.lbs_state)) {
            showLBSDialog("您的好友已隐姓埋名。");
        } else if (selectedFriend.lat == null || selectedFriend.lon == null) {
            showLBSDialog("未获得好友位置信息!");
        } else {
            if (locationFriend != null) {
                locationFriend.onLocationFriend(selectedFriend);
            }
            popWin.dismiss();
        }
    }

    /**
     * 邀请未注册的好友
     */
    private void showInviteDialog(final String phoneNum) {
        BaseDialog inviteDialog = new BaseDialog(mContext, 0, "", "该好友还未注册账号，\n 是否邀请?", "Cancel",
                "Yes", new BaseDialog.OnSampleDialogListener() {
                    @Override
                    public void btnLeft() {
                    }

                    @Override
                    public void btnRight() {
                        Uri smsToUri;
                        if (phoneNum != null && !"".equals(phoneNum)) {
                            smsToUri = Uri.parse("smsto:" + phoneNum);
                        } else {
                            smsToUri = Uri.parse("smsto:");
                        }
                        mContext.startActivity(new Intent(Intent.ACTION_SENDTO, smsToUri));
                    }
                });
        inviteDialog.show();
    }

    private void showLBSDialog(String msg) {
        ChoosePhotoDialog dialog = new ChoosePhotoDialog(mContext, 1, msg, "OK", new BaseDialog.onEasyDialogListener() {
            @Override
            public void titleClick() {
            }

            @Override
            public void okClick() {
            }
        });
        dialog.show();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                btn_clearEtContent.setVisibility(View.VISIBLE);
                searchFriendsByKeyWords(s.toString());
            } else {
                btn_clearEtContent.setVisibility(View.GONE);
                restoreData();
            }
        }
    };
}
