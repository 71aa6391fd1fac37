/*
 * Single-button notice: a tag-0 BaseDialog whose right button and divider are hidden after the
 * base layout is built, leaving only btnLeft reachable.
 */
package com.calderio.met.dialog;

import android.content.Context;
import android.view.View;

import com.calderio.met.base.BaseDialog;

/**
 * 公告dialog
 */
public class NomalNoticeDialog extends BaseDialog {

	public NomalNoticeDialog(Context context, int dialogtag, String title, String content, String lefttext, String righttext,
			OnSampleDialogListener dialogListener) {
		super(context, dialogtag, title, content, lefttext, righttext, dialogListener);

	}

	@Override
	public void initViews() {
		super.initViews();
		tvBtn_right.setVisibility(View.GONE);
		divideView.setVisibility(View.GONE);
	}

}
