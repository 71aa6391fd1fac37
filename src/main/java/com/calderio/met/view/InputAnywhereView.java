/*
 * Provides a comment input bar that can be laid over any Activity: an EditText, a send button and
 * an emoticon panel paged by a ViewPager with dot indicators. The constructor inflates the layout,
 * then fills pager and dots, then attaches listeners, an order each step relies on. show()
 * attaches the view on first use and only toggles visibility later; dismiss() hides it and saves
 * the text as a draft keyed by the id given to show(String), which restores it, while send drops
 * it. The Context must be an Activity, since it is cast for attaching the view and hiding the
 * keyboard.
 */
package com.calderio.met.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.adapter.EmotionViewPagerAdapter;
import com.calderio.met.model.EmotionModel;
import com.calderio.met.utils.EmotionUtil;
import com.calderio.met.utils.UIUtils;

import java.util.HashMap;

/**
 * 可在任意界面弹出的输入框
 * 
 */
public class InputAnywhereView implements View.OnClickListener {

	/**
	 * 输入控件
	 */
	private EditText et_comment;

	/**
	 * 输入表情图标
	 */
	private ImageView img_smile;

	/**
	 * 输入发送按钮
	 */
	private TextView tvBtn_send;

	/**
	 * 表情Layout
	 */
	private RelativeLayout rl_emotion_layout;

	/**
	 * 上一次选中的表情页位置
	 */
	private int lastPosition;

	/**
	 * 页表ViewGroup
	 */
	private LinearLayout ll_index_group;

	/**
	 * Context
	 */
	private Context mContext;

	private ViewPager emotionPager;//表情页
	private EmotionViewPagerAdapter adapter;

	/**
	 * Also marks whether root has been added to the Activity; null means show() has not run yet.
	 */
	private ViewGroup.LayoutParams params;
	/**
	 * Set by show() and the emoticon button, cleared by send and by a dismiss that hides; read
	 * through getIsShow.
	 */
	private Boolean isShow = false;//记录是否已显示
	/**
	 * While true, dismiss() consumes a call without hiding the bar.
	 */
	private Boolean isShowEmotionView = false;//记录是否显示表情面板
	private onClickSendListener listener;

	/**
	 * Created lazily on the first hiding dismiss(); until then show(String) leaves the field's
	 * text alone.
	 */
	private HashMap<String, String> drafts;
	private String result = "";
	/**
	 * Stays null when only show() is used, and HashMap accepts null as a key.
	 */
	private String inputId;
	private View root;


	public InputAnywhereView(Context context) {
		this.mContext = context;
		initViews();
		initData();
		initListener();
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		root = View.inflate(mContext, R.layout.popwindow_input_base, null);
		emotionPager = (ViewPager) root.findViewById(R.id.emotion_pager);
		ll_index_group = (LinearLayout) root.findViewById(R.id.ll_index_group);
		rl_emotion_layout = (RelativeLayout) root.findViewById(R.id.rl_emotion_layout);
		et_comment = (EditText) root.findViewById(R.id.et_comment);
		tvBtn_send = (TextView) root.findViewById(R.id.tvBtn_send);
		img_smile = (ImageView) root.findViewById(R.id.img_smile);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		adapter = new EmotionViewPagerAdapter(mContext);
		emotionPager.setAdapter(adapter);
		// 初始化页表
		for (int i = 0; i < adapter.getCount(); i++) {
			// One 10x10 pixel dot per page with a 20 pixel left margin; the first starts yellow to
			// match lastPosition's initial 0.
			View v = new View(mContext);
			v.setBackgroundColor(Color.BLACK);
			if (i == 0) {
				v.setBackgroundColor(Color.YELLOW);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					10, 10);
			layoutParams.leftMargin = 20;
			ll_index_group.addView(v, layoutParams);
		}
	}

