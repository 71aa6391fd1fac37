/*
 * A share panel placed in a PopupWindow. It inflates a layout, uses every child of its root group
 * as a share button, and slides the first two rows of buttons in or out. startAnim drops buttons
 * up from the screen bottom with overshoot, staggered by column. The back key runs exitAnim, which
 * lifts them above the top, and dismisses the popup after during + 200 ms. A click dismisses the
 * popup at once and hands the matching platform name and type to ShareSDKUtil.
 */
package com.calderio.met.view;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calderio.met.R;
import com.calderio.met.utils.ScreenUtils;
import com.calderio.met.utils.ShareSDKUtil;

public class AnimationView extends RelativeLayout implements View.OnClickListener{
	private TextView view1,view2,view3,view4,view5;
	private ViewGroup viewGroup;
	/**
	 * Milliseconds for each slide and the base of the back-key dismiss delay.
	 */
	private int during = 800;
	/**
	 * Buttons per row, used as a divisor in both animation loops, so it must not be zero.
	 */
	private int column;//动画列数
	private int screenHeight;
	/**
	 * When set through setAnim, these replace the default slide-in for every button and are added
	 * to each button's set.
	 */
	private Animation[] inAnims;//创建动画
	private Animation[] exitinAnims;//退出动画
	/**
	 * Stops repeated back events, such as key down and key up, from scheduling more than one
	 * dismiss. It is never reset.
	 */
	private Boolean isExiting = false;
	private PopupWindow popwin;
	private Handler handler = new Handler();
	private String type;
	
	private Context context;
	

	public AnimationView(Context context, int res, int column, PopupWindow popwin, String type) {
		super(context);
		this.context = context;
		this.column = column;
		this.popwin = popwin;
		this.type = type;
		initView(res);
	}

	private void initView(int res){
		screenHeight = ScreenUtils.getScreenHeight(context);
		LayoutInflater.from(context).inflate(res, this);
		// Inflating into this view makes the layout's root its first child, and that root must
		// hold the share buttons directly.
		viewGroup = (ViewGroup) getChildAt(0);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			viewGroup.getChildAt(i).setOnClickListener(this);
		}
		viewGroup.setFocusable(true); // 这个和下面的这个命令必须要设置了，才能监听back事件。
		viewGroup.setFocusableInTouchMode(true);
		viewGroup.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)&&(!(isExiting))) {
					isExiting = true;
					// With three columns and during 800, the last top-row button starts at 200 ms
					// and ends at 1000 ms, exactly when the popup is dismissed.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							popwin.dismiss();
						}
					}, during+200);
					exitAnim();
				}
				// Returning false lets the back event continue to other handlers.
				return false;
			}
		});
	
	}
	@Override
	public void onClick(View v) {
		// The popup closes before the share call, whichever child was clicked.
		popwin.dismiss();
		switch (v.getId()) {
		case R.id.tv_friend_view:
			ShareSDKUtil.share(context, false, WechatMoments.NAME ,type);
			break;
		case R.id.tv_wechat_view:
			ShareSDKUtil.share(context, false, Wechat.NAME,type);
			break;
		case R.id.tv_qqaone_view:
			ShareSDKUtil.share(context, false, QZone.NAME,type);
			break;
		case R.id.tv_qq_view:
			ShareSDKUtil.share(context, false, QQ.NAME,type);
			break;
		case R.id.tv_weibo_view:
			ShareSDKUtil.share(context, false, SinaWeibo.NAME,type);
			break;
		default:
			break;
		}
	}

	public void startAnim(){
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			// Rows 0 and 1 are staggered by 100 and 50 ms per column; rows from 2 on get no
			// animation. Example: column 3, i = 4 gives row 1, offset 50.
			int row = i/column;
			if (row == 0) {
				viewGroup.getChildAt(i).startAnimation(createAnim(viewGroup.getChildAt(i), (i%column)*100));
			}else if(row == 1){
				viewGroup.getChildAt(i).startAnimation(createAnim(viewGroup.getChildAt(i), (i%column)*50));
			}
		}
	}
	
	public void exitAnim(){
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			int row = i/column;
			if (row == 0) {
				viewGroup.getChildAt(i).startAnimation(exitAnim(viewGroup.getChildAt(i), (i%column)*100));
			}else if(row == 1){
				viewGroup.getChildAt(i).startAnimation(exitAnim(viewGroup.getChildAt(i), (i%column)*50));
			}
		}
	}
	
	private AnimationSet exitAnim(View target, int startOffset) {
		// Distance from the parent's top to the view's bottom. Translating by minus this moves the
		// view fully above the top, and setFillAfter keeps it there until dismissal.
		float fromH = target.getY() + target.getHeight();	//静止时Y1 + view自身高度
		AnticipateInterpolator ai = new AnticipateInterpolator();
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(ai);
		set.setFillAfter(true);
		if (exitinAnims == null) {
			TranslateAnimation transY = new TranslateAnimation(0f, 0f, 0f, -fromH);
			transY.setDuration(during);
			transY.setStartOffset(startOffset);
			set.addAnimation(transY);
		}else{
			for (int i = 0; i < exitinAnims.length; i++) {
				set.addAnimation(exitinAnims[i]);
			}
		}
		return set;
	}
	
	private AnimationSet createAnim(View target, int startOffset) {
		// getY reflects position only after layout. Called earlier, every button starts a full
		// screenHeight below its resting place.
		float fromH = screenHeight - target.getY();
		// 竖直方向平移
		OvershootInterpolator oi = new OvershootInterpolator();
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(oi);
		if (inAnims == null) {
			TranslateAnimation transY = new TranslateAnimation(0f, 0f, fromH, 0f);
			transY.setDuration(during);
			transY.setStartOffset(startOffset);
			set.addAnimation(transY);
		} else {
			for (int i = 0; i < inAnims.length; i++) {
				set.addAnimation(inAnims[i]);
			}
		}
		return set;
	}
	
	/**
	 * Affects only animations built afterwards and the next dismiss delay.
	 */
	public void setDuring(int during) {
		this.during = during;
	}
	/**
	 * Sets only the slide-in animations; exit animations keep the default.
	 */
	public void setAnim(Animation[] anim) {
		inAnims = anim;
	}

}
