/*
 * Shows a bottom popup offering to take a photo, pick one from the album, or cancel. Callers get
 * the instance through getPopwinTakePhotoInstance, which keeps one static instance and rebuilds it
 * when a different context is passed. Taking a photo is handed to the InvokeSystemCamera callback
 * the caller sets. Picking starts SelectImageActivity. Any dismissal asks the
 * ShowMaskBackgroundInterface, if set, to remove its mask.
 */
package com.calderio.met.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.activity.SelectImageActivity;
import com.calderio.met.interfaces.ShowMaskBackgroundInterface;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.UIUtils;

/**
 *	选择摄影或者相册PopWindow
 */
public class PopwindowSelectCameraOrPhoto implements View.OnClickListener{

	/**
	 * One cached instance shared by every caller that passes the same context.
	 */
	private static PopwindowSelectCameraOrPhoto popwindowTakePhoto;
	
	private Context mContext;
	private View view;
	private TextView tv_take_photo_btn;
	private TextView tv_select_photo_btn;
	private TextView tv_cancel_btn;
	
	private PopupWindow popWin;
	
	private ShowMaskBackgroundInterface showMaskInterface;
	private InvokeSystemCamera invokeSystemCameraInterface;
	
	
	
	public static PopwindowSelectCameraOrPhoto getPopwinTakePhotoInstance(Context context){
		// Contexts are compared by reference. Passing a different context, such as another
		// activity, builds a new instance, so the views are inflated against the context passed
		// in.
		if(popwindowTakePhoto==null || popwindowTakePhoto.mContext != context){
			popwindowTakePhoto = new PopwindowSelectCameraOrPhoto(context);
		}
		return popwindowTakePhoto;
	}
	
	/**
	 * Private, so the only way to get an instance is the static getter above.
	 */
	private PopwindowSelectCameraOrPhoto(Context context){
		mContext = context;
		initView();
		initListener();
		initDatas();
	}
	private void initView(){
		view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_select_camera_or_photo, null);
		
		tv_take_photo_btn = (TextView) view.findViewById(R.id.tv_take_photo_btn);
		tv_select_photo_btn = (TextView) view.findViewById(R.id.tv_select_photo_btn);
		tv_cancel_btn = (TextView) view.findViewById(R.id.tv_cancel_btn);
		
		initPopWindow();
	}
	
	private void initListener(){
		tv_take_photo_btn.setOnClickListener(this);
		tv_select_photo_btn.setOnClickListener(this);
		tv_cancel_btn.setOnClickListener(this);
		
	}
	
	private void initDatas(){
		
	}
	
	private void initPopWindow(){
		popWin = new PopupWindow(mContext);
		popWin.setContentView(view);
		popWin.setWidth(ScreenUtils.getScreenWidth(mContext));
		// The popup spans the screen width and has a fixed height of 145dp, converted to pixels.
		popWin.setHeight(DensityUtils.dp2px(mContext, 145)); 
		
		popWin.setFocusable(true);
		popWin.setOutsideTouchable(true);
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.shape_bg_popwindow_select_photo);
		popWin.setBackgroundDrawable(drawable);
		popWin.setAnimationStyle(R.style.anim_popwindow);
		// Runs on every dismissal, whether from the cancel button or from a touch outside the
		// popup.
		popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(null!=showMaskInterface){
					showMaskInterface.dismissMask();
				}
			}
		});
	}
	
	public void showVisiblePopWin(View v) {
		// The popup is anchored to the bottom of the window that holds the given view.
		popWin.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}
	
	public void closeVisiblePopWin() {
		popWin.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel_btn:
			closeVisiblePopWin();
			break;
		case R.id.tv_take_photo_btn:
			// With no callback set, the take-photo button does nothing.
			if(null!=invokeSystemCameraInterface){
				invokeSystemCameraInterface.InvokeSystemCamera();
			}
			break;
		case R.id.tv_select_photo_btn:
			// The popup is not dismissed here. The activity is started through UIUtils rather than
			// through mContext.
			Intent i = new Intent(mContext, SelectImageActivity.class);
			UIUtils.startActivity(i);
			break;
		}
	}
	
	/**
	 * 弹窗关闭时隐藏遮罩的接口
	 */
	public void setShowMaskInterface(ShowMaskBackgroundInterface showMaskInterface) {
		this.showMaskInterface = showMaskInterface;
	}

	
	/**
	 * 回调接口，用户点击拍照时调用系统相机
	 */
	public interface InvokeSystemCamera{
		void InvokeSystemCamera();
	}
	
	/**
	 * 设置调用系统相机的回调
	 */
	public void setInvokeSystemCameraInterface(InvokeSystemCamera invokeSystemCameraInterface) {
		this.invokeSystemCameraInterface = invokeSystemCameraInterface;
	}
	
}
