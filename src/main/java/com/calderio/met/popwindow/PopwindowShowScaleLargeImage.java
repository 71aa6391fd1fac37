package com.calderio.met.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.view.photodraweeview.OnViewTapListener;
import com.calderio.met.view.photodraweeview.PhotoDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

/**
 * 展示选中图片大图的弹窗
 * Shows a local photo full screen on a dark background, with pinch zoom. A tap or the back key
 * closes it. The window belongs to the activity it was made for, so a later activity gets a new
 * one.
 */
public class PopwindowShowScaleLargeImage {

    private static PopwindowShowScaleLargeImage popwindowShowImage;

    private Context mContext;
    private PopupWindow popWin;
    private PhotoDraweeView draweeView;

    public static PopwindowShowScaleLargeImage getPopwindowShowImageInstance(Context context) {
        if (popwindowShowImage == null || popwindowShowImage.mContext != context) {
            popwindowShowImage = new PopwindowShowScaleLargeImage(context);
        }
        return popwindowShowImage;
    }

    private PopwindowShowScaleLargeImage(Context context) {
        mContext = context;
        draweeView = new PhotoDraweeView(context);
        draweeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        draweeView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                popWin.dismiss();
            }
        });

        popWin = new PopupWindow(draweeView, ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context), true);
        // A background drawable lets the back key close the window.
        popWin.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }

    /**
     * 传递要显示的本地图片路径
     */
    public void deliverImagePath(String localPath) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(localPath)))
                .setResizeOptions(new ResizeOptions(ScreenUtils.getScreenWidth(mContext), ScreenUtils.getScreenHeight(mContext)))
                .build();
        draweeView.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        if (imageInfo != null) {
                            draweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                        }
                    }
                })
                .build());
    }

    public void showVisiblePopWin(View v) {
        popWin.showAtLocation(v, Gravity.CENTER, 0, 0);
    }
}
