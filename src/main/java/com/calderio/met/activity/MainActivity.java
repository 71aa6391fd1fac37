package com.calderio.met.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calderio.met.R;
import com.calderio.met.adapter.AwatarViewPagerAdapter;
import com.calderio.met.adapter.ManyFriendAdapter;
import com.calderio.met.baidumap.MakeOverlayThread;
import com.calderio.met.baidumap.MySelfLocation;
import com.calderio.met.baidumap.SearchLocation;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.base.BaseApplication;
import com.calderio.met.base.BaseDialog;
import com.calderio.met.dialog.ChoosePhotoDialog;
import com.calderio.met.event.AddNewContacts;
import com.calderio.met.event.Location2LatlonEvent;
import com.calderio.met.event.MetShitPushEvent;
import com.calderio.met.event.NewDynamicNoticeEvent;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.model.DistancFriendsModel;
import com.calderio.met.model.ExploreFriendModel;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.model.QueryCityFriendModel;
import com.calderio.met.model.ResponseNewDynamicModel;
import com.calderio.met.model.SmallCityFriendModel;
import com.calderio.met.model.UserLoginOrRegModel;
import com.calderio.met.net.HttpMutipartUploadImage;
import com.calderio.met.net.HttpRequestDistanceFriendQuery;
import com.calderio.met.net.HttpRequestDynamics;
import com.calderio.met.net.HttpRequestRegisterAndLogin;
import com.calderio.met.net.HttpUpdateMyLocation;
import com.calderio.met.net.LoadingImage;
import com.calderio.met.photo.CropParams;
import com.calderio.met.popwindow.PopExploreFriend;
import com.calderio.met.popwindow.PopwindowClickByMapAvator;
import com.calderio.met.popwindow.PopwindowDistanceSelectUI;
import com.calderio.met.popwindow.PopwindowSearchCityUI;
import com.calderio.met.popwindow.PopwindowSearchVisibleFriendUI;
import com.calderio.met.receiver.MyBaiduSdkReceiver;
import com.calderio.met.service.ServiceSynchContacts;
import com.calderio.met.utils.BitmapUtil;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.HeadImageUtils;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.NetworkManagerUtil;
import com.calderio.met.utils.PhoneUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.StringUtils;
import com.calderio.met.utils.SystemUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.calderio.met.view.CircleImageView;
import com.calderio.met.view.DragLayout;
import com.calderio.met.view.MyRelativeLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaiduMap.OnMapTouchListener, AwatarViewPagerAdapter.OnClickAvatorListener, MySelfLocation.UpdatePersonPosMapDisplay, PopwindowDistanceSelectUI.ControlMainActivityDistanceListState, MyRelativeLayout.ShowAwatarInterface {

    /**
     * Map controller taken from mMapView in initView. Every overlay, camera move and map listener
     * in this class goes through it, so it is null until initView has run.
     */
    private BaiduMap baiduMap = null;
    private MapView mMapView = null;

    private DragLayout draglayout_menu;
    private MyRelativeLayout rl_mainContent;

    private ImageView btn_rightNext, btn_leftNext;
    private CircleImageView img_circle_header;
    private CircleImageView Img_CircleAvatar;
    private ImageView img_red_dot;

    private View rl_searchBar, ll_circleImgHeaderLayout;
    private TextView tv_right_title, tv_name;

    private ImageView btn_editName;

    private EditText et_name;

    private ImageView btn_personLocation, btn_cityLocation;

    private ViewPager viewPager_awatar;
    private AwatarViewPagerAdapter viewPager_awatar_adapter;

    private ImageView btn_distanceSelect;         //选择距离按钮
    /**
     * True while the distance popup is open. The distance button toggles it and changeState resets
     * it when the popup closes itself, which keeps the arrow icon in step with the popup.
     */
    private boolean isOpen = false;
    private RelativeLayout slide_menu_layout;       //左滑菜单布局
    private Bitmap selectDistanceIconUp;  //打开popupwindow距离
    private Bitmap selectDistanceIconDown; //关闭popupwindow距离

    private TextView tv_distanceValue; //距离显示
    private TextView tv_distanceDecr;  //距离描述
    private View rl_btnDistanceSelect;

    /**
     * Friends returned by the latest distance query, as handed to MakeOverlayThread. listAvator
     * holds the same entries minus the user's own and feeds the avatar pager.
     */
    private List<DistancFriendsModel.FriendModel> visibleFriendList;
    private List<DistancFriendsModel.FriendModel> listAvator;

    private ChoosePhotoDialog dialog;
    private CropParams params;

    MySelfLocation personLocation;

    private String uid;//个人Id

    private String phoneNum;


    /**
     * Id of the selected friend. Like nickNames and friendPhoneNum below, it is a final
     * one-element array whose slot is overwritten whenever a friend marker, pager avatar or
     * explore result is picked. The call and history buttons in onClick read it.
     */
    private final String[] friend_id = new String[1];
    /**
     * Set when the edit button opens the name field. The name is sent only while this is true, and
     * it is cleared only after the server reports success, so a failed save is sent again on the
     * next menu close.
     */
    private Boolean isModifyName = false;

    /**
     * Zoom hysteresis for city mode. At 0, zooming in to level 17 or more fetches individual
     * friends, and that success sets it to 1. At 1, zooming out below 17 fetches the clusters
     * again, and that reply resets it to 0. Each crossing therefore triggers a single request.
     */
    private int zoomRequest = 0;
    /**
     * City chosen through the city popup and sent with both city-mode requests; null until the
     * first Location2LatlonEvent.
     */
    private String currentCity = null;

    /**
     * Lets the async avatar download in makeFriendOverlay find the marker whose icon it should
     * replace, keyed by the friend's u_id.
     */
    private Map<String, Marker> markerByFriendId = new HashMap<String, Marker>();

    /**
     * A bare TextView added to the map view once in initView to serve as an anchor. Marker clicks
     * move it onto the marker so the dynamics popup can be shown against it.
     */
    private View popView;

    private RelativeLayout  mapOverlayLayout, rl_avatarInMap,manyFriendOverlayBg;
    /**
     * Whether the footer and bottom panel sit in their normal place. hidenBottom and showBottom
     * check and flip it, so each slide by one panel height happens once and the two views never
     * drift.
     */
    private Boolean isShowFooter = true;
    /**
     * Blocks a second dynamics request for a marker while one is pending. It is reset when a
     * request fails or the reply is empty; otherwise the next click refreshes it from
     * popAvator.isShow().
     */
    private Boolean isRequestNetwork = false;
    /**
     * Zoom level that matches the chosen distance, 13 for the default 2 km. The self-marker redraw
     * reuses it, so recentring keeps the distance view.
     */
    private int currentZoom = 13;
    private boolean isPosition = false;    //判断是否是第一次登陆的定位请求
    private CircleImageView overlayHeaderImgView;
    private SimpleDraweeView img_friendAvator;
    MarkerOptions markerOptions;
    /**
     * Last non-null position fix. It stays null until the first fix, and the callers that pass it
     * back to UpdatePersonPosMapDisplay rely on that method ignoring null.
     */
    private LatLng myPoint;
    /**
     * Thumbnail URL of the selected friend, passed to DynamicsActivity; null when the friend has
     * none.
     */
    private String Avatorthumb = null;
    /**
     * Forces the next UpdatePersonPosMapDisplay to redraw the self marker even when the user has
     * moved 500 m or less. That method resets it after use.
     */
    private boolean isClickPosition = false;

    /**
     * The MakeOverlayThread that refreshVisibleFriend started with the friend list and the map.
     * Each path that clears the map for new content stops it with setIsRunning(false) and drops
     * the reference first.
     */
    private MakeOverlayThread thread;
    private final String[] friendPhoneNum = new String[1];
    private final String[] nickNames = new String[1];
    private TextView tv_friendNickName;

    private PopwindowClickByMapAvator popAvator;

    private RelativeLayout rl_invisible_friends, rl_show_friends, rl_met_shit, rl_position, rl_groupAvator, rl_friendOpertor, rl_myselfOpertor;
    private RelativeLayout footerBar, bottomLayout;
    private ImageView img_btnPostInfo, img_btnDisplaySelfPostInfo, img_btnCallPhone, img_btnFriendPostInfo, img_red_remind_met_shit;

    /**
     * Handed to MakeOverlayThread; its handleMessage adds nothing to the base class behaviour.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Pixel height given to the cluster list. showSmallCityInfoListPop sets it before calling
     * popPoint, which needs it to keep the list above the footer.
     */
    private int manyPopViewH;

    /**
     * Screen size in pixels, filled in initView and used by popPoint for its edge limits.
     */
    static public int SCREENW, SCREENH;

    private MyBaiduSdkReceiver baiduSdkReceiver;

    /**
     * Map mode: 3 after centring on oneself, 2 while showing friends within a chosen distance, 1
     * while browsing a city. Zoom handling and showBottom act only in mode 1, and the first-login
     * friend refresh acts only in mode 2.
     */
    private int mapStatus;

    private ListView manyFriendsListView;

    /**
     * Backing list of ManyFriendAdapter. It is cleared and refilled in place so the adapter keeps
     * the same list object.
     */
    private List<SmallCityFriendModel> manyFriendDatas;

    private ManyFriendAdapter manyAdapter;

    @Override
    public void initView() {
        super.initView();
        // The map SDK is initialised before setContentView because the layout inflates the
        // MapView, which needs the SDK ready.
        SDKInitializer.initialize(BaseApplication.getCurrentAppplicationContext());
        //动态注册广播接收域
        this.baiduSdkReceiver = new MyBaiduSdkReceiver();
        // The receiver listens for three SDK status actions. It is unregistered in onDestroy, as
        // is the EventBus registration below.
        IntentFilter filter = new IntentFilter();
        filter.addAction("network error");
        filter.addAction("permission check error");
        filter.addAction("error_code");
        this.registerReceiver(this.baiduSdkReceiver, filter);
        //个推初始化
        PushManager.getInstance().initialize(this.getApplicationContext());
        // This registration is what lets the onEventMainThread handlers at the end of the class
        // receive events.
        EventBus.getDefault().register(this);
        Fresco.initialize(this);
        //umeng
        MobclickAgent.updateOnlineConfig(mContext);
        MobclickAgent.setDebugMode(true);

        setContentView(R.layout.activity_main);
        //界面显示
        SCREENH = ScreenUtils.getScreenHeight(this);
        SCREENW = ScreenUtils.getScreenWidth(this);
        dynamicDotView = findViewById(R.id.dynamic_dot);
        mMapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mMapView.getMap();//baiduMap初始化

        img_circle_header = (CircleImageView) findViewById(R.id.img_circle_header);//顶部头像
        Img_CircleAvatar = (CircleImageView) findViewById(R.id.circle_img_avator);//左滑菜单头像
        img_red_dot = (ImageView) findViewById(R.id.img_red_dot);
        rl_searchBar = findViewById(R.id.rl_search_bar);
        tv_right_title = (TextView) findViewById(R.id.tv_right_title);
        btn_distanceSelect = (ImageView) findViewById(R.id.btn_distance_select);
        btn_leftNext = (ImageView) findViewById(R.id.btn_left_next);
        btn_rightNext = (ImageView) findViewById(R.id.btn_right_next);
        //左滑菜单设置
        btn_editName = (ImageView) findViewById(R.id.img_edit_btn);
        slide_menu_layout = (RelativeLayout) findViewById(R.id.slide_menu_layout);
        tv_name = (TextView) findViewById(R.id.tv_name);
        et_name = (EditText) findViewById(R.id.et_name);
        //左下角定位layout
        btn_personLocation = (ImageView) findViewById(R.id.img_person_location);
        btn_cityLocation = (ImageView) findViewById(R.id.img_city_location);
        //viewPager控制显示layout
        viewPager_awatar = (ViewPager) findViewById(R.id.viewPager_awatar);
        //距离显示
        tv_distanceValue = (TextView) findViewById(R.id.tv_distance);
        tv_distanceDecr = (TextView) findViewById(R.id.tv_distance_decr);
        rl_btnDistanceSelect = findViewById(R.id.rl_distance_show);
        //侧滑菜单
        draglayout_menu = (DragLayout) findViewById(R.id.draglayout_menu);
        ll_circleImgHeaderLayout = findViewById(R.id.circle_img_header_layout);
        rl_mainContent = (MyRelativeLayout) findViewById(R.id.rl_main_content);

        //覆盖物其他view
        rl_avatarInMap = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.map_overlay_avatar, null);
        manyFriendOverlayBg = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.map_manyfriends_overlay_avatar, null);
        numManyView = (TextView) manyFriendOverlayBg.findViewById(R.id.overlay_many_friends);

        // List popup for a cluster marker. It is attached to the map view on demand and detached
        // on a map touch or a list item click.
        manyPopView = LayoutInflater.from(mContext).inflate(R.layout.popwindow_small_city_listview, null);
        manyFriendsListView = (ListView) manyPopView.findViewById(R.id.many_friends_listview);

        popView = new TextView(this);

        //缩放按钮和比例尺不显示
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);
        //覆盖物popwindow
        LatLng point = new LatLng(0, 0);

        initPopView(point, View.INVISIBLE, false);

        //下方操作按钮
        rl_invisible_friends = (RelativeLayout) findViewById(R.id.rl_invisible_friends);
        rl_show_friends = (RelativeLayout) findViewById(R.id.rl_show_friends);
        rl_met_shit = (RelativeLayout) findViewById(R.id.rl_met_shit);
        rl_position = (RelativeLayout) findViewById(R.id.rl_position);
        img_red_remind_met_shit = (ImageView) findViewById(R.id.img_red_remind_met_shit);

        rl_groupAvator = (RelativeLayout) findViewById(R.id.img_viewpager_layout);
        rl_friendOpertor = (RelativeLayout) findViewById(R.id.rl_firend_layout);
        rl_myselfOpertor = (RelativeLayout) findViewById(R.id.rl_meself_layout);

        // The screen starts on the self panel; updateBottomLayout later switches among these three
        // panels.
        rl_myselfOpertor.setVisibility(View.VISIBLE);
        rl_friendOpertor.setVisibility(View.GONE);
        rl_groupAvator.setVisibility(View.GONE);

        img_btnPostInfo = (ImageView) findViewById(R.id.img_post_info);
        img_btnDisplaySelfPostInfo = (ImageView) findViewById(R.id.img_myselt_history_info);
        img_btnCallPhone = (ImageView) findViewById(R.id.img_call_phone);
        img_btnFriendPostInfo = (ImageView) findViewById(R.id.img_post_info_history);
        tv_friendNickName = (TextView) findViewById(R.id.tv_friendname);
        img_friendAvator = (SimpleDraweeView) findViewById(R.id.img_friend_avator_bottom);
        // Template for a single friend's marker. overlayHeaderImgView inside it receives an avatar
        // before each render.
        mapOverlayLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.map_overlay_layout, null);
        overlayHeaderImgView = (CircleImageView) mapOverlayLayout.findViewById(R.id.overlay_header_image);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        footerBar = (RelativeLayout) findViewById(R.id.footer_layout_bar);
    }

    @Override
    public void initListener() {
        super.initListener();
        img_circle_header.setOnClickListener(this);
        rl_searchBar.setOnClickListener(this);
        Img_CircleAvatar.setOnClickListener(this);
        tv_right_title.setOnClickListener(this);
        rl_btnDistanceSelect.setOnClickListener(this);
        btn_leftNext.setOnClickListener(this);
        btn_rightNext.setOnClickListener(this);
        btn_editName.setOnClickListener(this);
        slide_menu_layout.setOnClickListener(this);
        btn_personLocation.setOnClickListener(this);
        btn_cityLocation.setOnClickListener(this);
        // The distance popup is given this activity as its state listener, which is how
        // changeState gets called when the popup closes.
        PopwindowDistanceSelectUI.getIntance(this).setStateInterface(this);
        // MyRelativeLayout calls back into showAwatar, which restores the top avatar and commits a
        // pending name edit.
        rl_mainContent.setShowAwatarInterface(this);
        setBaiduMapListener();
        //工具类监听
        draglayout_menu.setDragListener(new DragLayout.DragListener() {

            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onDrag(float percent) {

            }
        });

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // Checks only the last character. If StringUtils.isLegalNikeStr rejects it, the text
            // is cut back by one and the cursor moves to the end. The watcher is removed around
            // setText so its own change does not call afterTextChanged again. Example: "ab"
            // followed by a rejected character becomes "ab" with the cursor at 2. An empty field
            // is skipped.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() != 0) {
                    et_name.removeTextChangedListener(this);
                    boolean isLegal = StringUtils.isLegalNikeStr(editable.subSequence(editable.length() - 1, editable.length()));
                    if (!isLegal) {
                        et_name.setText(editable.toString().subSequence(0, editable.length() - 1));
                        et_name.setSelection(et_name.getText().length());
                    }
                    et_name.addTextChangedListener(this);
                }
            }
        });

        rl_invisible_friends.setOnClickListener(this);
        rl_show_friends.setOnClickListener(this);
        rl_met_shit.setOnClickListener(this);
        rl_position.setOnClickListener(this);
        img_btnPostInfo.setOnClickListener(this);
        img_btnDisplaySelfPostInfo.setOnClickListener(this);
        img_btnCallPhone.setOnClickListener(this);
        img_btnFriendPostInfo.setOnClickListener(this);
        manyFriendsListView.setOnItemClickListener(this);

    }

    @Override
    public void initData() {
        super.initData();
        // uid names the cached avatar file in initHeadImageAndName, so it has to be read before
        // that call.
        uid = SharedPreferencedUtils.getString(mContext, "UserId");
        draglayout_menu.setBackgroundResource(R.mipmap.bg_main_and_left);
        listAvator = new ArrayList<>();
        Intent intentService = new Intent(this, ServiceSynchContacts.class);
        startService(intentService);
        initHeadImageAndName();
        if (!NetworkManagerUtil.isNetworkAvailable(mContext)) {
            ToastHelper.showToastSafe("网络不可用,请检查网络");
        }
        // Location helper bound to this map. It delivers fixes to UpdatePersonPosMapDisplay
        // through the interface registered just below.
        personLocation = MySelfLocation.getIntance(baiduMap);
        selectDistanceIconUp = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_distance_up);
        selectDistanceIconDown = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_distance_select);
        personLocation.setUpdatePersonPosMapDisplayInterface(this);
        // Mode 3 lasts only until setDistanceValue at the end of this method switches to mode 2.
        mapStatus = 3;
        manyFriendDatas = new ArrayList<SmallCityFriendModel>();
        manyAdapter = new ManyFriendAdapter(mContext, manyFriendDatas);
        manyFriendsListView.setAdapter(manyAdapter);
        // Either starts location and reports GPS state "0", or asks the user to enable GPS.
        testGPS();//检查GPS是否开启
        // Opens on the 2 km view: setDistanceValue sets mode 2 and zoom 13, then starts the friend
        // query.
        setDistanceValue("2");

    }

    /**
     * Shows the user's avatar in the top bar and in the menu, taken from the cached ICON_<uid>.jpg
     * when that file exists. Otherwise the stored thumbnail URL is downloaded and the image passed
     * to HeadImageUtils.selfHeadSave with the same uid. The nickname label always comes from
     * preferences.
     */
    public void initHeadImageAndName() {
        //头像初始化
        File avatarFile = new File(mContext.getCacheDir().getPath(), "/ICON_" + uid + ".jpg");
        if (avatarFile.exists()) {
            String pathName = mContext.getCacheDir().getPath() + "/ICON_" + uid + ".jpg";
            Bitmap bmp = BitmapFactory.decodeFile(pathName);
            img_circle_header.setImageBitmap(bmp);
            Img_CircleAvatar.setImageBitmap(bmp);
        } else {

            LoadingImage loadingImage = new LoadingImage(mContext) {

                @Override
                public void response(Bitmap bitmap, boolean isImmediate) {
                    // A null bitmap leaves the current images in place and saves nothing.
                    if (bitmap != null) {
                        img_circle_header.setImageBitmap(bitmap);
                        Img_CircleAvatar.setImageBitmap(bitmap);
                        HeadImageUtils.selfHeadSave(mContext, bitmap, uid);
                    }
                }

                @Override
                public void error(VolleyError error) {
                    ToastHelper.showToastSafe("头像网络连接失败");
                }
            };
            loadingImage.download(SharedPreferencedUtils.getString(mContext, "userAvatorThumbUrl"), 0, 0);
        }
        // 用户名初始化
        String nickname = SharedPreferencedUtils.getString(mContext, "nickName");
        tv_name.setText(nickname);
    }

    /**
     * Recentres on the user; callers set isClickPosition first so the next fix redraws the self
     * marker. showBottom runs while mapStatus still holds the old mode, so leaving city mode (1)
     * slides the bar back before the mode becomes 3. The map is then cleared, location restarted,
     * the stored address shown, and calculateDistanceByLatLng uploads the position on a first
     * upload or after a move of more than 500 m.
     */
    private void location2Preson() {
        isPosition = true;
        showBottom();
        mapStatus = 3;
        baiduMap.clear();
        personLocation.startPosition();
        // The address is the stored city, district and street strings joined without separators.
        String address = SharedPreferencedUtils.getString(mContext, "city") + SharedPreferencedUtils.getString(mContext, "district") + SharedPreferencedUtils.getString(mContext, "address");
        tv_distanceDecr.setText(address);
        updateBottomLayout(true, false, false);
        calculateDistanceByLatLng();
        ToastHelper.showToastSafe("定位成功");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the menu background commits the name edit, as showAwatar does. An empty name
            // is refused and the old one restored; otherwise the keyboard is hidden and the name
            // sent, but only while an edit is in progress.
            case R.id.slide_menu_layout:
                if (TextUtils.isEmpty(et_name.getText().toString())) {
                    ToastHelper.showToastSafe("名字不能为空");
                    et_name.setText(tv_name.getText().toString());
                } else {
                    if (isModifyName) {
                        InputMethodManager inputManager = (InputMethodManager) et_name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
                        modifyUserName();
                    }
                }
                break;

            case R.id.circle_img_avator:
                MobclickAgent.onEvent(mContext, "event_self_head");
                changeHeadPic();
                break;
            case R.id.img_edit_btn:
                MobclickAgent.onEvent(mContext, "event_self_editname");
                isModifyName = true;
                editName(tv_name.getText().toString().trim());
                break;
            case R.id.rl_invisible_friends:
                //显示搜索popwindow
                showPopwindowOfSearchVisibleFriend();
                break;
            case R.id.rl_show_friends://搜索
                showPopExploreFriend();
                break;
            case R.id.rl_met_shit:
                Intent metShit = new Intent(this, MetShitActivity.class);
                UIUtils.startActivity(metShit);
                break;
            // If the overlay thread is still running, it is asked to stop and the relocation runs
            // from its runFinish callback, which also drops the reference. With no thread, or one
            // that is idle, the relocation runs at once.
            case R.id.img_person_location:
                if (thread != null) {
                    if (thread.getIsRunning()) {
                        thread.setIsRunning(false);
                        thread.setRunFinish(new MakeOverlayThread.ThreadRunFinish() {
                            @Override
                            public void runFinish() {
                                isClickPosition = true;
                                location2Preson();
                                thread = null;
                            }
                        });
                    } else {
                        isClickPosition = true;
                        location2Preson();
                    }
                } else {
                    isClickPosition = true;
                    location2Preson();
                }
                break;
            // The overlay thread is stopped before the city popup opens. getLatLngByAddressString
            // returns nothing here; the Location2LatlonEvent handler is what moves the map to a
            // chosen city.
            case R.id.img_city_location:
                if (thread != null) {
                    thread.setIsRunning(false);
                    thread = null;
                }
                PopwindowSearchCityUI.getInstance(this).showCityPopWin(v);
                PopwindowSearchCityUI.getInstance(this).setSelectedCityInterface(new PopwindowSearchCityUI.SelectedCityInterface() {
                    @Override
                    public void onSelectedCity(String cityName) {
                        SearchLocation searchLocation = new SearchLocation();
                        searchLocation.getLatLngByAddressString(cityName, cityName);
                    }
                });
                break;
            // Toggles the distance popup and swaps the arrow icon to match; isOpen records which
            // of the two states applies.
            case R.id.rl_distance_show:
                if (!isOpen) {
                    btn_distanceSelect.setImageBitmap(selectDistanceIconUp);
                    PopwindowDistanceSelectUI.getIntance(this).showDistancePopWin(v);
                    isOpen = true;
                } else {
                    btn_distanceSelect.setImageBitmap(selectDistanceIconDown);
                    PopwindowDistanceSelectUI.getIntance(this).closeDistancePopWin();
                    isOpen = false;
                }
                break;

            // Moves one page back and stays put at page 0.
            case R.id.btn_left_next:
                int currentPos = viewPager_awatar.getCurrentItem();
                if (currentPos > 0) {
                    viewPager_awatar.setCurrentItem(currentPos - 1);
                }
                break;

            // Moves one page forward and stops at the last page. Nothing happens before the first
            // friend query has built an adapter.
            case R.id.btn_right_next:
                int curPosition = viewPager_awatar.getCurrentItem();
                if (viewPager_awatar_adapter != null && curPosition < viewPager_awatar_adapter.getCount() - 1) {
                    viewPager_awatar.setCurrentItem(curPosition + 1);
                }
                break;
            // Dials the friend selected last. friendPhoneNum holds null until some friend has been
            // picked.
            case R.id.img_call_phone:
                MobclickAgent.onEvent(mContext, "event_main_person_call");
                phoneNum = friendPhoneNum[0];
                LogUtils.e("phoneNum-->" + phoneNum);
                PhoneUtils.callNumber(this, phoneNum);
                break;
            // Opens the selected friend's dynamics with the id, number, nickname and thumbnail
            // stored when that friend was picked.
            case R.id.img_post_info_history:
                MobclickAgent.onEvent(mContext, "event_main_person_memory");
                Intent dynamicIntentFriend = new Intent(this, DynamicsActivity.class);
                dynamicIntentFriend.putExtra("FROM", "query_friend_or_myself");
                dynamicIntentFriend.putExtra("FRIEND_ID", friend_id[0]);
                dynamicIntentFriend.putExtra("FRIEND_PHONE_NUM", friendPhoneNum[0]);
                dynamicIntentFriend.putExtra("CALL_PHONE_OR_DEL_FLAG", "CALL_PHONE_FLAG");
                dynamicIntentFriend.putExtra("FRIEND_NICKNAME", nickNames[0]);
                dynamicIntentFriend.putExtra("AVATOR_SAMLL", Avatorthumb);
                LogUtils.e("case R.id.img_post_info_history-->" + nickNames[0]);
                UIUtils.startActivity(dynamicIntentFriend);
                break;
            case R.id.img_post_info:
                MobclickAgent.onEvent(mContext, "event_main_person_publish");
                Intent postIntent = new Intent(this, NewDynamicActivity.class);
                UIUtils.startActivity(postIntent);
                break;
            // Own dynamics: no friend extras are sent, and the flag differs from the one in the
            // friend view.
            case R.id.img_myselt_history_info:
                MobclickAgent.onEvent(mContext, "event_main_person_memory");
                Intent dynamicIntentSelf = new Intent(this, DynamicsActivity.class);
                dynamicIntentSelf.putExtra("FROM", "query_friend_or_myself");
                dynamicIntentSelf.putExtra("CALL_PHONE_OR_DEL_FLAG", "DEL_INFO_FLAG");
                UIUtils.startActivity(dynamicIntentSelf);
                break;
            // Opens the menu only when it is closed and hides the top avatar; showAwatar shows the
            // avatar again.
            case R.id.img_circle_header:
                if (draglayout_menu.getStatus() == DragLayout.Status.Close) {
                    draglayout_menu.open();
                    ll_circleImgHeaderLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.rl_search_bar:
                MobclickAgent.onEvent(mContext, "event_main_seek");
                showPopExploreFriend();
                break;
            // Opening all dynamics clears the new-dynamics dot that NewDynamicNoticeEvent set.
            case R.id.tv_right_title:
                Intent intentDynamics = new Intent(this, DynamicsActivity.class);
                intentDynamics.putExtra("FROM", "query_all_info");
                UIUtils.startActivity(intentDynamics);
                dynamicDotView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the map view and undoes the receiver and EventBus registrations made in initView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        unregisterReceiver(baiduSdkReceiver);
        EventBus.getDefault().unregister(this);//解除注册组件
    }

    /**
     * GPS is checked on every resume, so coming back from settings or another screen repeats the
     * check and, while GPS stays off, its dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        MobclickAgent.onResume(this);
        testGPS();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Slides the footer bar and the bottom panel down by the panel's height over 200 ms. Both
     * views move by the same amount, so their spacing is kept. isShowFooter turns a second call
     * into a no-op.
     */
    private void hidenBottom() {
        if (isShowFooter) {
            isShowFooter = false;
            ObjectAnimator.ofFloat(footerBar, "y", footerBar.getY(), footerBar.getY() + bottomLayout.getHeight()).setDuration(200).start();
            ObjectAnimator.ofFloat(bottomLayout, "y", bottomLayout.getY(), bottomLayout.getY() + bottomLayout.getHeight()).setDuration(200).start();
        }
    }

    /**
     * Reverses hidenBottom, but only in city mode (1). That is the mode hidenBottom's only caller
     * sets, so the bar comes back exactly when that mode is left.
     */
    private void showBottom() {
        if (mapStatus == 1 && !isShowFooter) {
            isShowFooter = true;
            ObjectAnimator.ofFloat(footerBar, "y", footerBar.getY(), footerBar.getY() - bottomLayout.getHeight()).setDuration(200).start();
            ObjectAnimator.ofFloat(bottomLayout, "y", bottomLayout.getY(), bottomLayout.getY() - bottomLayout.getHeight()).setDuration(200).start();
        }
    }

    private View manyPopView;

    private TextView numManyView;


    /**
     * Opens the list of friends behind a cluster marker. Each row is 180 dp / 4 = 45 dp: two
     * friends give 90 dp, three give 135 dp, and any other count gives 180 dp. At most four rows
     * show at once, and longer lists scroll.
     */
    private void showSmallCityInfoListPop(Marker marker, List<SmallCityFriendModel> friends) {
        LatLng lt = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);

        int rowHeight = DensityUtils.dp2px(mContext, 180) / 4;

        if(friends.size() == 2){
            manyFriendsListView.getLayoutParams().height = 2 * rowHeight;
            manyPopViewH = 2*rowHeight;
        }else if(friends.size() == 3){
            manyFriendsListView.getLayoutParams().height = 3 * rowHeight;
            manyPopViewH = 3*rowHeight;
        }else{
            manyFriendsListView.getLayoutParams().height = 4 * rowHeight;
            manyPopViewH = 4*rowHeight;
        }

        // Refilling the shared list in place and then notifying is what updates the adapter.
        manyFriendDatas.clear();
        manyFriendDatas.addAll(friends);
        manyAdapter.notifyDataSetChanged();

        // The view is placed at the screen point returned by popPoint, with absoluteMode as the
        // last layout mode set on the builder.
        MapViewLayoutParams params = new MapViewLayoutParams.Builder().layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).point(popPoint(lt)).width(ViewGroup.LayoutParams.WRAP_CONTENT).height(ViewGroup.LayoutParams.WRAP_CONTENT).layoutMode(MapViewLayoutParams.ELayoutMode.absoluteMode).build();
        // Attached afresh on each cluster click; onTouch and onItemClick detach it.
        mMapView.addView(manyPopView, params);
    }

    /**
     * Turns the cluster marker's map position into a screen point for the list and pushes it back
     * from the edges. Example on a 1080 x 1920 screen, with dp2px scaling by 3 and four rows (540
     * px): the limits are 180 left, 900 right and 1920 - 300 - 540 = 1080 bottom. A marker at
     * (100, 500) gives x = 280 and, being above the bottom limit, y = 500 + 540 - 90 = 950. A
     * marker at (950, 1200) gives (770, 1050).
     */
    private Point popPoint(LatLng lt){

        Point p;
        int footerH = DensityUtils.dp2px(mContext, 100);
        int limitLeftX = DensityUtils.dp2px(mContext, 60);
        int limitBottomY = SCREENH - footerH - manyPopViewH;
        int limitRightX = SCREENW - DensityUtils.dp2px(mContext, 60);
        p = baiduMap.getProjection().toScreenLocation(lt);

        if(p.x < limitLeftX){
            p.x += limitLeftX;
        }

        if(p.x > limitRightX){
            p.x -= DensityUtils.dp2px(mContext, 60);
        }

        if(p.y > limitBottomY){
            p.y -= DensityUtils.dp2px(mContext, 50);
        }else{
            p.y += manyPopViewH - DensityUtils.dp2px(mContext, 30);
        }

        return p;
    }

    /**
     * Builds one marker for a group of nearby friends. A single friend gets the plain friend icon;
     * a larger group gets the cluster icon with its count. The first friend's details fill the
     * bundle, the whole group is stored under "manyfriend", and "ismanyfriend" tells the marker
     * click handler to open the list. The group must not be empty, since entry 0 is read;
     * makeSmallCityOverlay skips empty groups.
     */
    private MarkerOptions getMarkOptions(List<SmallCityFriendModel> friends) {
        BitmapDescriptor bitmapDes = null;

        if(friends.size() == 1){
            // The friend marker layout with the default avatar, as makeFriendOverlay draws it first.
            overlayHeaderImgView.setImageResource(R.mipmap.defualt_avator);
            mapOverlayLayout.setBackgroundResource(R.mipmap.bg_awatar_icon);
            Bitmap bitmap = BitmapUtil.getViewLayoutToBitmap(this, mapOverlayLayout);
             bitmapDes = BitmapDescriptorFactory.fromBitmap(bitmap);
        }

        if(friends.size() > 1){
           manyFriendOverlayBg.setBackgroundResource(R.mipmap.bg_more_people);
           // The count is written into the template before it is rendered, so this call has to
           // come before the bitmap capture.
           overlayRightNum(friends.size());
           Bitmap manyFriendsBt = BitmapUtil.getViewLayoutToBitmap(this, manyFriendOverlayBg);
           bitmapDes = BitmapDescriptorFactory.fromBitmap(manyFriendsBt);
        }

        SmallCityFriendModel friend = friends.get(0);
        LatLng latlng = new LatLng(Double.parseDouble(friend.lon), Double.parseDouble(friend.lat));

        MarkerOptions markerOption = new MarkerOptions();

        Bundle bundle = new Bundle();
        bundle.putString("u_id", friend.friend_id);
        bundle.putString("friend", "true");
        bundle.putString("phoneNum", friend.phonenum);
        bundle.putString("nickName", friend.name);
        bundle.putString("id", null);
        // Stored as Serializable so the marker click handler can read the group back from the
        // marker's extra info.
        bundle.putSerializable("manyfriend", (Serializable) friends);


        if(friends.size() > 1){
            bundle.putBoolean("ismanyfriend", true);
        }else{
            bundle.putBoolean("ismanyfriend", false);
        }

        markerOption.extraInfo(bundle);
        markerOption.position(latlng).icon(bitmapDes).draggable(true).title(" 暂定");
        return markerOption;
    }

    /**
     * Fits the count into the cluster icon: 1 to 9 at 10 sp with 5 dp left padding, 10 to 99 at 9
     * sp, and 100 or more as "99+" at 7 sp. For example, 7 shows "7", 42 shows "42" and 150 shows
     * "99+".
     */
    private void overlayRightNum(int num){
        String numStr = String.valueOf(num);
        if (num < 10){
            numManyView.setPadding(DensityUtils.dp2px(mContext, 5), 0, 0, 0);
            numManyView.setTextSize(10f);
            numManyView.setText(numStr);
        }else if(num >= 10 && num < 100){
            numManyView.setPadding(DensityUtils.dp2px(mContext, 2), 1, 0, 0);
            numManyView.setTextSize(9f);
            numManyView.setText(numStr);
        }else{
            numManyView.setPadding(DensityUtils.dp2px(mContext, 2), 1, 0, 0);
            numManyView.setTextSize(7f);
            numManyView.setText("99+");
        }
    }

    /**
     * Handles a pick from the cluster list. The map is cleared, that one friend is drawn as a
     * centred marker whose bundle carries the avatar and thumbnail, and the list is detached if it
     * is still attached.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.many_friends_listview) {
            SmallCityFriendModel item = (SmallCityFriendModel) parent.getItemAtPosition(position);
            baiduMap.clear();

            LatLng lt = new LatLng(Double.valueOf(item.lon), Double.valueOf(item.lat));

            Bundle bundle = new Bundle();
            bundle.putString("u_id", item.friend_id);
            bundle.putString("friend", "true");
            bundle.putString("phoneNum", item.phonenum);
            bundle.putString("nickName", item.nickname);
            bundle.putString("small", item.avator);
            bundle.putString("thumb", item.thumb);

            makeFriendOverlay(lt, item.avator, bundle, true);

            if(manyPopView.getParent() != null){
                mMapView.removeView(manyPopView);
            }

        }

    }

    /**
     * Called back when the distance popup closes. It resets the arrow icon and isOpen so the next
     * tap opens the popup again.
     */
    @Override
    public void changeState() {
        btn_distanceSelect.setImageBitmap(selectDistanceIconDown);
        PopwindowDistanceSelectUI.getIntance(this).closeDistancePopWin();
        isOpen = false;
    }

    /**
     * Switches to distance mode (2) for a value such as "500m", "1km" or "2". Stripping "km"
     * leaves "500m" unchanged, so it is mapped to "0.5" explicitly. Known values set the zoom and
     * currentZoom: 0.5 → 15, 1 → 14, 2 → 13, 5 → 12, 10 → 11. Any other value keeps the zoom but
     * still queries friends. The self marker and all overlays are removed first, and
     * refreshVisibleFriend redraws them.
     */
    @Override
    public void setDistanceValue(String distanceValue) {
        tv_distanceDecr.setVisibility(View.VISIBLE);
        mapStatus = 2;
        if (oldMarker != null) {
            oldMarker.remove();
        }
        baiduMap.clear();
        updateBottomLayout(false, false, true);
        String km = distanceValue.replace("km", "");
        if ("500m".equals(km)) {
            km = "0.5";
        }
        if (km != null) {
            if ("0.5".equals(km)) {
                MobclickAgent.onEvent(mContext, "event_main_limits_500m");
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder().zoom(15).build()));
                currentZoom = 15;
            } else if ("1".equals(km)) {
                MobclickAgent.onEvent(mContext, "event_main_limits_1km");
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder().zoom(14).build()));
                currentZoom = 14;
            } else if ("2".equals(km)) {
                MobclickAgent.onEvent(mContext, "event_main_limits_2km");
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder().zoom(13).build()));
                currentZoom = 13;
            } else if ("5".equals(km)) {
                MobclickAgent.onEvent(mContext, "event_main_limits_5km");
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder().zoom(12).build()));
                currentZoom = 12;
            } else if ("10".equals(km)) {
                MobclickAgent.onEvent(mContext, "event_main_limits_10km");
                baiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newMapStatus(new MapStatus.Builder().zoom(11).build()));
                currentZoom = 11;
            }
        }
        refreshVisibleFriend(km);
        //设置距离显示文字
        if (!"0.5".equals(km)) {
            tv_distanceValue.setText(km + "km");
            tv_distanceDecr.setText("距您" + km + "km内有:");
        } else {
            tv_distanceValue.setText("500m");
            tv_distanceDecr.setText("距您500m内有:");
        }
    }

    /**
     * Hides the keyboard, shows the top avatar again and applies the same name commit as a tap on
     * the menu background.
     */
    @Override
    public void showAwatar() {
        UIUtils.hideInputMethod(slide_menu_layout, this);
        ll_circleImgHeaderLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(et_name.getText().toString())) {
            ToastHelper.showToastSafe("名字不能为空");
            et_name.setText(tv_name.getText().toString());
        } else {
            if (isModifyName) {
                InputMethodManager inputManager = (InputMethodManager) et_name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
                modifyUserName();
            }
        }
    }


    /**
     * Sends the edited nickname with the user id. The label replaces the edit field before the
     * reply arrives. The stored nickname and isModifyName change only when errorCode parses to 0,
     * which both "0" and "000000" do.
     */
    private void modifyUserName() {
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("nickname", et_name.getText().toString());
            HttpRequestRegisterAndLogin.getInstance(mContext).modifySelfInfo(json.toString(), new Response.Listener<UserLoginOrRegModel>() {
                @Override
                public void onResponse(UserLoginOrRegModel model) {
                    if (Integer.parseInt(model.errorCode) == 0) {
                        ToastHelper.showToastSafe("修改成功");
                        SharedPreferencedUtils.setString(MainActivity.this, "nickName", et_name.getText().toString());
                        isModifyName = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastHelper.showToastSafe("网络错误");
                }
            });
            tv_name.setVisibility(View.VISIBLE);
            et_name.setVisibility(View.GONE);
            tv_name.setText(et_name.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports the GPS state as lbs_state: "0" when GPS is on, "1" when it is off or the user
     * declined to enable it. The reply is ignored, and only a network error shows a toast. The
     * explore handler skips friends whose lbs_state is "1".
     */
    private void modifyGPS(String gpsState) {
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("lbs_state", gpsState);
            HttpRequestRegisterAndLogin.getInstance(mContext).modifySelfInfo(json.toString(), new Response.Listener<UserLoginOrRegModel>() {
                @Override
                public void onResponse(UserLoginOrRegModel model) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastHelper.showToastSafe("网络错误");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the map's touch, click, status and marker listeners. Only the touch, status-finish and
     * marker-click callbacks do any work.
     */
    private void setBaiduMapListener() {
        baiduMap.setOnMapTouchListener(this);//用于隐藏覆盖物
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {

                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            // The zoom is truncated, so 16.8 counts as 16. In city mode, reaching 17 or more while
            // zoomRequest is 0 fetches individual friends, and dropping below 17 while it is 1
            // fetches the clusters again. Other modes ignore zoom changes.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                int mapZoom = (int) mapStatus.zoom;
                if (MainActivity.this.mapStatus == 1) {
                    if (mapZoom >= 17) {
                        if (zoomRequest == 0)
                            requestSmallInfoDatas(currentCity);
                    } else {
                        if (zoomRequest == 1) {
                            requestSmallCityDataFromService(currentCity);
                        }
                    }
                }
            }
        });

        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker result) {
                MobclickAgent.onEvent(mContext, "event_main_dynamicsofone");
                // The tapped marker is brought to the top of overlapping markers. The bottom
                // avatar resets to the default until a thumbnail is known.
                result.setToTop();
                img_friendAvator.setImageURI(Uri.parse("res:///" + R.mipmap.defualt_avator));
                // Moves the popView anchor onto the marker. v and p are captured for the dynamics
                // popup shown when the reply arrives.
                final View v = initPopView(result.getPosition(), View.VISIBLE, true);
                final Point p = baiduMap.getProjection().toScreenLocation(result.getPosition());
                final Bundle bundle = result.getExtraInfo();

                // A cluster marker only opens the friend list: no friend is selected and no
                // dynamics are fetched.
                if(bundle.getBoolean("ismanyfriend") == true){
                    List<SmallCityFriendModel> friends = (List<SmallCityFriendModel>)bundle.getSerializable("manyfriend");

                    showSmallCityInfoListPop(result, friends);

                }else{
                    // Friend marker: shows the distance and stores the friend in the one-element
                    // arrays for the call and history buttons. A bundle without "thumb", as from
                    // requestSmallInfoDatas, leaves Avatorthumb null and the default avatar in
                    // place.
                    if ("true".equals(bundle.getString("friend"))) {
                        LatLng friendPoint = result.getPosition();
                        setFriendDistance(friendPoint);
                        friend_id[0] = bundle.getString("u_id");
                        nickNames[0] = bundle.getString("nickName");
                        friendPhoneNum[0] = bundle.getString("phoneNum");
                        tv_friendNickName.setText(nickNames[0]);

                        if (bundle.getString("thumb") != null) {
                            Avatorthumb = bundle.getString("thumb");
                            img_friendAvator.setImageURI(Uri.parse(bundle.getString("thumb")));

                        } else {
                            Avatorthumb = null;
                        }
                        updateBottomLayout(false, true, false);
                    } else {

                        // Own marker: the self panel shows the stored address, and nickNames takes
                        // the user's own name for the popup.
                        String address = SharedPreferencedUtils.getString(mContext, "city") + SharedPreferencedUtils.getString(mContext, "district") + SharedPreferencedUtils.getString(mContext, "address");
                        tv_distanceDecr.setText(address);
                        nickNames[0] = SharedPreferencedUtils.getString(mContext, "nickName");
                        updateBottomLayout(true, false, false);
                    }
                    // While an earlier popup exists, its visibility decides whether a new request
                    // may start, so a popup that is still showing blocks another request.
                    if (popAvator != null) {
                        isRequestNetwork = popAvator.isShow();
                    }
                    if (!isRequestNetwork) {
                        isRequestNetwork = true;
                        HttpRequestDynamics.getInstance(MainActivity.this).queryNewsDynaics(bundle.getString("u_id"), new Response.Listener<ResponseNewDynamicModel>() {
                            @Override
                            public void onResponse(ResponseNewDynamicModel response) {
                                // Three outcomes. Content without inner content means there is no
                                // news and releases the guard. Content opens the popup titled with
                                // the stored nickname and keeps the guard. A reply with no content
                                // at all is treated as an error.
                                if (response.content != null && response.content.content == null) {
                                    isRequestNetwork = false;
                                    ToastHelper.showToastSafe("暂无最新消息");
                                } else if (response.content != null) {
                                    response.content.nickname = nickNames[0];
                                    popAvator = PopwindowClickByMapAvator.getInstance(mContext, response.content);
                                    popAvator.showMapPopWin(v, p);
                                } else {
                                    isRequestNetwork = false;
                                    ToastHelper.showToastSafe("网络出错,请稍后再试");
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                isRequestNetwork = false;
                                ToastHelper.showToastSafe("网络出错,请稍后再试");
                            }
                        });
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * Called by MySelfLocation with each new fix and also directly with myPoint from
     * refreshVisibleFriend and onActivityResult, so point can be null and is then ignored. The
     * first call after start only loads friends at 2 km (on a first login again once its upload is
     * answered, see updateMylocation); later calls redraw the self marker when
     * it has moved more than 500 m or when isClickPosition forces it.
     */
    @Override
    public void UpdatePersonPosMapDisplay(LatLng point) {
        if (point != null) {
            myPoint = point;
            // The flag defaults to true, so the first fix ever seen uploads the position once as a
            // first login and then stores false.
            if (SharedPreferencedUtils.getBoolean(this, "isfirstlogin", true)) {
                LogUtils.e("判断是否第一次登陆。如果是就上传自己的定位信息,默认true,第一次登陆");
                SharedPreferencedUtils.setBoolean(this, "isfirstlogin", false);
                updateMylocation(0, false, true);
            }
            // The first fix after start only loads the 2 km friends. location2Preson and
            // refreshVisibleFriend also set isPosition, which sends later calls down the redraw
            // path.
            if (!isPosition) {
                isPosition = true;
                refreshVisibleFriend("2");
                updateBottomLayout(false, false, true);
            } else {
                // The distance is measured between the stored old and current positions in
                // preferences, not from point itself.
                int distance = calculateDistanceByMyLocation();
                // For example, 620 m uploads and redraws, while 300 m does nothing unless
                // isClickPosition is set. In that case the marker is redrawn, but updateMylocation
                // still skips the upload.
                if (distance > 500 || isClickPosition) {
                    updateMylocation(distance, false, false);
                    isClickPosition = false;
                    if (oldMarker != null) {
                        oldMarker.remove();
                    }
                    //替换View
                    rl_avatarInMap.setBackgroundResource(R.mipmap.bg_mylocation_avator);
                    CircleImageView circleImageView = (CircleImageView) rl_avatarInMap.findViewById(R.id.circle_img_avatar_map);
                    Bitmap header = BitmapFactory.decodeFile(SharedPreferencedUtils.getString(this, "userAvatorPath"));
                    LogUtils.e("USER_AVATOR_PATH-->" + SharedPreferencedUtils.getString(this, "userAvatorPath"));
                    if (header != null) {
                        circleImageView.setImageBitmap(header);
                    } else {
                        circleImageView.setImageResource(R.mipmap.header_default);
                    }

                    Bitmap bitmap = BitmapUtil.getViewLayoutToBitmap(this, rl_avatarInMap);
                    BitmapDescriptor bitmapDes = BitmapDescriptorFactory.fromBitmap(bitmap);
                    // Restores the distance zoom first, then centres on the fix.
                    baiduMap.animateMapStatus(MapStatusUpdateFactory
                            .newMapStatus(new MapStatus.Builder().zoom(currentZoom).build()));
                    //发起定位后,地图自动中心定位
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
                    baiduMap.animateMapStatus(u);
                    //添加覆盖物
                    markerOptions = new MarkerOptions();

                    Bundle bundle = new Bundle();
                    bundle.putString("u_id", SharedPreferencedUtils.getString(this, "UserId"));
                    // Setting "friend" to "false" sends a click on this marker down the self
                    // branch of the marker listener.
                    bundle.putString("friend", "false");
                    bundle.putString("phoneNum", null);
                    bundle.putString("nickName", null);
                    bundle.putString("id", null);
                    markerOptions.extraInfo(bundle);
                    markerOptions.position(point).icon(bitmapDes).draggable(true);
                    oldMarker = (Marker) baiduMap.addOverlay(markerOptions);//添加到地图覆盖物上显示
                }
            }
        }
    }

    /**
     * The self marker drawn last. It is removed before each redraw and in setDistanceValue, so the
     * previous self marker does not stay on the map.
     */
    Marker oldMarker = null;

    /**
     * Places popView at point in map coordinates. The first call adds it to the map view; later
     * ones pass isUpdate true to move it. It always ends visible and is returned as the anchor for
     * the dynamics popup.
     */
    private View initPopView(LatLng point, int visible, boolean isUpdate) {
        MapViewLayoutParams params = new MapViewLayoutParams.Builder()
                .layoutMode(MapViewLayoutParams.ELayoutMode.mapMode)
                .position(point)
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .build();
        if (!isUpdate) {
            mMapView.addView(popView, params);
        } else {
            mMapView.updateViewLayout(popView, params);
        }
        popView.setVisibility(View.VISIBLE);
        return popView;
    }


    /**
     * Offers camera or gallery. Either result returns through onActivityResult, where a picked
     * image is cropped and the REQUEST_CROP result becomes the new avatar.
     */
    public void changeHeadPic() {
        params = new CropParams();
        dialog = new ChoosePhotoDialog(mContext, 1, "拍照", "从相册选择", new BaseDialog.onEasyDialogListener() {
            @Override
            public void titleClick() {
                //相机拍照
                HeadImageUtils.openCameraImage(MainActivity.this);
            }

            @Override
            public void okClick() {
                //本地选择图片
                HeadImageUtils.openLocalImage(MainActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * Swaps the name label for the edit field filled with the current name, focuses it and raises
     * the keyboard. modifyUserName swaps them back.
     */
    private void editName(String name) {
        et_name.setText(name);
        et_name.setVisibility(View.VISIBLE);
        tv_name.setVisibility(View.GONE);
        et_name.setFocusable(true);
        et_name.setFocusableInTouchMode(true);
        et_name.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) et_name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et_name, 0);
    }

    /**
     * Draws the marker at once with the default avatar, then swaps its icon when the download
     * finishes. markerByFriendId keys the marker by friend id so the async callback can find it; a
     * later overlay for the same id replaces the entry.
     */
    private void makeFriendOverlay(LatLng latlng, String imgUri, Bundle bundle, Boolean moveCenter) {
        final String friendId = bundle.getString("u_id");
        // The template is shared, so it is reset to the default avatar before rendering; otherwise
        // it would still show the last friend's photo.
        overlayHeaderImgView.setImageResource(R.mipmap.defualt_avator);
        mapOverlayLayout.setBackgroundResource(R.mipmap.bg_awatar_icon);
        Bitmap bitmap = BitmapUtil.getViewLayoutToBitmap(this, mapOverlayLayout);
        BitmapDescriptor bitmapDes = BitmapDescriptorFactory.fromBitmap(bitmap);
        // Callers that move the camera themselves, such as OnClickAvator, pass false.
        if (moveCenter) {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latlng);
            baiduMap.animateMapStatus(u);
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.extraInfo(bundle);
        markerOptions.position(latlng).icon(bitmapDes).draggable(true).title("好友");

        Marker marker = (Marker) baiduMap.addOverlay(markerOptions);//添加到地图覆盖物上显示
        markerByFriendId.put(friendId, marker);

        if (imgUri != null) {
            // The download asks for a 70 dp square. On success the shared template is re-rendered
            // with the photo and set as the marker's icon.
            LoadingImage li = new LoadingImage(mContext) {
                @Override
                public void response(Bitmap bitmap, boolean isImmediate) {
                    if (bitmap != null) {
                        overlayHeaderImgView.setImageBitmap(bitmap);
                        mapOverlayLayout.setBackgroundResource(R.mipmap.bg_awatar_icon);
                        Bitmap bt = BitmapUtil.getViewLayoutToBitmap(MainActivity.this, mapOverlayLayout);
                        BitmapDescriptor bitmapDes = BitmapDescriptorFactory.fromBitmap(bt);

                        Marker marker = markerByFriendId.get(friendId);
                        marker.setIcon(bitmapDes);
                        markerByFriendId.remove(marker);
                    }

                }

                @Override
                public void error(VolleyError error) {
                    LogUtils.d("error>>>" + error);
                }
            };
            li.download(imgUri, DensityUtils.dp2px(mContext, 70), DensityUtils.dp2px(mContext, 70));
        }
    }

    /**
     * 选择范围刷新可见好友
     */
    private void refreshVisibleFriend(String distance) {
        // A running overlay thread is stopped before the query and again when the reply comes,
        // since an earlier query's reply may have started another one in between.
        if (thread != null) {
            thread.setIsRunning(false);
            thread = null;
        }
        // An empty user id is sent when none is stored. The error listener does nothing, so a
        // failed request leaves the map as it was.
        HttpRequestDistanceFriendQuery.getInstance(mContext).queryDistanceFriends(SharedPreferencedUtils.getString(mContext, "UserId", ""), distance, new Response.Listener<DistancFriendsModel>() {
            @Override
            public void onResponse(DistancFriendsModel model) {
                if (thread != null) {
                    thread.setIsRunning(false);
                    thread = null;
                }
                baiduMap.clear();
                listAvator.clear();
                // A null content is treated as no friends.
                visibleFriendList = model.getContent();
                if (visibleFriendList == null)
                    visibleFriendList = new ArrayList<DistancFriendsModel.FriendModel>();
                // The map was just cleared, so both flags are forced and UpdatePersonPosMapDisplay
                // redraws the self marker. While myPoint is still null, nothing is drawn.
                isPosition = true;
                isClickPosition = true;
                UpdatePersonPosMapDisplay(myPoint);
                if (visibleFriendList.size() != 0) {
                    listAvator.addAll(visibleFriendList);
                    //回来之后删除自己
                    for (int i = 0; i < visibleFriendList.size(); i++) {
                        if (visibleFriendList.get(i).getPhonenum().equals(SharedPreferencedUtils.getString(mContext, "username"))) {
                            listAvator.remove(i);
                            break;
                        }
                    }

                    // The thread receives visibleFriendList, while the pager is rebuilt from
                    // listAvator.
                    thread = new MakeOverlayThread(visibleFriendList, mContext, baiduMap, handler);
                    thread.start();
                    thread.setIsRunning(true);
                    swapViewpagerData();
                } else {
                    // With no friends the pager is still rebuilt, which leaves it empty.
                    ToastHelper.showToastSafe("附近没有好友");
                    swapViewpagerData();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Splits listAvator into pages of four avatars, each page a GridView with its own adapter. An
     * index divisible by 4 starts a page, and an index of 3 mod 4 or the last index closes it. Ten
     * friends give pages of 4, 4 and 2, started at 0, 4 and 8 and closed at 3, 7 and 9. An empty
     * list yields no pages.
     */
    private void swapViewpagerData() {
        List<DistancFriendsModel.FriendModel> l = null;
        List<View> pagerlist = new ArrayList<>();
        View v = null;
        GridView gv_awatar = null;
        for (int i = 0; i < listAvator.size(); i++) {
            LogUtils.e("friend model phonenum : " + listAvator.get(i));
            if (i % 4 == 0) {
                l = new ArrayList<>();
                v = View.inflate(mContext, R.layout.viewpager_item_awatar, null);
                gv_awatar = (GridView) v.findViewById(R.id.gv_item_awatar);
            }
            l.add(listAvator.get(i));
            if (i % 4 == 3 || i == listAvator.size() - 1) {
                AwatarViewPagerAdapter.GridAdapter adapter = new AwatarViewPagerAdapter().new GridAdapter(mContext, l);
                // Each grid reports avatar taps to OnClickAvator.
                adapter.setListener(MainActivity.this);
                gv_awatar.setAdapter(adapter);
                pagerlist.add(v);
            }
        }
        // A new adapter each time: the pages are built anew from the latest friends.
        viewPager_awatar_adapter = new AwatarViewPagerAdapter(mContext, pagerlist);
        viewPager_awatar.setAdapter(viewPager_awatar_adapter);

    }

    private PopwindowSearchVisibleFriendUI popwindowSearchVisibleFriendUI;

    /**
     * A new popup is built for each open and anchored on the drag layout.
     */
    private void showPopwindowOfSearchVisibleFriend() {
        popwindowSearchVisibleFriendUI = new PopwindowSearchVisibleFriendUI(mContext);
        popwindowSearchVisibleFriendUI.showVisibleFriendsPopWin(draglayout_menu);
    }

    private PopExploreFriend popExploreFriend;

    /**
     * Shows a friend chosen from the explore popup or sent by LocationFriendEvent. Incomplete
     * picks are ignored, as are friends whose lbs_state is "1", the value modifyGPS sends when GPS
     * is off. Otherwise the menu closes, the map is cleared down to one centred friend marker, and
     * the bottom friend panel and the selected-friend fields are filled.
     */
    private final PopExploreFriend.LocationFriend exploreFriendPicked = new PopExploreFriend.LocationFriend() {
        @Override
        public void onLocationFriend(ExploreFriendModel selectedFriend) {
            if (selectedFriend == null || selectedFriend.friend_id == null || selectedFriend.lbs_state == null) {
                return;
            }
            if ("1".equals(selectedFriend.lbs_state)) {
                return;
            }
            draglayout_menu.close(true);
            ll_circleImgHeaderLayout.setVisibility(View.VISIBLE);
            baiduMap.clear();
            LatLng latLng = new LatLng(Double.parseDouble(selectedFriend.lon), Double.parseDouble(selectedFriend.lat));
            Bundle bundle = new Bundle();
            bundle.putString("u_id", selectedFriend.friend_id);
            bundle.putString("friend", "true");
            bundle.putString("phoneNum", selectedFriend.phonenum);
            bundle.putString("nickName", selectedFriend.name);
            bundle.putString("thumb", selectedFriend.avator);
            makeFriendOverlay(latLng, selectedFriend.avator, bundle, true);
            tv_friendNickName.setText(selectedFriend.name);
            // Without an avatar URL the bottom image falls back to the default.
            if (selectedFriend.avator == null) {
                img_friendAvator.setImageResource(R.mipmap.defualt_avator);
            } else {
                img_friendAvator.setImageURI(Uri.parse(selectedFriend.avator));
            }
            friendPhoneNum[0] = selectedFriend.phonenum;
            friend_id[0] = selectedFriend.friend_id;
            nickNames[0] = selectedFriend.name;
            Avatorthumb = selectedFriend.avator;
            updateBottomLayout(false, true, false);
            setFriendDistance(latLng);
        }
    };

    /**
     * Each open creates a new popup and hands it exploreFriendPicked as its callback.
     */
    private void showPopExploreFriend() {
        popExploreFriend = new PopExploreFriend(mContext);
        popExploreFriend.setLocationFriendInterface(exploreFriendPicked);
        popExploreFriend.show(draglayout_menu);
    }

    /**
     * A post's place chosen on a personal page (DynamicsListPersonalAdapter) is shown as a pick
     * from the explore popup is.
     */
    public void onEventMainThread(com.calderio.met.event.LocationFriendEvent event) {
        exploreFriendPicked.onLocationFriend(event.getSelectedFriend());
    }

    /**
     * Shows each of the three bottom panels by its own flag. Every caller in this class passes
     * exactly one true, so exactly one panel is visible at a time.
     */
    private void updateBottomLayout(boolean myselfIsVisible, boolean friendIsVisible, boolean groupAvatorIsVisible) {
        if (myselfIsVisible) {
            rl_myselfOpertor.setVisibility(View.VISIBLE);
        } else {
            rl_myselfOpertor.setVisibility(View.GONE);
        }
        if (friendIsVisible) {
            rl_friendOpertor.setVisibility(View.VISIBLE);
        } else {
            rl_friendOpertor.setVisibility(View.GONE);
        }
        if (groupAvatorIsVisible) {
            rl_groupAvator.setVisibility(View.VISIBLE);
        } else {
            rl_groupAvator.setVisibility(View.GONE);
        }
    }

    /**
     * With GPS on, location starts and state "0" is reported. Otherwise a dialog offers two
     * choices: the location settings, opened with request code 100 so that onActivityResult
     * reports the state the user leaves, or declining, which reports "1".
     */
    private void testGPS() {
        if (SystemUtils.isGPSOPen(mContext)) {
            personLocation.startPosition();
            modifyGPS("0");
        } else {
            ChoosePhotoDialog gpsdialog = new ChoosePhotoDialog(mContext, 1, "开启GPS定位", "不开启", new BaseDialog.onEasyDialogListener() {
                @Override
                public void titleClick() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 100);
                }

                @Override
                public void okClick() {
                    modifyGPS("1");
                }
            });
            gpsdialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the location settings: reports whatever GPS state the user left.
            case 100:
                if (SystemUtils.isGPSOPen(mContext)) {
                    modifyGPS("0");
                } else {
                    modifyGPS("1");
                }
                break;
            // Gallery pick: only a result that carries a URI goes on to cropping.
            case HeadImageUtils.REQUEST_GALLERY:// 读取手机图片
                if (intent != null && intent.getData() != null) {
                    HeadImageUtils.cropImage(this, intent.getData());
                }
                break;
            // Crop result: the bitmap arrives in the "data" extra. It is shown in both avatar
            // views, saved under uid and under uid + "big", then uploaded off the main thread.
            case HeadImageUtils.REQUEST_CROP:// 取得裁剪后的图片
                if (intent == null) {
                    return;
                } else {
                    Bitmap bitmap = intent.getExtras().getParcelable("data");
                    if (bitmap != null) {
                        img_circle_header.setImageBitmap(bitmap);
                        Img_CircleAvatar.setImageBitmap(bitmap);
                        HeadImageUtils.selfHeadSave(mContext, bitmap, uid);
                        HeadImageUtils.selfHeadSave(mContext, bitmap, uid + "big");
                        //上传服务器
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                HttpMutipartUploadImage.getInstance().uploadAvator(mContext);
                            }
                        }.start();
                    }
                }
                // The self marker is forced to redraw so it can show the new avatar; with myPoint
                // null nothing is drawn.
                isClickPosition = true;
                UpdatePersonPosMapDisplay(myPoint);
                break;
            // Camera: the photo file set through HeadImageUtils is cropped only if it exists.
            case HeadImageUtils.REQUEST_CAMERA: // 拍照
                if (HeadImageUtils.cameraFile != null && HeadImageUtils.cameraFile.exists()) {
                    HeadImageUtils.cropImage(this, Uri.fromFile(HeadImageUtils.cameraFile));
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Any touch on the map closes the info window and detaches the cluster list if it is attached.
     */
    @Override
    public void onTouch(MotionEvent motionEvent) {
        baiduMap.hideInfoWindow();
        if (manyPopView.getParent() != null) {
            mMapView.removeView(manyPopView);
        }
    }


    /**
     * Handles a tap in the avatar pager. The map is cleared and zoomed to 15, and one marker is
     * drawn for the friend without centring; newLatLngZoom then centres on it at 15. The friend
     * panel and selected-friend fields are filled as for a marker click. currentZoom becomes 15,
     * so later self-marker redraws keep this zoom.
     */
    @Override
    public void OnClickAvator(DistancFriendsModel.FriendModel friendModel) {
        baiduMap.clear();
        baiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder().zoom(15).build()));
        currentZoom = 15;
        LatLng latLng = new LatLng(Double.parseDouble(friendModel.getLon()), Double.parseDouble(friendModel.getLat()));
        Bundle bundle = new Bundle();
        bundle.putString("u_id", friendModel.getFriend_id());
        bundle.putString("friend", "true");
        bundle.putString("phoneNum", friendModel.getPhonenum());
        bundle.putString("nickName", friendModel.getNickname());
        bundle.putString("thumb", friendModel.getThumb());
        makeFriendOverlay(latLng, friendModel.getThumb(), bundle, false);

        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 15));
        setFriendDistance(latLng);
        updateBottomLayout(false, true, false);

        phoneNum = friendModel.getPhonenum();
        friendPhoneNum[0] = friendModel.getPhonenum();
        friend_id[0] = friendModel.getFriend_id();
        nickNames[0] = friendModel.getNickname();
        tv_friendNickName.setText(friendModel.getNickname());
        LogUtils.e("OnClickAvator-->" + nickNames[0]);
        if (friendModel.getThumb() != null) {
            img_friendAvator.setImageURI(Uri.parse(friendModel.getThumb()));
            Avatorthumb = friendModel.getThumb();
        } else {
            img_friendAvator.setImageURI(Uri.parse("res:///" + R.mipmap.defualt_avator));
            Avatorthumb = null;
        }

    }


    /**
     * Shows the straight-line distance from the stored own position to friendPoint, truncated to
     * whole metres. Up to 1000 m the text ends in metres, e.g. 1000m. Above that it shows
     * kilometres rounded half up to two places: 1234 m gives "1.23km", and 1500 m gives "1.5km"
     * because String.valueOf drops the trailing zero.
     */
    private void setFriendDistance(LatLng friendPoint) {
        LatLng selfPoint = getMyCurrentPoint();
        int distances = (int) DistanceUtil.getDistance(friendPoint, selfPoint);
        String strDer = "距离您" + distances + "m";
        tv_distanceDecr.setText(strDer);
        if (distances > 1000) {
            double distanceKm = distances / 1000.0;
            BigDecimal b = new BigDecimal(distanceKm);
            double doubleValue = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            String d = String.valueOf(doubleValue);
            tv_distanceDecr.setText("距离您" + d + "km");
        }
    }

    /**
     * Metres between the stored old position (oldSelfLng/oldSelfLat) and the stored current one.
     * It returns 0 when no old position is stored, which keeps the caller's 500 m test false.
     */
    private int calculateDistanceByMyLocation() {
        String oldLonStr = SharedPreferencedUtils.getString(this, "oldSelfLng");
        String oldLatStr = SharedPreferencedUtils.getString(this, "oldSelfLat");
        int distance = 0;
        if (oldLonStr != null && oldLatStr != null) {
            double oldLongitude = Double.parseDouble(oldLonStr);
            double oldLatitude = Double.parseDouble(oldLatStr);
            LatLng oldPoint = new LatLng(oldLatitude, oldLongitude);
            LatLng newPoint = getMyCurrentPoint();
            distance = (int) DistanceUtil.getDistance(oldPoint, newPoint);
        }
        return distance;
    }

    /**
     * Builds the current position from the selfLat and selfLng preferences. When either is
     * missing, it asks the user to locate first and returns null.
     */
    public LatLng getMyCurrentPoint() {
        String newLon = SharedPreferencedUtils.getString(this, "selfLng");
        String newLat = SharedPreferencedUtils.getString(this, "selfLat");
        LatLng point;
        if (newLat != null && newLon != null) {
            double newLongitude = Double.parseDouble(newLon);
            double newLatitude = Double.parseDouble(newLat);
            point = new LatLng(newLatitude, newLongitude);
        } else {
            ToastHelper.showToastSafe("请先定位");
            point = null;
        }
        return point;
    }


    /**
     * Works like calculateDistanceByMyLocation, but flags a first upload when no old position is
     * stored, so updateMylocation uploads even at distance 0.
     */
    private void calculateDistanceByLatLng() {
        String oldLonStr = SharedPreferencedUtils.getString(this, "oldSelfLng");
        String oldLatStr = SharedPreferencedUtils.getString(this, "oldSelfLat");
        int distance = 0;
        boolean isFristUpdate;
        if (oldLonStr != null && oldLatStr != null) {
            double oldLongitude = Double.parseDouble(oldLonStr);
            double oldLatitude = Double.parseDouble(oldLatStr);
            LatLng oldPoint = new LatLng(oldLatitude, oldLongitude);
            LatLng newPoint = getMyCurrentPoint();
            distance = (int) DistanceUtil.getDistance(oldPoint, newPoint);
            LogUtils.e("直线距离大于500m时上传:distance-->" + distance);
            isFristUpdate = false;
        } else {
            //第一次上传
            LogUtils.e("直线距离大于500m时上传:distance-->" + distance);
            isFristUpdate = true;
        }
        updateMylocation(distance, isFristUpdate, false);
    }

    /**
     * Uploads the position when it has moved more than 500 m (620 m uploads, 300 m does not), on a
     * first upload, or on a first login. The request is started from a new thread.
     */
    private void updateMylocation(int distance, boolean isFristUpdate, boolean isFristLogin) {
        if (distance > 500 || isFristUpdate || isFristLogin) {
            LogUtils.e(" updateMylocation:distance-->" + distance);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    HttpUpdateMyLocation.getHttpUpdateMyLocation(MainActivity.this).updateLocation(new Response.Listener<JSONParamsBaseModel>() {
                        @Override
                        public void onResponse(JSONParamsBaseModel response) {
                            LogUtils.e("上传自己当前的位置:JSONParamsBaseModel-->" + response.toString());
                            // The friend query answers from the stored position, which a first
                            // login has only now: ask again for the distance chosen, unless the
                            // map has left distance mode meanwhile.
                            if (isFristLogin && mapStatus == 2) {
                                // The label "500m" maps back to "0.5" and "2km" to "2", the values
                                // setDistanceValue sends to the query.
                                String chosen = tv_distanceValue.getText().toString().replace("km", "");
                                refreshVisibleFriend("500m".equals(chosen) ? "0.5" : chosen);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                }
            }.start();
        }
    }

    /***
     * @param cityName
     * @desc 发送城市名到服务端，请求返回附近好友的信息
     */
    private void requestSmallInfoDatas(String cityName) {
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("city", cityName);
            HttpUpdateMyLocation.getHttpUpdateMyLocation(mContext).reqyestSmallInfoDatas(json.toString(), QueryCityFriendModel.class, new Response.Listener<QueryCityFriendModel>() {
                @Override
                public void onResponse(QueryCityFriendModel response) {
                    // errorCode 0 means success. zoomRequest becomes 1 so that zooming out fetches
                    // the clusters again, and the map is redrawn with one uncentred marker per
                    // friend. These bundles carry no thumbnail.
                    if (Integer.parseInt(response.errorCode) == 0) {
                        zoomRequest = 1;
                        baiduMap.clear();
                        int len = response.content.size();
                        QueryCityFriendModel.CityFriendModel cf;
                        for (int i = 0; i < len; i++) {
                            cf = response.content.get(i);
                            LatLng lt = new LatLng(Double.parseDouble(cf.lon), Double.parseDouble(cf.lat));
                            Bundle bundle = new Bundle();
                            bundle.putString("u_id", cf.friend_id);
                            bundle.putString("friend", "true");
                            bundle.putString("phoneNum", cf.phonenum);
                            bundle.putString("nickName", cf.nickname);

                            makeFriendOverlay(lt, cf.avator, bundle, false);
                        }
                    } else if ("06003".equals(response.errorCode)) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastHelper.showToastSafe("网络错误，请检查您的网络");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * @param cityName
     * @desc 当地图缩小至当前城市时，请求服务器返回当前城市小范围的信息
     */
    private void requestSmallCityDataFromService(String cityName) {
        try {
            JSONObject json = new JSONObject();
            json.put("u_id", SharedPreferencedUtils.getString(mContext, "UserId"));
            json.put("city", cityName);
            HttpUpdateMyLocation.getHttpUpdateMyLocation(mContext).requestSmallCityData(json.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Reset on any reply, even an error code, so the next zoom past 17 may fetch
                    // friends again.
                    zoomRequest = 0;
                    try {
                        //gson解析返回的响应数据，转换为所需model
                        Gson gson = new Gson();
                        JSONObject json = new JSONObject(response);
                        String errorCode = json.getString("errorCode");
                        String content = null;
                        if (json.has("content")) {
                            content = json.getString("content");
                        }

                        // Here success is the string "000000". The content is an array of arrays,
                        // each inner array being one group at a place: [[a, b], [c]] yields two
                        // markers, a cluster of two and a single friend.
                        if ("000000".equals(errorCode)) {
                            baiduMap.clear();

                            List<List<SmallCityFriendModel>> smallCityDatas = new ArrayList<List<SmallCityFriendModel>>();

                            JsonParser parser = new JsonParser();
                            JsonElement firstJE = parser.parse(content);
                            JsonArray firstArray = firstJE.getAsJsonArray();


                            Iterator<JsonElement> iterator = firstArray.iterator();
                            while(iterator.hasNext()){
                                JsonElement e = iterator.next();
                                // Each inner array is parsed on its own into a
                                // SmallCityFriendModel list through a TypeToken.
                                List<SmallCityFriendModel> singleSmallCityFriends = gson.fromJson(e.toString(), new TypeToken<List<SmallCityFriendModel>>(){
                                }.getType());
                                smallCityDatas.add(singleSmallCityFriends);
                            }

                            makeSmallCityOverlay(smallCityDatas);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastHelper.showToastSafe("网络错误，请检查您的网络");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one marker per non-empty group through an OverlayManager; the size check is there
     * because getMarkOptions reads the first friend. Its onMarkerClick shows an info window
     * holding a button with the avatar background at a y offset of -47, and returns false.
     */
    private void makeSmallCityOverlay(final List<List<SmallCityFriendModel>> smallCityDatas) {
        OverlayManager overlayManager = new OverlayManager(baiduMap) {
            @Override
            public List<OverlayOptions> getOverlayOptions() {
                List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
                for(List<SmallCityFriendModel> friends : smallCityDatas){
                    if(friends.size() > 0){
                        overlays.add(getMarkOptions(friends));
                    }
                }
                return overlays;
            }

            @Override
            public boolean onMarkerClick(Marker marker) {
                Button button = new Button(getApplicationContext());
                button.setBackgroundResource(R.mipmap.bg_awatar_icon);
                LatLng pt = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
                InfoWindow mInfoWindow = new InfoWindow(button, pt, -47);
                baiduMap.showInfoWindow(mInfoWindow);

                return false;
            }

            @Override
            public boolean onPolylineClick(Polyline polyline) {
                return false;
            }
        };
        overlayManager.addToMap();
    }

    /**
     * 有新联系人时，重置搜索弹窗
     */
    public void onEventMainThread(AddNewContacts addNewContacts) {
        popwindowSearchVisibleFriendUI = null;
        popExploreFriend = null;
    }


    /**
     * @desc 接收选择的城市位置，移动地图并请求该城市的好友信息
     */
    public void onEventMainThread(Location2LatlonEvent event) {
        // City mode: mode 1 and zoom 12 on the city, then the clusters are requested and the
        // bottom bar slides away. Zoom 12 stays below 17, so the zoom listener does not also fetch
        // individual friends.
        mapStatus = 1;
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(event.getLatLng(), 12);
        baiduMap.animateMapStatus(mapStatusUpdate);
        currentCity = event.getCityName();
        requestSmallCityDataFromService(event.getCityName());
        hidenBottom();
    }

    /**
     * 有最新动态通知，显示红点
     */
    public void onEventMainThread(NewDynamicNoticeEvent ev) {
        // Cleared again when the dynamics title is tapped.
        dynamicDotView.setVisibility(View.VISIBLE);
    }

    private View dynamicDotView;

    /**
     * 收到推送，有心事出现
     */
    public void onEventMainThread(MetShitPushEvent event) {
        // The dot on the bottom button and img_red_dot are shown or hidden together.
        if (event.visibleOrNot == MetShitPushEvent.VISIBLE) {
            img_red_remind_met_shit.setVisibility(View.VISIBLE);
            img_red_dot.setVisibility(View.VISIBLE);
        } else {
            img_red_remind_met_shit.setVisibility(View.GONE);
            img_red_dot.setVisibility(View.GONE);
        }
    }


}
