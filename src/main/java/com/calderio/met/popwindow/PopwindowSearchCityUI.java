/*
 * Builds and drives a full-screen city picker popup that is shared as a single instance until
 * dismissed. Construction inflates the layout and wraps it in a PopupWindow. It loads recent
 * cities from storage, fetches the hot-city list over the network on a worker thread, and then
 * wires the click and text listeners. A city can come from the hot grid, the recent grid or a
 * typed search against the local database; each path closes the popup and reports the name through
 * SelectedCityInterface. Dismissing the popup clears the shared instance, so the next getInstance
 * call rebuilds everything and fetches again.
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.activity.MainActivity;
import com.calderio.met.adapter.CityListAdapter;
import com.calderio.met.adapter.PopWindowSearchCityAdapter;
import com.calderio.met.interfaces.DisplayMainActivityHeaderAndFooterLayout;
import com.calderio.met.model.QueryCityFriendModel;
import com.calderio.met.net.HttpRequestCityQuery;
import com.calderio.met.utils.DBUtils;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.StringUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopwindowSearchCityUI implements View.OnClickListener {

    /**
     * Shared instance; set by getInstance and reset to null in onDismiss.
     */
    private static PopwindowSearchCityUI popwindowSearchCity;
    private Context mContext;
    private PopupWindow popWin;
    private View currentViewLayout;

    private TextView btn_back; // 返回关闭选择城市对话框
    private TextView btn_cancel; // 取消选择城市对话框
    private RelativeLayout rl_searchBarShow; // 显示搜索
    private RelativeLayout rl_searchBarExecute; // 执行输入搜索
    private EditText et_searchCity;

    private List<String> recentList; // 最近使用的城市列表
    private List<String> hotList; // 热门城市列表

    private GridView gridView_recentCityList; // 最近城市列表
    private GridView gridView_hotCityList; // 热门城市列表
    private ListView list_searched_cities;
    private LinearLayout ll_cities_content; // 城市列表区域
    private DisplayMainActivityHeaderAndFooterLayout displayLayoutInterface;
    private SelectedCityInterface selectedCityInterface;

    private PopWindowSearchCityAdapter hotCityAdapter;
    private PopWindowSearchCityAdapter recentCityAdapter;
    private CityListAdapter cityListAdapter;
    /**
     * Results of the current typed query; cleared and refilled in place on each non-empty edit
     * rather than replaced, and swapSearchedData then refreshes the adapter.
     */
    private List<CharSequence> searchResults;

    /**
     * Returns the existing instance, creating it with the given context only when none exists; a
     * context passed while an instance is alive is ignored. Because onDismiss clears the field, a
     * fresh instance is built after the popup closes.
     */
    public static PopwindowSearchCityUI getInstance(Context mContext){
        if (popwindowSearchCity == null){
            popwindowSearchCity = new PopwindowSearchCityUI(mContext);
        }
        return popwindowSearchCity;
    }

    /**
     * Order matters: initView finds the grids that initDatas attaches adapters to, and
     * initListener registers on those same views.
     */
    private PopwindowSearchCityUI(Context mContext){
        this.mContext = mContext;
        searchResults = new ArrayList<>();
        initView();
        initDatas();
        initListener();
    }

    private void initView(){
        currentViewLayout = LayoutInflater.from(mContext).inflate(R.layout.popwindow_select_city, null);
        ll_cities_content = (LinearLayout) currentViewLayout.findViewById(R.id.ll_cities_content);
        btn_back = (TextView) currentViewLayout.findViewById(R.id.tv_Btn_back);
        rl_searchBarShow = (RelativeLayout) currentViewLayout.findViewById(R.id.rl_search_bar_show);
        rl_searchBarExecute = (RelativeLayout) currentViewLayout.findViewById(R.id.rl_search_bar_execute);
        et_searchCity = (EditText) currentViewLayout.findViewById(R.id.et_search_city_name);
        btn_cancel = (TextView) currentViewLayout.findViewById(R.id.btn_cancel);
        gridView_recentCityList = (GridView) currentViewLayout.findViewById(R.id.gridview_recent_city_list);
        gridView_hotCityList = (GridView) currentViewLayout.findViewById(R.id.gridview_hot_city_list);
        list_searched_cities = (ListView) currentViewLayout.findViewById(R.id.list_searched_cities);
        initPopWindow();
    }

    /**
     * Sizes the window to the full screen and makes it focusable so the search EditText can
     * receive keyboard input.
     */
    private void initPopWindow(){
        popWin = new PopupWindow(mContext);
        popWin.setContentView(currentViewLayout);
        popWin.setWidth(ScreenUtils.getScreenWidth(mContext));
        popWin.setHeight(ScreenUtils.getScreenHeight(mContext));
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        /* 设置背景图片， 点击Back键的时候可以消失*/
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.bg_gray);
        popWin.setBackgroundDrawable(drawable);
        // On dismiss the header and footer are shown again when a callback is set, and the shared
        // instance is dropped so getInstance builds a new one.
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (displayLayoutInterface != null){
                    displayLayoutInterface.displayHeaderAndFooterLayout();
                }
                popwindowSearchCity = null;
            }
        });
    }

    /**
     * Recent cities load synchronously from storage. The hot list comes from a server request
     * started on a new thread, and until its response arrives the hot grid has no adapter and
     * shows nothing.
     */
    private void initDatas(){
        recentList = StringUtils.getRecentCities(mContext);
        recentCityAdapter = new PopWindowSearchCityAdapter(mContext, recentList);
        gridView_recentCityList.setAdapter(recentCityAdapter);

        // 进行jsonObject解析
        new Thread(){
            @Override
            public void run() {
                super.run();
                // 查询城市好友
                HttpRequestCityQuery.getInstance(mContext).queryCity(SharedPreferencedUtils.getString(mContext, "UserId"), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            // The response is read as a JSON string with a msg field and a content
                            // array of city names; the specific no-friends message only shows a
                            // toast and leaves the hot grid empty.
                            JSONObject jsonObject = new JSONObject((String)response);
                            if (jsonObject.getString("msg").equals("该用户没有好友!")){
                                ToastHelper.showToastSafe("您不曾选择城市，您也没有好友");
                            }else {
                                JSONArray jsonArray = jsonObject.getJSONArray("content");
                                List<String> list = new ArrayList<String>();
                                for (int i = 0; i < jsonArray.length(); i++){
                                    // Full names: the adapter cuts long ones for display only.
                                    list.add(jsonArray.getString(i));
                                }
                                swapData(list);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtils.e("解析json失败");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e("查询城市失败");
                    }
                });
            }
        }.start();
    }

    /**
     * 绑定监听器
     */
    private void initListener(){
        btn_back.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        rl_searchBarShow.setOnClickListener(this);
        // Position 0 is the empty placeholder that swapData inserted, standing for the user's
        // stored local city; it is reported without being saved to the recent list, and its
        // friends are queried directly. Other positions index hotList and are saved as recent,
        // with no friend query.
        gridView_hotCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closecityPopWin();
                if (position == 0){
                    MobclickAgent.onEvent(mContext, "event_main_citychoose_location");
                    String localCity = SharedPreferencedUtils.getString(mContext, "city");
                    getCityFriends(localCity);
                    if (selectedCityInterface != null){
                        selectedCityInterface.onSelectedCity(localCity);
                    }
                }else {
                    MobclickAgent.onEvent(mContext, "event_main_citychoose_other");
                    // Example: a server list A, B becomes an empty entry followed by A, B, so
                    // tapping position 2 picks B.
                    String choosedCity = hotList.get(position);
                    StringUtils.saveRecentCity(mContext, choosedCity);
                    if (selectedCityInterface != null){
                        selectedCityInterface.onSelectedCity(choosedCity);
                    }
                }
            }
        });
        gridView_recentCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closecityPopWin();
                // The recent grid has no placeholder, so position maps straight to recentList; the
                // city is saved again and its friends are requested on a worker thread.
                final String choosedCity = recentList.get(position);
                StringUtils.saveRecentCity(mContext, choosedCity);
                if (selectedCityInterface != null){
                    selectedCityInterface.onSelectedCity(choosedCity);
                }
                //请求好友
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        getCityFriends(choosedCity);
                    }
                }.start();

            }
        });
        et_searchCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty input is skipped, so clearing the box leaves the last results on screen.
                // Input that StringUtils.isChinese accepts is matched against city names, anything
                // else against pinyin initials.
                if (s.length() != 0){
                    String input = s.toString();
                    if (StringUtils.isChinese(input)){
                        searchResults.clear();
                        searchResults.addAll(DBUtils.queryCityByCityname(mContext, input));
                    }else {
                        searchResults.clear();
                        searchResults.addAll(DBUtils.queryCityByPinyinFirst(mContext, input));
                    }
                    swapSearchedData();
                }
            }
        });

    }

    /**
     * 显示城市选择弹窗
     * @param v 用于获取窗口的view
     */
    public void showCityPopWin(View v){
        // The anchor view only supplies the window to attach to; the popup is placed at the left
        // edge with no offset.
        popWin.showAtLocation(v, Gravity.LEFT, 0, 0);
    }

    public void closecityPopWin(){
        popWin.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_Btn_back:
                // 点击了返回
                closecityPopWin();
                break;
            // Switches to search mode: hides the recent and hot grids, shows the result list and
            // opens the keyboard, clearing the text first so no earlier query is kept.
            case R.id.rl_search_bar_show:
                MobclickAgent.onEvent(mContext, "event_main_citychoose_search");
                et_searchCity.setText("");
                rl_searchBarShow.setVisibility(View.GONE);
                rl_searchBarExecute.setVisibility(View.VISIBLE);
                ll_cities_content.setVisibility(View.GONE);
                list_searched_cities.setVisibility(View.VISIBLE);
                UIUtils.showInputMethod(et_searchCity);
                break;
            // Reverses search mode. The cast requires mContext to be a MainActivity, otherwise
            // this throws ClassCastException; the thread pauses 100 ms after hiding the keyboard
            // before the views are swapped back.
            case R.id.btn_cancel:
                UIUtils.hideInputMethod(currentViewLayout, (MainActivity) mContext);
                SystemClock.sleep(100);
                et_searchCity.setText("");
                rl_searchBarShow.setVisibility(View.VISIBLE);
                rl_searchBarExecute.setVisibility(View.GONE);
                ll_cities_content.setVisibility(View.VISIBLE);
                list_searched_cities.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 展示服务器查询到的热门城市
     * @param list 请求到的结果字符串
     */
    private void swapData(List<String> list){

        // Keeps the caller's list and inserts an empty string at index 0, shifting every server
        // city by one; the hot grid click handler relies on this offset.
        hotList = list;
        // gridView第一行显示本地城市
        hotList.add(0, "");
        hotCityAdapter = new PopWindowSearchCityAdapter(mContext, hotList, "hotadaptertag");
        gridView_hotCityList.setAdapter(hotCityAdapter);
    }

    /**
     * 展示自动搜索到的城市列表
     */
    private void swapSearchedData(){
        // The adapter and its item listener are created once, on the first non-empty input; later
        // edits only call notifyDataSetChanged, because searchResults is mutated in place.
        if (cityListAdapter == null){
            cityListAdapter =
                    new CityListAdapter(mContext, searchResults);
            list_searched_cities.setAdapter(cityListAdapter);
            list_searched_cities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    closecityPopWin();
                    String chooseCity = searchResults.get(position).toString();
                    // Every occurrence of the character 市 is removed, so a result of 杭州市 is saved
                    // and reported as 杭州.
                    if (chooseCity.contains("市")){
                        chooseCity = chooseCity.replace("市", "");
                    }
                    StringUtils.saveRecentCity(mContext, chooseCity);
                    if (selectedCityInterface != null){
                        selectedCityInterface.onSelectedCity(chooseCity);
                    }
                }
            });
        }else {
            cityListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获得选中城市的所有好友
     */
    private void getCityFriends(String city){
        // Falls back to an empty user id when none is stored.
        final String uid = SharedPreferencedUtils.getString(mContext, "UserId", "");
        HttpRequestCityQuery.getInstance(mContext).queryCityFriends(uid, city, new Response.Listener<QueryCityFriendModel>() {
            @Override
            public void onResponse(QueryCityFriendModel response) {
                // Any errorCode other than 000000 shows a no-friends toast, while a network error
                // shows a separate toast.
                if (response.errorCode.equals("000000")){
                    final List<QueryCityFriendModel.CityFriendModel> friendList = response.content;
                }else {
                    ToastHelper.showToastSafe("没有这个城市的好友");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastHelper.showToastSafe("查询失败，请检查网络");
            }
        });
    }

    public void setSelectedCityInterface(SelectedCityInterface selectedCityInterface){
        this.selectedCityInterface = selectedCityInterface;
    }
    /**
     * Receives the chosen city name; each of the three pickers calls it after closing the popup.
     */
    public interface SelectedCityInterface{
        void onSelectedCity(String selectCity);
    }

}
