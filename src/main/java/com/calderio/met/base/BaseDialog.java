/*
 * Dialog base that builds one of two layouts, chosen in onCreate by the tag given to the
 * constructor. Tag 0 shows a title, a message and two buttons wired to OnSampleDialogListener. Tag
 * 1 shows a title, a bottom text and an image wired to onEasyDialogListener. Any other tag throws.
 * Both layouts send clicks through one shared listener, which calls back by view id and then
 * dismisses. The public view fields are assigned inside initViews and initEasyViews, so subclasses
 * override those methods, call super first and then adjust the views.
 */
package com.calderio.met.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.utils.UIUtils;

/**
 * 弹窗
 */
public class BaseDialog extends Dialog {
	private Context mContext;
	private String title;
	private String content;
	private String btnLeft_text;
	private String btnRight_text;
	private Bitmap bm;
	private OnSampleDialogListener dialogListener;
	private onEasyDialogListener easyDialogListener;
	/**
	 * 0 selects initViews and 1 selects initEasyViews; each constructor overwrites this default.
	 */
	private int dialogTag = 0;
	/**
	 * These stay null until onCreate has inflated a layout, so only initViews/initEasyViews
	 * overrides or later code can use them.
	 */
	public TextView tvtitle, tvContent, tvBtn_left, tvBtn_right, tvdown;
	public ImageView img_ok;
	public View divideView;

	/**
	 * 显示Dialog
	 * 
	 * @param context
	 *            Context
	 * @param title
	 *            标题，若不需要标题，传null 或 “”
	 * @param content
	 *            内容
	 * @param lefttext
	 *            左key的文字
	 * @param righttext
	 *            右key的文字
	 * @param dialogListener
	 *            dialog点击的监听
	 */
	public BaseDialog(Context context, int dialogtag, String title, String content, String lefttext, String righttext, OnSampleDialogListener dialogListener) {
		super(context, R.style.Dialog);
		mContext = context;
		dialogTag = dialogtag;
		this.title = title;
		this.content = content;
		btnLeft_text = lefttext;
		btnRight_text = righttext;
		this.dialogListener = dialogListener;
	}

	/**
	 * 绘图形式的dialog
	 * 
	 * @param context
	 *            Context
	 * @param dialogtag
	 *            dialog标签，不同的标签显示不同的对话框，用于后续区分
	 * @param title
	 *            标题 若不需要标题 传null 或 “
	 * @param bm
	 *            绘图
	 * @param easyDialogListener
	 *            监听
	 */
	public BaseDialog(Context context, int dialogtag, String title, Bitmap bm, onEasyDialogListener easyDialogListener) {
		super(context, R.style.Dialog);
		mContext = context;
		dialogTag = dialogtag;
		this.title = title;
		this.bm = bm;
		this.easyDialogListener = easyDialogListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflation happens here and not in the constructor, so the layout is built once, when the
		// dialog is first created.
		if (dialogTag == 0)
			initViews();
		else if (dialogTag == 1)
			initEasyViews();
		else
			throw new RuntimeException("没有这个类型");
	}

	@SuppressLint("ResourceAsColor")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void initViews() {
		setContentView(R.layout.dialog_show_base);
		tvtitle = (TextView) findViewById(R.id.tv_title);
		tvtitle.setText(title);
		tvtitle.setTextColor(UIUtils.getColor(R.color.black));
		// setBackground needs API 16 (JELLY_BEAN), which is why the method carries @TargetApi.
		tvtitle.setBackground(null);

		tvContent = (TextView) findViewById(R.id.tv_content_msg);
		tvContent.setText(content);
		tvContent.setTextColor(UIUtils.getColor(R.color.black));
		tvContent.setBackground(null);

		tvBtn_left = (TextView) findViewById(R.id.tvBtn_left);
		tvBtn_left.setText(btnLeft_text);
		tvBtn_left.setTextColor(UIUtils.getColor(R.color.black));
		tvBtn_left.setBackground(null);
		tvBtn_left.setOnClickListener(clickListener);

		tvBtn_right = (TextView) findViewById(R.id.tvBtn_right);
		tvBtn_right.setText(btnRight_text);
		tvBtn_right.setTextColor(UIUtils.getColor(R.color.black));
		tvBtn_right.setBackground(null);
		tvBtn_right.setOnClickListener(clickListener);

		divideView = findViewById(R.id.tvBtn_divide);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void initEasyViews() {
		setContentView(R.layout.dialog_easy_show_base);

		tvtitle = (TextView) findViewById(R.id.tv_title);
		tvtitle.setText(title);
		tvtitle.setTextColor(UIUtils.getColor(R.color.black));
		tvtitle.setBackground(null);
		tvtitle.setOnClickListener(clickListener);
		
		tvdown=(TextView) findViewById(R.id.tv_down);
		tvdown.setTextColor(UIUtils.getColor(R.color.black));
		tvdown.setBackground(null);
		tvdown.setOnClickListener(clickListener);
		
		img_ok=(ImageView) findViewById(R.id.img_ok);
		img_ok.setImageBitmap(bm);
		// The listener sits on the rl_img_ok container and not on the ImageView, so a tap anywhere
		// in that area reports okClick.
		findViewById(R.id.rl_img_ok).setOnClickListener(clickListener);
		
	}

	/**
	 * Dialog点击监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The callback depends on the view id: both tv_down and rl_img_ok map to okClick, and
			// tv_title maps to titleClick.
			switch (v.getId()) {
			case R.id.tvBtn_left:
				dialogListener.btnLeft();
				break;
			case R.id.tvBtn_right:
				dialogListener.btnRight();
				break;
			case R.id.rl_img_ok:
				easyDialogListener.okClick();
				break;
			case R.id.tv_title:
				easyDialogListener.titleClick();
				break;
			case R.id.tv_down:
				easyDialogListener.okClick();
				break;
			default:
				break;
			}
			// This runs after every click that reaches this listener, including ids with no case,
			// so every wired view closes the dialog after its callback.
			BaseDialog.this.dismiss();
		}
	};

	/**
	 * Dialog点击按钮监听类
	 */
	public interface OnSampleDialogListener {
		void btnLeft();

		void btnRight();
	}

	/**
	 * Dialog点击按钮监听类
	 */
	public interface onEasyDialogListener {
		void okClick();

		void titleClick();
	}
}
