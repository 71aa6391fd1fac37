/*
 * Wraps a full-screen PopupWindow whose whole content is an AnimationView. The view is built from
 * the share layout, the number 3, the popup itself and the share type given to the constructor.
 * The constructor creates the popup, and showShareSDKPopWin places it at the left edge with no
 * offset. inPop starts the content view's animation separately, so the caller decides when it
 * runs.
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.calderio.met.R;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.view.AnimationView;

/**
 *
 *
 *
 * 分享SDK的弹出框
 *
 */
public class PopwindowShareSDK implements View.OnClickListener {

    private AnimationView popContentView;
    private String type;
    private Context mContext;
    private PopupWindow popWin;
    public PopwindowShareSDK(Context context, String share_type){
        this.mContext = context;
        this.type =  share_type;
        initView();
    }

    private void initView(){
        initPopWindow();
    }

    public void inPop(){
        popContentView.startAnim();
    }

    private void initPopWindow() {
        popWin = new PopupWindow(mContext);
        popContentView = new AnimationView(mContext, R.layout.popwindow_share_sdk_view,3,popWin,type);
        popWin.setContentView(popContentView);
        popWin.setWidth(ScreenUtils.getScreenWidth(mContext));
        popWin.setHeight(ScreenUtils.getScreenHeight(mContext));
        popWin.setFocusable(true);
        popWin.setOutsideTouchable(true);
        // With a null background only the content view draws; nothing is painted behind it.
        popWin.setBackgroundDrawable(null);
        popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public void showShareSDKPopWin(View view){
        popWin.showAtLocation(view, Gravity.LEFT, 0, 0);
    }


    @Override
    public void onClick(View v) {

    }
}