	/**
	 * 初始化监听事件
	 */
	private void initListener() {
		tvBtn_send.setOnClickListener(this);
		img_smile.setOnClickListener(this);
		et_comment.addTextChangedListener(watcher);
		/**
		 * 表情页监听
		 */
		emotionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// lastPosition always indexes a dot because pages and dots come from the same adapter
			// count.
			@Override
			public void onPageSelected(int position) {
				// 把原先位置设为黑色
				ll_index_group.getChildAt(lastPosition).setBackgroundColor(
						Color.BLACK);
				// 把当前位置设为黄色
				ll_index_group.getChildAt(position).setBackgroundColor(
						Color.YELLOW);
				// 把当前公共变化给lastPositon
				lastPosition = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		/**
		 * 表情监听
		 */
		adapter.setListener(new EmotionViewPagerAdapter.OnClickEmotionListener() {
			@Override
			public void OnClickEmotion(EmotionModel model) {

				//注销TextWatcher
				et_comment.removeTextChangedListener(watcher);

				// Returns -1 with no selection, which falls through to append; an index equal to
				// the length also appends, the same result as inserting there.
				int index = et_comment.getSelectionStart();//获取当前光标的位置
				String name = model.name;
				// Names not in the [/em_ form leave the text unchanged.
				if (name.startsWith("[/em_")) {
					SpannableString spannable = EmotionUtil.getSpnnableStrByName(mContext, name);
					Editable editable = et_comment.getEditableText();//已经封装了光标的模型
					if (index >= 0 && index < editable.length()) {
						editable.insert(index, spannable);
					} else {
						editable.append(spannable); // 添加 spannable对象到输入框末尾
					}
				}
				//重新添加TextWatcher
				et_comment.addTextChangedListener(watcher);
				// The watcher was detached during the insert, so the send button is updated here
				// by hand with the same rules as afterTextChanged.
				if (et_comment.getText().length() == 0) {
					tvBtn_send.setBackgroundResource(R.drawable.selector_bg_blue);
					tvBtn_send.setEnabled(false);
					tvBtn_send.setTextColor(mContext.getResources().getColor(
							R.color.white_gray));
				} else {
					tvBtn_send.setBackgroundResource(R.drawable.selector_bg_input_send_btn);
					tvBtn_send.setEnabled(true);
					tvBtn_send.setTextColor(mContext.getResources().getColor(
							R.color.white));
				}
			}

			@Override
			public void onDelClickListener() {
				//判断删除的是哪一个表情, 删除的是哪一个位置
				int index = et_comment.getSelectionStart();
				// Nothing is deleted when the cursor is at position 0.
				if (index > 0) {
					String body = et_comment.getText().toString();
					if (!TextUtils.isEmpty(body)) {
						String textBeforeCursor = body.substring(0, index);// 截取删除前截止的字符串。
						int i = textBeforeCursor.lastIndexOf("[/em_");// 取得表情标注的位置。
						// A token is "[/em_", two digits and "]", eight characters, so it goes
						// whole only when the last "[/em_" starts exactly eight characters back;
						// e.g. cursor 10 in "ab[/em_07]" gives i = 2 and deletes 2 to 10,
						// otherwise only the character before the cursor goes.
						if (i != -1 && index - i == 8) {// 发现i到index有截图图标.
							// 删除[/em_XX]
							et_comment.getEditableText().delete(i, index);
						}else{
							// 默认删除文字
							et_comment.getEditableText().delete(textBeforeCursor.length()-1, index);
						}
					}
				}

			}
		});

		et_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field brings the keyboard back and closes the emoticon panel.
				UIUtils.showInputMethod(et_comment);// EditText获取焦点
				// 记得隐藏表情显示键盘
				rl_emotion_layout.setVisibility(View.GONE);
				// 设置表情图标到普通状态。
				img_smile.setBackgroundResource(R.mipmap.smile);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_smile:
				// 如果表情面板显示了 , 就需要把表情面板隐藏, 并显示键盘
				if (rl_emotion_layout.getVisibility() == View.VISIBLE) {
					rl_emotion_layout.setVisibility(View.GONE);// 隐藏
					UIUtils.showInputMethod(et_comment);// 显示键盘
					// 改变按钮背景资源
					img_smile.setBackgroundResource(R.mipmap.smile);
				} else {
					// 隐藏输入法键盘
					UIUtils.hideInputMethod((Activity) mContext);
					// Opening the panel also makes sure the bar itself is visible.
					root.setVisibility(View.VISIBLE);
					// 要显示表情面板
					emotionPager.setCurrentItem(0);//显示表情为第一页

					rl_emotion_layout.setVisibility(View.VISIBLE);
					// 改变按钮背景图片
					img_smile.setBackgroundResource(R.mipmap.smile_blue);
				}
				// The emotion flag follows the panel, so closing it leaves the flag cleared.
				isShow = true;
				isShowEmotionView = rl_emotion_layout.getVisibility() == View.VISIBLE;
				break;
			// The listener is called before the field is cleared, then the bar is hidden and the
			// keyboard closed.
			case R.id.tvBtn_send:
				if (listener != null)
					listener.send(et_comment.getText());
				et_comment.setText("");
				// What was sent is no draft any more.
				if (drafts != null)
					drafts.remove(inputId);
				root.setVisibility(View.GONE);
				isShow = false;
				UIUtils.hideInputMethod(root, (Activity) mContext);
				break;
		}
	}

