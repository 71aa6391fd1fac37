/*
 * Shows the signed-in user's friends, loaded page by page from the server, with a search box that
 * temporarily swaps in server-side search results. initData binds the adapter to the shared items
 * list and asks for offset "0", and each footer load asks for the next offset held in pageSize.
 * Every response is sorted by pinyin initials with NameComparable and then regrouped by movePre
 * around a single divider row. Only paging results are copied into allItems, so clearing the
 * search can put the full list back. Tapping a row opens an SMS invite for unregistered contacts,
 * or a notice when a registered friend's location is hidden or missing.
 */
package com.calderio.met.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.adapter.PopWindowSearchFriendAdapter;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.base.BaseDialog;
import com.calderio.met.chinese2pinyin.PinYin;
import com.calderio.met.dialog.ChoosePhotoDialog;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.net.HttpRequestVisiableAndSearchFriends;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.view.LoadFooterListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The adapter keeps a reference to this exact list, so every update clears and refills it in
     * place and then notifies the adapter; assigning a new list here would leave the screen
     * showing stale rows.
     */
    private List<ExploreFriendModel> items = new ArrayList<ExploreFriendModel>();// 存储所有好友
    /**
     * Refreshed only by movePre(true), which runs on paging responses, so search results never
     * overwrite it; restoreData copies it back into items.
     */
    private List<ExploreFriendModel> allItems = new ArrayList<ExploreFriendModel>();// 临时保存全部好友，用于搜索后还原
    /**
     * Running count of friends received so far, sent as the "number" offset of the next page; for
     * example, after pages of 20 and 15 friends the next request sends "35". Failed requests leave
     * it unchanged.
     */
    private int pageSize = 0;
    private PopWindowSearchFriendAdapter adapter;
    /**
     * A single sentinel row flagged isDivide; movePre drops it while grouping and appends it
     * again, so the list never holds more than one divider.
     */
    private ExploreFriendModel divideItem;
    private LoadFooterListView mainListView;
    private ProgressBar progressBar;
    private TextView backView;
    private TextView noFriendView;
    private EditText et_searchBar;
    private ImageView btn_clearEtContent;
    private ProgressBar searchProgressBar;
    private TextView titleView;
    private ExploreFriendModel selectedFriend;
    private BaseDialog inviteDialog;
    private TextView hintSearchHint;

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_friends_avtivity);
        mainListView = (LoadFooterListView) this.findViewById(R.id.listView_friends);
        // Paging is switched on here; the text watcher switches it off while a search is typed,
        // and restoreData switches it on again.
        mainListView.setOnLoading(true);
        progressBar = (ProgressBar) this.findViewById(R.id.explore_progressBar);
        noFriendView = (TextView) this.findViewById(R.id.no_friend_show);
        backView = (TextView) this.findViewById(R.id.tv_Btn_back);
        et_searchBar = (EditText) this.findViewById(R.id.et_search_friend_name);
        btn_clearEtContent = (ImageView) this.findViewById(R.id.img_clear_et);
        searchProgressBar = (ProgressBar) this.findViewById(R.id.explore_progressBar_search);
        titleView = (TextView) this.findViewById(R.id.pop_title);
        titleView.setText("我的好友");
        hintSearchHint = (TextView) this.findViewById(R.id.tv_search_hint_view);
    }

    @Override
    public void initData() {
        super.initData();
        adapter = new PopWindowSearchFriendAdapter(this, items);
        mainListView.setAdapter(adapter);
        divideItem = new ExploreFriendModel();
        divideItem.isDivide = true;
        // The first page uses offset "0", so its response does not call loadComplete, because the
        // footer did not start that load.
        requestExplore("0");
    }

    @Override
    public void initListener() {
        super.initListener();
        backView.setOnClickListener(this);
        et_searchBar.setOnClickListener(this);
        et_searchBar.addTextChangedListener(mTextWatcher);
        btn_clearEtContent.setOnClickListener(this);
        this.findViewById(R.id.click_view).setOnClickListener(this);
        mainListView.setOnItemClickListener(this);
        // Footer loads reuse requestExplore with the accumulated pageSize as the offset.
        mainListView.setInterface(new LoadFooterListView.ILoadListener() {
            @Override
            public void onLoad() {
                // 下拉加载
                requestExplore("" + pageSize);
            }
        });
    }

    /**
     * Sends the user id and the keyword, and on a valid result replaces items with the matches
     * rather than appending to them. The keyword is passed to the adapter before the request goes
     * out. A response with content but a nonzero errorCode only hides the spinner, leaving the
     * current rows as they were.
     */
    private void searchFriendsByKeyWords(String keyWord) {// 根据关键字查询要找的好友
        searchProgressBar.setVisibility(View.VISIBLE);
        adapter.setKeyword(keyWord);
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("name", keyWord);
            HttpRequestVisiableAndSearchFriends.getInstant(mContext).querySearchFriendByKeyWords(json.toString(),
                    "搜索好友", null, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            searchProgressBar.setVisibility(View.GONE);
                            try {
                                JSONObject json = new JSONObject(response.toString());
                                int errorCode = Integer.parseInt(json.getString("errorCode"));
                                // A reply with no "content" key is treated as zero matches: the
                                // list is emptied and the empty-state text is shown.
                                if (!json.has("content")) {
                                    ToastHelper.showToastSafe("未搜索到好友");
                                    items.clear();
                                    adapter.notifyDataSetChanged();
                                    noFriendView.setText("没有找到好友!");
                                    noFriendView.setVisibility(View.VISIBLE);
                                } else {
                                    String content = json.getString("content");
                                    if (errorCode == 0) {// 表示正确获取到结果
                                        Gson gson = new Gson();
                                        List<ExploreFriendModel> friends = gson.fromJson(content,
                                                new TypeToken<List<ExploreFriendModel>>() {
                                                }.getType());

                                        if (friends.size() > 0) {
                                            noFriendView.setVisibility(View.GONE);
                                            items.clear();
                                            items.addAll(friends);
                                            // The sort runs before movePre, and movePre walks
                                            // items in order, so each group keeps its pinyin order
                                            // after regrouping.
                                            Collections.sort(items,
                                                    new NameComparable());
                                            // false keeps the allItems snapshot holding the full
                                            // paged list, not these search matches.
                                            movePre(false);
                                        } else {
                                            items.clear();
                                            adapter.notifyDataSetChanged();
                                            noFriendView.setText("没有找到好友!");
                                            noFriendView.setVisibility(View.VISIBLE);
                                        }

                                    }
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
     * pageNum is the offset as a string. New friends are appended to the rows already loaded,
     * which still include the divider, and the whole list is sorted and regrouped again.
     */
    private void requestExplore(final String pageNum) {// 获取要显示的好友
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("number", pageNum);
            LogUtils.d("json>>>>" + json.toString());
            HttpRequestVisiableAndSearchFriends.getInstant(mContext).queryExploreFriend(json.toString(),
                    com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.10:8080/CalderioMET/friendStateQuery"), "friends", null, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            LogUtils.e("接收到的数据为=====" + response.toString());
                            try {
                                JSONObject json = new JSONObject(response.toString());
                                int errorCode = Integer.parseInt(json.getString("errorCode"));
                                if (!json.has("content")) {
                                    ToastHelper.showToastSafe("没有好友了");
                                } else {
                                    String content = json.getString("content");
                                    if (errorCode == 0) {// 表示正确获取到结果
                                        Gson gson = new Gson();
                                        List<ExploreFriendModel> friends = gson.fromJson(content,
                                                new TypeToken<List<ExploreFriendModel>>() {
                                                }.getType());
                                        // Added before the empty check, so an empty page adds zero
                                        // and the next footer load repeats the same offset.
                                        pageSize = pageSize + friends.size();

                                        if (friends.size() > 0) {
                                            items.addAll(friends);
                                            Collections.sort(items,
                                                    new NameComparable());
                                            movePre(true);
                                        } else {
                                            noFriendView.setText("没有找到好友!");
                                            noFriendView.setVisibility(View.VISIBLE);
                                        }

                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs after every success reply, including ones without content or
                            // with a nonzero errorCode, so the first-load spinner never stays on
                            // screen.
                            progressBar.setVisibility(View.GONE);
                            mainListView.setVisibility(View.VISIBLE);
                            // Only footer-triggered loads, meaning offsets above zero, are closed
                            // with loadComplete.
                            if (Integer.parseInt(pageNum) > 0) {
                                mainListView.loadComplete();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ToastHelper.showToastSafe("网络错误");
                            progressBar.setVisibility(View.GONE);
                            mainListView.setVisibility(View.VISIBLE);
                            if (Integer.parseInt(pageNum) > 0) {
                                mainListView.loadComplete();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits items into three buckets and rebuilds the list as registered friends whose status is
     * not "1", then those with status "1", then the divider, then unregistered contacts. For
     * example, [A(id, status "1"), B(no id), C(id, status "0")] becomes [C, A, divider, B]. The
     * divider is appended even when there are no unregistered contacts.
     */
    private void movePre(Boolean isFullList) {// 对好友合并并排序处理
        List<ExploreFriendModel> registered = new ArrayList<ExploreFriendModel>();// 状态不为1的已注册好友
        List<ExploreFriendModel> unregistered = new ArrayList<ExploreFriendModel>();// 未注册的好友，放在分割线之后
        List<ExploreFriendModel> visible = new ArrayList<ExploreFriendModel>();// 状态为1的已注册好友
        for (int i = 0; i < items.size(); i++) {
            // The old divider is skipped here because it is added back exactly once below.
            if (!items.get(i).isDivide) {
                // A null or empty friend_id marks a contact without an account.
                if (items.get(i).friend_id != null && !"".equals(items.get(i).friend_id)) {
                    if ("1".equals(items.get(i).status)) {
                        visible.add(items.get(i));
                    } else {
                        registered.add(items.get(i));
                    }
                } else {
                    unregistered.add(items.get(i));
                }
            }
        }
        items.clear();
        items.addAll(registered);
        items.addAll(visible);
        items.add(divideItem);
        items.addAll(unregistered);
        adapter.notifyDataSetChanged();
        // Only paging calls pass true, so the restore snapshot always reflects the full list and
        // never a filtered one.
        if (isFullList) {
            allItems.clear();
            allItems.addAll(items);
        }

        registered.clear();
        unregistered.clear();
        visible.clear();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_Btn_back:
                finish();
                break;

            case R.id.img_clear_et:// 清除
                // setText("") also fires mTextWatcher, whose empty-text branch hides the clear
                // button and restores the list; the explicit restoreData call then produces the
                // same result.
                et_searchBar.setText("");
                restoreData();
                break;

            // Swaps the static hint for the editable field, focuses it and opens the soft
            // keyboard, then plays the hint's slide-and-fade animation.
            case R.id.click_view:
                hintSearchHint.setVisibility(View.GONE);
                et_searchBar.setVisibility(View.VISIBLE);
                et_searchBar.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) et_searchBar.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_searchBar, 0);
                anim();
                break;
            default:
                break;
        }
    }

    /**
     * Puts back the full paged list, turns footer paging on again and clears the adapter's
     * keyword. items is refilled in place because the adapter holds it.
     */
    private void restoreData() {// 初始化搜索还原数据
        mainListView.setOnLoading(true);
        adapter.setKeyword(null);
        items.clear();
        items.addAll(allItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 点击条目
        // Positions at or beyond the data size belong to the loading footer, not to a friend.
        if (position >= items.size()) {// 加载中的底部栏不是好友
            return;
        }
        selectedFriend = items.get(position);
        // Tapping the divider also reaches this branch, since the sentinel's friend_id is never
        // set here.
        if (selectedFriend.friend_id == null || "".equals(selectedFriend.friend_id)) {
            showInviteDialog(selectedFriend.phonenum);
        } else {
            // A null lbs_state and a state of "1" both show the hidden-friend notice. For any
            // other state, a notice appears only when lat or lon is null; otherwise the tap does
            // nothing further.
            if (selectedFriend.lbs_state == null) {
                showLBSDialog("您的好友已隐姓埋名。");
            } else {
                if ("1".equals(selectedFriend.lbs_state)) {
                    showLBSDialog("您的好友已隐姓埋名。");
                } else {
                    if(selectedFriend.lat == null || selectedFriend.lon == null){
                        showLBSDialog("未获得好友位置信息!");
                    }
                }
            }
        }
    }

    /**
     * Both buttons record an analytics event. Yes opens an SMS compose screen addressed to
     * phoneNum, or with no recipient when the number is null or empty.
     */
    public void showInviteDialog(final String phoneNum) {// 邀请未注册的好友
        inviteDialog = new BaseDialog(mContext, 0, "", "该好友还未注册账号，\n 是否邀请?", "Cancel",
                "Yes", new BaseDialog.OnSampleDialogListener() {
                    @Override
                    public void btnLeft() {// 取消对话框
                        MobclickAgent.onEvent(mContext, "event_self_visible_other_no");
                    }

                    @Override
                    public void btnRight() {// 确定对话框
                        MobclickAgent.onEvent(mContext, "event_self_visible_other_yes");
                        Intent mIntent;
                        if (phoneNum != null && !"".equals(phoneNum)) {
                            Uri smsToUri = Uri.parse("smsto:" + phoneNum);
                            mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                        } else {
                            mIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        }

                        startActivity(mIntent);
                    }
                });
        inviteDialog.show();
    }

    /**
     * A one-button message dialog; its callbacks are empty, so the click handlers add no action of
     * their own.
     */
    public void showLBSDialog(String msg){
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

    /**
     * Raw Comparator, so any pair where either side is not an ExploreFriendModel compares as
     * equal.
     */
    private class NameComparable implements Comparator {// 按名字拼音首字母排序，无拼音的排在最后

        public int compare(Object lhs, Object rhs) {
            if (!(lhs instanceof ExploreFriendModel) || !(rhs instanceof ExploreFriendModel)) {
                return 0;
            }
            ExploreFriendModel model1 = (ExploreFriendModel) lhs;
            ExploreFriendModel model2 = (ExploreFriendModel) rhs;

            String pinYin1 = PinYin.getPinYinFirst(model1.name);
            String pinYin2 = PinYin.getPinYinFirst(model2.name);
            // A null pinyin becomes a long run of 'Z', so under String.compareTo such names sort
            // after initials made of uppercase A–Y. For example, "LS" against null compares "LS"
            // with "ZZZ…" and returns a negative value. Two null names compare as equal.
            if (pinYin1 == null) {
                pinYin1 = "ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ";
            }
            if (pinYin2 == null) {
                pinYin2 = "ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ";
            }

            return pinYin1.compareTo(pinYin2);
        }
    }

    /**
     * Each edit turns off footer paging. Non-empty text sends a search with the whole current
     * text, and empty text restores the full list.
     */
    public TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
            mainListView.setOnLoading(false);//停止下拉加载
            // count is the number of characters just inserted, so the clear button appears on
            // typing but not on deletions.
            if (count > 0) {
                btn_clearEtContent.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // When the text becomes empty, the clear button is hidden here and restoreData runs in
            // the else branch below.
            if (s.length() <= 0) {
                btn_clearEtContent.setVisibility(View.GONE);
            }
            if (s.length() > 0) {
                searchFriendsByKeyWords(s.toString());
            } else {
                restoreData();
            }
        }
    };

    /**
     * Runs two animations together for 300 ms: a slide left by the hint's current x, ending at its
     * parent's left edge, and a fade from fully opaque to transparent. For example, a hint at x =
     * 120 moves 120 px left. AnimationSet(false) lets each animation keep its own interpolator.
     */
    private void anim() {
        AnimationSet animationSet = new AnimationSet(false);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, -hintSearchHint.getX(), 0, 0);
        translateAnimation.setDuration(300);
        animationSet.addAnimation(translateAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);

        hintSearchHint.startAnimation(animationSet);
    }
}
