/*
 * Lets the user compose and publish a post made of text, an optional photo, a location and a stay
 * time. The photo comes from the system camera through InvokeSystemCamera and onActivityResult, or
 * as a DeliverImagePathEvent; the location arrives as a DeliverLocationDatasEvent after
 * InputLocationActivity is opened, and the stay time through deliverTimeData from the seek-bar
 * popup. Publishing saves a PostDynamicModel, uploads it on a background thread, dims the window
 * and disables every input until a DeliverNewPostDynamicEvent or NotifyDynamicUploadError arrives.
 * The EventBus registration made in initView is paired with unregister in onDestroy.
 */
package com.calderio.met.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.event.DeliverImagePathEvent;
import com.calderio.met.event.DeliverLocationDatasEvent;
import com.calderio.met.event.DeliverNewPostDynamicEvent;
import com.calderio.met.event.NotifyDynamicUploadError;
import com.calderio.met.event.NotifyDynamicsListReflush;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.interfaces.DeliverDatasInterface;
import com.calderio.met.interfaces.ShowMaskBackgroundInterface;
import com.calderio.met.model.PostDynamicModel;
import com.calderio.met.net.HttpUploadContentWithImage;
import com.calderio.met.popwindow.PopwindowSelectCameraOrPhoto;
import com.calderio.met.popwindow.PopwindowSelectTimeSeekBar;
import com.calderio.met.popwindow.PopwindowShowScaleLargeImage;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.FileUtils;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.SDCardUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.calderio.met.view.LoadToast;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * 新发布动态界面
 */