	/**
	 * Restores this id's draft with the cursor at its end, or clears the field when the id has
	 * none.
	 */
	public void show(String inputId){
		this.inputId = inputId;
		if (drafts != null) {
			String draft = drafts.get(this.inputId);
			if (draft != null) {
				et_comment.setText(draft);
				et_comment.setSelection(draft.length());
			}
			else
				et_comment.setText("");
		}
		show();
	}

	public void show() {
		// First call adds root over the Activity content at full size; later calls only make it
		// visible, so root is never added twice.
		if (params == null){
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			((Activity) mContext).addContentView(root,params);
		}else {
			root.setVisibility(View.VISIBLE);
		}
		// Always opens on the keyboard with the panel closed.
		isShow = true;
		isShowEmotionView = false;
		rl_emotion_layout.setVisibility(View.GONE);// 隐藏
		UIUtils.showInputMethod(et_comment);// 显示键盘
		// 改变按钮背景资源
		img_smile.setBackgroundResource(R.mipmap.smile);
	}

	/**
	 * With the emotion flag set, a call only clears the flag and leaves the bar as it is, so a
	 * second call is needed to hide it; the hiding call stores the current text as inputId's
	 * draft.
	 */
	public void dismiss() {
		if (isShowEmotionView){
			isShowEmotionView = false;
		}
		else {
			root.setVisibility(View.GONE);
			isShow = false;
			if (drafts == null)
				drafts = new HashMap<>();
			drafts.put(inputId,et_comment.getText().toString());
			UIUtils.hideInputMethod(root, (Activity) mContext);
		}
	}

	public Boolean getIsShow() {
		return isShow;
	}

	public void setOnSendClickListener(onClickSendListener listener) {
		this.listener = listener;
	}

	public interface onClickSendListener {
		void send(Editable text);
	}

	/**
	 * Sets the text shown while the field is empty.
	 */
	public void setHint(String inputPeople) {
		et_comment.setHint(inputPeople);
	}

	/**
	 * 输入框文字改变监听
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			//处理发送按钮的背景和点击事件
			if (s.length() == 0) {
				// Empty text disables the send button and grays its text.
				tvBtn_send.setBackgroundResource(R.drawable.selector_bg_blue);
				tvBtn_send.setTextColor(mContext.getResources().getColor(
						R.color.white_gray));
				tvBtn_send.setEnabled(false);
			} else {
				tvBtn_send.setBackgroundResource(R.drawable.selector_bg_input_send_btn);
				tvBtn_send.setTextColor(mContext.getResources().getColor(
						R.color.white));
				tvBtn_send.setEnabled(true);
			}

			//注销TextChangedListener，解决死循环问题
			et_comment.removeTextChangedListener(this);

			//处理表情显示
			int index = et_comment.getSelectionStart();//setText前的光标位置
			// The whole text is converted again on every change so each [/em_NN] token shows as
			// its emoticon; the watcher is detached around setText because setText would fire
			// afterTextChanged again and recurse.
			Editable editable = et_comment.getText();
			SpannableString  ss = EmotionUtil.getExpressionString(mContext, editable.toString(),
					"\\[/em_[0-9]{2}\\]");
			// setText replaces the text with its selection, so the cursor captured before it is
			// put back afterwards unless the text is empty.
			et_comment.setText(ss);
			et_comment.addTextChangedListener(this);
			//将光标放回setText前的位置
			if (!TextUtils.isEmpty(et_comment.getText().toString())){
				//有文字内容，恢复光标位置
				et_comment.setSelection(index);
			}
			}
	};
}
