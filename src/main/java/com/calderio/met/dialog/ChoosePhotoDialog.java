/*
 * Tag-1 BaseDialog variant with a null bitmap that shows a second text line in tv_down and hides
 * the image, so the title and that line act as the two choices.
 */
package com.calderio.met.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.calderio.met.base.BaseDialog;

/**
 * 选择图片显示的dialog
 */
@SuppressLint("ResourceAsColor")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ChoosePhotoDialog extends BaseDialog {
	private String downTitle;

	public ChoosePhotoDialog(Context context, int dialogtag, String title, String downTitle, onEasyDialogListener easyDialogListener) {
		super(context, dialogtag, title, null, easyDialogListener);
		this.downTitle = downTitle;
	}

	@Override
	public void initEasyViews() {
		// super inflates the layout and assigns tvdown and img_ok, so it must run before they are
		// touched.
		super.initEasyViews();
		tvdown.setText(downTitle);
		tvdown.setVisibility(View.VISIBLE);
		img_ok.setVisibility(View.GONE);
	}

}
