/*
 * Shows one image, either a local file or a network URL, in a zoomable drawee view. newInstance
 * packs the url, the network flag and a position into the fragment's arguments. BaseFragment's
 * onCreate calls getParams to read them back before initViews runs, so url is set by the time the
 * Uri is built. A tap or click posts a NotifyDisplayScaleImageActivity event on the event bus. For
 * network images, a long press opens an OperateDialog; its first option downloads the image on an
 * AsyncTask, writes it as a JPEG under the external Camera folder and asks the media scanner to
 * index it.
 */
package com.calderio.met.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import com.calderio.met.R;
import com.calderio.met.base.BaseFragment;
import com.calderio.met.dialog.OperateDialog;
import com.calderio.met.event.NotifyDisplayScaleImageActivity;
import com.calderio.met.eventbus.EventBus;
import com.calderio.met.net.HttpUrlConnImageLoader;
import com.calderio.met.utils.FileUtils;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.ToastHelper;
import com.calderio.met.utils.UIUtils;
import com.calderio.met.view.photodraweeview.OnViewTapListener;
import com.calderio.met.view.photodraweeview.PhotoDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScaleImageFragment extends BaseFragment {

    private PhotoDraweeView draweeView;
    private View view;
    private String url;
    /**
     * false means url is a file path; true means url is a URI string to parse.
     */
    private  boolean isNetUrl = false;
    private int position;
    private  Uri uri = null;

    @Override
    protected View initViews() {
        view = LayoutInflater.from(mActivity).inflate(R.layout.viewpager_item,null);
        draweeView = (PhotoDraweeView) view.findViewById(R.id.img_dynamic);

        // Local paths become file URIs; network URLs are parsed unchanged. Without arguments url
        // stays null and new File(url) throws, so the fragment must be created through
        // newInstance.
        if ( !isNetUrl ){
            uri = Uri.fromFile( new File(url));
        }else{
             uri = Uri.parse(url);
        }

        // The resize options ask Fresco to size the decoded image to the screen's width and height
        // rather than to the source.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(ScreenUtils.getScreenWidth(mActivity),ScreenUtils.getScreenHeight(mActivity)))
                .build();

        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // A null ImageInfo leaves the view untouched; otherwise the decoded width
                        // and height are handed to the view.
                        if (imageInfo == null) {
                            return;
                        }
                        draweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                })
                .build();
        draweeView.setController(controller);
        return view;
    }

    @Override
    protected void initListener() {
        // A plain click reaches onClick below, which posts the same event as a tap.
        draweeView.setOnClickListener(this);
        draweeView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                EventBus.getDefault().post(new NotifyDisplayScaleImageActivity());
            }
        });

        // 网络图片长按弹出保存到本地的提示
        if (isNetUrl){
            // Returning true consumes the long press, so no click follows it.
            draweeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDailog(url);
                    return true;
                }
            });
        }
        super.initListener();
    }

    private void showDailog(String url) {

        // The order of this array fixes the positions: index 0 saves the image and index 1
        // cancels.
        String[] title = {UIUtils.getString(R.string.save_photo_local),UIUtils.getString(R.string.cancle)};
        final OperateDialog dialog = new OperateDialog(mActivity, title, new OperateDialog.DialogClickListener() {
            @Override
            public void click(View v, int position) {

                switch (position){
                    case 0:
                        // The empty-string argument is ignored; the task reads the url field
                        // directly.
                        new AsynGetImageTask().execute("");
                        break;
                    case 1:
                        // Cancel only logs; the dialog closes itself because the listener is
                        // non-null.
                        LogUtils.e("取消");
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    /**
     * The three keys here must match the ones getParams reads.
     */
    public static BaseFragment newInstance(String urlStr,boolean isNetUrl,int position){
        Bundle bundle = new Bundle();
        bundle.putString("ARGUMENT_URL",urlStr);
        bundle.putBoolean("IS_NET_URL",isNetUrl);
        bundle.putInt("CLICK_POSITION",position);
        BaseFragment mInstance = new ScaleImageFragment();
        mInstance.setArguments(bundle);
        return mInstance;
    }

    @Override
    public void getParams() {
        super.getParams();
        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: url null, isNetUrl false, position 0.
        if (bundle != null){
            url = bundle.getString("ARGUMENT_URL");
            isNetUrl = bundle.getBoolean("IS_NET_URL");
            position = bundle.getInt("CLICK_POSITION");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_dynamic:
                EventBus.getDefault().post(new NotifyDisplayScaleImageActivity());
                break;
            default:
                break;
        }
    }

    /**
     * 将图片保存到相册目录并通知媒体库扫描
     * @param context
     * @param bmp
     * @return
     */
    private boolean  saveImageToGallery(Context context,Bitmap bmp){
        // The folder sits directly under the external storage root. The result of mkdir is not
        // checked, so if creation fails, opening the stream throws FileNotFoundException and the
        // method returns false.
        File appDir = new File(Environment.getExternalStorageDirectory(), "Camera");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = FileUtils.getPhotoFileName();
        File file = new File(appDir, fileName);
        // try-with-resources closes the stream on every path. JPEG at quality 100 keeps the most
        // detail. Either exception returns false before the scan broadcast is sent.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The scan-file broadcast asks the media scanner to index the new file, so it shows up in
        // gallery apps.
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return  true;

    }

    private class AsynGetImageTask extends AsyncTask<String,Integer,Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a background thread, so the network fetch and file write stay off the UI
            // thread.
            Bitmap bm = HttpUrlConnImageLoader.getInstance(mActivity).loadImage(url);
            return saveImageToGallery(mActivity,bm);
        }

        @Override
        protected void onPostExecute(Boolean isSaved) {

            if (isSaved){
                ToastHelper.showToastSafe("保存成功");
            }else{
                ToastHelper.showToastSafe("保存失败，请稍后再试");
            }
        }
    }

}