public class NewDynamicActivity extends BaseActivity implements TextWatcher,DeliverDatasInterface,
        ShowMaskBackgroundInterface,PopwindowSelectCameraOrPhoto.InvokeSystemCamera {

    private TextView tvBtn_back;
    private TextView tv_desc_func;
    private TextView tvBtn_right;

    private RelativeLayout rl_select_photo;
    private SimpleDraweeView img_of_dynamic;
    private TextView tv_countOfDcontent;
    private ImageView image_deleteIcon;

    private RelativeLayout rl_location_desc;
    private TextView tv_location_desc;
    private RelativeLayout rl_residence_time;
    private TextView tv_residence_time;

    private EditText edit_dynamicContent;

    private PopwindowSelectCameraOrPhoto popwindowSelectCameraOrPhoto;
    private PopwindowShowScaleLargeImage popwindowShowImageInstance;

    /**
     * Current length of the text box, kept by onTextChanged and shown by the counter.
     */
    private int textLength = 0;
    /**
     * Used only in the counter text, e.g. "37/140"; nothing in this class stops input at this
     * length.
     */
    private int MAX_TEXT_LENGTH = 140;

    /**
     * Path of the chosen or captured photo; null means the post has no photo. It is sent with the
     * post and shown large when the thumbnail is tapped.
     */
    private String ImgPath;
    /**
     * Text from R.string.disapperence, shown when no location is chosen; a location equal to it is
     * sent as null and blocks picking a stay time.
     */
    private String locationString;

    /**
     * Together with mPhotoPath, the target file of the last camera launch; onActivityResult reads
     * the photo from mPhotoPath.
     */
    private File mPhotoFile;
    private String mPhotoPath;
    private PostDynamicModel postDynamicModel;


    /**
     * Created only by the publish click, yet both upload result handlers call it, so they expect a
     * publish to have started first.
     */
    private LoadToast lt;

    // 初始化控件
    @Override
    public void initView() {
        super.initView();
        EventBus.getDefault().register(this);
      setContentView(R.layout.activity_new_dynamic);
        tvBtn_back = (TextView) findViewById(R.id.tvBtn_back);
        tv_desc_func = (TextView) findViewById(R.id.tv_desc_func);
        tvBtn_right = (TextView) findViewById(R.id.tvBtn_right);

        rl_select_photo = (RelativeLayout) findViewById(R.id.rl_select_photo);
        img_of_dynamic = (SimpleDraweeView) findViewById(R.id.img_of_dynamic);
        tv_countOfDcontent = (TextView) findViewById(R.id.tv_count_of_dcontent);
        image_deleteIcon = (ImageView) findViewById(R.id.image_delete_icon);

        rl_location_desc = (RelativeLayout) findViewById(R.id.rl_location_desc);
        tv_location_desc = (TextView) findViewById(R.id.tv_location_desc);
        rl_residence_time = (RelativeLayout) findViewById(R.id.rl_residence_time);
        tv_residence_time = (TextView) findViewById(R.id.tv_residence_time);

        edit_dynamicContent = (EditText) findViewById(R.id.edit_dynamic_content);


        // Caps the location label at screen width minus 105dp, e.g. if 105dp is 315px on a
        // 1080px-wide screen, the cap is 765px.
        tv_location_desc.setMaxWidth(ScreenUtils.getScreenWidth(this) - DensityUtils.dp2px(this,105));
        // Starts empty; publishing turns an empty stay time into null.
        tv_residence_time.setText("");

    }


    //设置监听
    @Override
    public void initListener() {
        super.initListener();
        tvBtn_back.setOnClickListener(this);
        tvBtn_right.setOnClickListener(this);

        image_deleteIcon.setOnClickListener(this);
        rl_select_photo.setOnClickListener(this);
        rl_location_desc.setOnClickListener(this);
        rl_residence_time.setOnClickListener(this);

        edit_dynamicContent.addTextChangedListener(this);

    }

    //设置数据
    @Override
    public void initData() {
        super.initData();
        locationString = UIUtils.getString(R.string.disapperence);

        // A saved myLocation is shown; without one the label shows locationString, meaning no
        // location.
        String myLocation = SharedPreferencedUtils.getString(this, "myLocation");
        if (myLocation != null) {
            tv_location_desc.setText(myLocation);
        } else {
            tv_location_desc.setText(locationString);
        }

        tv_desc_func.setText("发布动态");
        popwindowSelectCameraOrPhoto = PopwindowSelectCameraOrPhoto.getPopwinTakePhotoInstance(this);
        // The camera choice in this popup calls back InvokeSystemCamera on this activity.
        popwindowSelectCameraOrPhoto.setInvokeSystemCameraInterface(this);
        popwindowShowImageInstance = PopwindowShowScaleLargeImage.getPopwindowShowImageInstance(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvBtn_back:
                finish();
                break;
            case R.id.tvBtn_right:
                String stayTime = tv_residence_time.getText().toString();//停留时间
                String location = tv_location_desc.getText().toString();//位置描述
                String u_id = SharedPreferencedUtils.getString(this, "UserId");//用户ID
                String nickName = SharedPreferencedUtils.getString(this, "nickName");//用户昵称
                String content = edit_dynamicContent.getText().toString();//动态描述

                // The post is rejected as empty only when there is no text, no photo and the label
                // reads exactly "不显示位置"; any one of the three lets it through.
                if (content.length() <= 0 && ImgPath == null  && "不显示位置".equals(location)) {
                    ToastHelper.showToastSafe("发布内容不能为空");
                } else {
                    // The no-location text is sent as null rather than as a place name.
                    if (locationString.equals(location)) {
                        location = null;
                    }
                    if ("".equals(stayTime)) {
                        // 没有选择停留时间
                        stayTime = null;
                    }


                    // A missing nick name is sent as the literal "nickName".
                    if (nickName == null) {
                        nickName = "nickName";
                    }
                    postDynamicModel = new PostDynamicModel();
                    postDynamicModel.setContentDynamic(content);
                    postDynamicModel.setContentDynamicPath(ImgPath);
                    if (ImgPath != null) {
                        postDynamicModel.setContentDynamicUrl(Uri.fromFile(new File(ImgPath)).toString());
                    }
                    postDynamicModel.setLocation(location);
                    postDynamicModel.setStayTime(stayTime);
                    postDynamicModel.setuId(u_id);
                    postDynamicModel.setNickName(nickName);
                    Date date = new Date();
                    // Post time is the epoch milliseconds as a string, and a random UUID tags this
                    // post.
                    postDynamicModel.setPostTime(date.getTime() + "");
                    postDynamicModel.setUUID(UUID.randomUUID().toString());
                    postDynamicModel.setIsPostSuccess("1");
                    postDynamicModel.save();

                    // uploadContent returns at once; the toast, dimmed window and disabled inputs
                    // below stay until one of the two result events arrives.
                    uploadContent(postDynamicModel);

                    lt = new LoadToast(this);
                    lt.setTranslationY(DensityUtils.dp2px(this, 251));
                    lt.setText("正在发布....");
                    lt.setTextColor(Color.WHITE).setBackgroundColor(getResources().getColor(R.color.grays)).setProgressColor(Color.WHITE);

                    lt.show();

                    showMask();
                    // Inputs stay off during the upload, so the post can't be edited or published
                    // twice.
                    setInputsEnabled(false);
                }
                break;
            case R.id.rl_select_photo:
                UIUtils.hideInputMethod(v, this);
                // The delete icon is shown once a photo is set and hidden by delete, so it picks
                // between opening the camera or album popup and showing the current photo large.
                if (!image_deleteIcon.isShown()) {
                    showMask();
                    popwindowSelectCameraOrPhoto.showVisiblePopWin(v);
                    popwindowSelectCameraOrPhoto.setShowMaskInterface(this);
                } else {
                    //将图片路径传给展示大图的popWindow
                    popwindowShowImageInstance.deliverImagePath(ImgPath);
                    popwindowShowImageInstance.showVisiblePopWin(v);//显示popWindow
                }
                break;
            case R.id.image_delete_icon:
                MobclickAgent.onEvent(mContext,"event_dynamic_publish_picture");
                // Clearing both the thumbnail and ImgPath means a later publish sends no photo.
                img_of_dynamic.setImageBitmap(null);
                image_deleteIcon.setVisibility(View.GONE);
                ImgPath = null;
                break;
            case R.id.rl_location_desc:
                MobclickAgent.onEvent(mContext,"event_dynamic_publish_location");
                Intent intentLocation = new Intent(this, InputLocationActivity.class);
                UIUtils.startActivity(intentLocation);
                break;
            case R.id.rl_residence_time:
                // A stay time can only be picked after a real location, i.e. while the label
                // differs from locationString.
                if (locationString.equals(tv_location_desc.getText())) {
                    ToastHelper.showToastSafe("请先选中停留地址,再选择停留时间");
                } else {
                    MobclickAgent.onEvent(mContext,"event_dynamic_publish_stay");
                    UIUtils.hideInputMethod(v, this);//如果此时键盘呼出，则隐藏键盘
                    showMask();//压暗背景
                    // The same popup from the static getter is shown, then given the mask and data
                    // callbacks, so its result comes back through deliverTimeData.
                    PopwindowSelectTimeSeekBar.getPopwinSelectTimeInstance(this).showVisiblePopWin(v);
                    PopwindowSelectTimeSeekBar.getPopwinSelectTimeInstance(this).setShowMaskInterface(this);
                    PopwindowSelectTimeSeekBar.getPopwinSelectTimeInstance(this).setDeliverDatasInterface(this);
                }
                break;
        }
    }

    /**
     * Turns every tappable control and the text box off or on together; the publish click passes
     * false and both upload result handlers pass true.
     */
    public void setInputsEnabled(boolean isEnable){
        tvBtn_back.setEnabled(isEnable);
        tvBtn_right.setEnabled(isEnable);
        image_deleteIcon.setEnabled(isEnable);
        rl_select_photo.setEnabled(isEnable);
        rl_location_desc.setEnabled(isEnable);
        rl_residence_time.setEnabled(isEnable);
        edit_dynamicContent.setEnabled(isEnable);
    }

    public void onEventMainThread(DeliverLocationDatasEvent datas){
        // A real address enables the stay-time row; choosing the no-location text instead clears
        // any stay time already picked.
        if(!locationString.equals(datas.address)){
            rl_residence_time.setEnabled(true);
        }else{
            tv_residence_time.setText(null);
         }
        tv_location_desc.setText(datas.address);
    }

    public void onEventMainThread(DeliverImagePathEvent imageDatas){

        // The thumbnail is decoded at about 90dp square through ResizeOptions, so a large photo
        // isn't decoded at full size; setOldController lets Fresco reuse the view's existing
        // controller.
        ImgPath = imageDatas.imagePath;
        Uri uri = Uri.fromFile(new File(imageDatas.imagePath));
        int resizeW = DensityUtils.dp2px(this,90);
        int resizeH = DensityUtils.dp2px(this,90);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(resizeW, resizeH)).build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().
                setOldController(img_of_dynamic.getController()).
                setImageRequest(request).build();

        img_of_dynamic.setController(controller);
        image_deleteIcon.setVisibility(View.VISIBLE);
        // The photo now set, the camera or album popup is closed.
        popwindowSelectCameraOrPhoto.closeVisiblePopWin();//关闭当前的popWindow-拍照或者相册选择
    }

    //撤销背景压暗
    @Override
    public void dismissMask() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Alpha 1 restores the window that showMask dimmed to 0.3 while a popup is open.
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    //显示背景压暗
    public void showMask() {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
    }

    //接收滑动条的数据
    @Override
    public void deliverTimeData(String data) {
            // The picked value is shown here and read back from this label when publishing.
            tv_residence_time.setText(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in initView.
        EventBus.getDefault().unregister(this);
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
    @Override
    public void InvokeSystemCamera() {

        // The camera is opened only when external storage is available.
        if (!SDCardUtils.isSDCardEnable()) {
            ToastHelper.showToastSafe("我的良辰呀,你居然没有外部存储");
        } else {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The photo goes under a "met" folder at the external storage root, named by
                // FileUtils.getPhotoFileName.
                mPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "met" + File.separator + FileUtils.getPhotoFileName();
                mPhotoFile = new File(mPhotoPath);
                FileUtils.createDirs(FileUtils.getExternalStoragePath());
                // The file is created empty first; any exception is logged and the camera is not
                // opened.
                if (!mPhotoFile.exists()) {
                    mPhotoFile.createNewFile();
                }
                // EXTRA_OUTPUT tells the camera app to write the photo into mPhotoFile, and 0x111
                // is the request code onActivityResult checks for.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                startActivityForResult(intent, 0x111);
            } catch (Exception e) {
                LogUtils.e("PopwindowSelectCameraOrPhoto-->调用系统相机拍照出错！" + e.getMessage());
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         // Handles only request 0x111 with RESULT_OK and null data; the photo is read from
         // mPhotoPath rather than the returned intent, then shown the same way as a picked image.
         if (requestCode == 0x111 && resultCode == RESULT_OK && data == null) {
             ImgPath = mPhotoPath;
             File file = new File(mPhotoPath);
             Uri uri = Uri.fromFile(file);
             int resizeW = DensityUtils.dp2px(this,90);
             int resizeH = DensityUtils.dp2px(this,90);
             ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                     .setResizeOptions(new ResizeOptions(resizeW, resizeH)).build();
             DraweeController controller = Fresco.newDraweeControllerBuilder().
                     setOldController(img_of_dynamic.getController()).
                     setImageRequest(request).build();

             img_of_dynamic.setController(controller);//展示图片
             image_deleteIcon.setVisibility(View.VISIBLE);
             popwindowSelectCameraOrPhoto.closeVisiblePopWin();//关闭当前的popWindow-拍照或者相册选择
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The counter is refreshed before and after each edit from textLength, e.g. typing a fifth
        // character ends with "5/140".
        tv_countOfDcontent.setText(textLength + "/" + MAX_TEXT_LENGTH);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // textLength follows the box's current length and drops to 0 when it is emptied.
        if (edit_dynamicContent.getText().length() > 0 && textLength >= 0) {
            textLength = edit_dynamicContent.getText().length();
        } else if (edit_dynamicContent.getText().length() == 0) {
            textLength = 0;
        } else if (textLength == MAX_TEXT_LENGTH) {
            ToastHelper.showToastSafe("字符长度超出限制");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        tv_countOfDcontent.setText(textLength + "/" + MAX_TEXT_LENGTH);
    }

    public void uploadContent(final PostDynamicModel postDynamicModel){
        // A new thread runs the upload so uploadContent returns at once.
        new Thread(){
            @Override
            public void run() {
                HttpUploadContentWithImage.getUploadContentImageInstance()
                .multipartUploadContentWithImage(NewDynamicActivity.this,postDynamicModel);
            }
        }.start();
    }
    public void onEventMainThread(DeliverNewPostDynamicEvent event){
        // On success the toast shows success, the window and inputs are restored,
        // NotifyDynamicsListReflush is posted and the screen closes.
        lt.success();
        dismissMask();
        setInputsEnabled(true);
        EventBus.getDefault().post(new NotifyDynamicsListReflush());
        finish();
    }
    public void onEventMainThread(NotifyDynamicUploadError event){
        // On failure the screen stays open with its inputs enabled again, so the user can publish
        // once more.
        lt.error();
        dismissMask();
        setInputsEnabled(true);
        ToastHelper.showToastSafe("网络异常,请检测网络");
    }

}
