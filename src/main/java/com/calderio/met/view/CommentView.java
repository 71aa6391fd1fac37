/*
 * Renders a post's comment list as a vertical stack of TextViews, one per entry of the model's
 * content1 list, each line with clickable coloured nicknames and emoticon images. setData grows a
 * pooled list of TextViews through genTextView, builds each line's text in getSpannableString,
 * stores the entry's ids, position and model as view tags, and wires listeners in addListener.
 * TextSpanClick reads those tags back when a nickname is tapped and sets the shared isClickSpan
 * flag, which makes the next plain click or long click only clear the flag. All callbacks go to
 * one TextClickListener, which is replaced by each setData or setListener call.
 */
package com.calderio.met.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calderio.met.R;
import com.calderio.met.model.DynamicInfo;
import com.calderio.met.utils.ColorUtils;
import com.calderio.met.utils.DensityUtils;
import com.calderio.met.utils.EmotionUtil;
import com.calderio.met.utils.LogUtils;
import com.calderio.met.utils.ToastHelper;

import java.util.ArrayList;

/**
 * 自定义评论展示的控件
 * 
 */
public class CommentView extends LinearLayout {

	/**
	 * Receiver of all callbacks; may be null, and every call site checks before notifying.
	 */
	private TextClickListener listener;

	/**
	 * 回复文字
	 */
	private static final String REPLY_TEXT = "回复";

	/**
	 * 分割-：的符号
	 */
	private static final String SEPARATOR = ": ";

	/**
	 * 点击评论人的昵称
	 */
	private static final int CLICK_COMMENT_NAME = 18;

	/**
	 * 点击回复人的昵称
	 */
	private static final int CLICK_REPLY_NAME = 17;

	/**
	 * 点击回复两个字
	 */
	private static final int CLICK_REPLY_TEXT = 33;

	/**
	 * 当前用户
	 */
	private String mid;

	/**
	 * textView的集合
	 */
	private ArrayList<TextView> textViews;

	/**
	 * 是否点击到span
	 */
	private boolean isClickSpan = false;

	/**
	 * 某人的颜色
	 */
	private int color = ColorUtils.getResourcesColor(R.color.select_time_text_color);

	/**
	 * 回复两个字颜色
	 */
	private int colorGray = ColorUtils.getResourcesColor(R.color.black_gray);

	public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentView(Context context) {
		super(context);
	}

	/**
	 * The pool only grows, so views past the list size are hidden rather than removed, and entries
	 * whose isComment is null or false are hidden too; e.g. five pooled views and three entries
	 * whose second is not a comment show views 0 and 2 and hide 1, 3 and 4.
	 */
	public void setData(DynamicInfo model, String mid, TextClickListener clickListener) {
		this.listener = clickListener;
		this.mid = mid;
		if (textViews == null)
			textViews = new ArrayList<TextView>();
		if (textViews.size() < model.getContent1().size()) {
			genTextView(model.getContent1().size() - textViews.size());
		}
		for (int i = 0; i < textViews.size(); i++) {
			TextView textView = textViews.get(i);
			if (i < model.getContent1().size()) {
				if (model.getContent1().get(i).getIsComment() == null) {
					textView.setVisibility(View.GONE);
				} else {
					if (!model.getContent1().get(i).getIsComment()) {
						textView.setVisibility(View.GONE);
					} else {
						textView.setVisibility(View.VISIBLE);

						String commentNickName = model.getContent1().get(i)
								.getNickname();
						String replyNickName = model.getContent1().get(i)
								.getHnickname();
						String hcontent = model.getContent1().get(i)
								.getHcontent();
						String content = model.getContent1().get(i)
								.getContent();

						// Measures span building and emoticon conversion separately, in
						// milliseconds, and logs both.
						long spanStartTime = System.currentTimeMillis();
						SpannableString ss = getSpannableString(commentNickName, replyNickName, hcontent, content);
						long spanElapsed = System.currentTimeMillis() - spanStartTime;
						LogUtils.e("after>>>>>>>"+spanElapsed);
						long emotionStartTime = System.currentTimeMillis();
						// Replaces each [/em_NN] token with its emoticon image; ss is null when
						// the commenter nickname is empty, and that null is what gets passed here.
						textView.setText(EmotionUtil.getExpressionFromSpanableString(getContext(), ss, "\\[/em_[0-9]{2}\\]"));
						long emotionElapsed = System.currentTimeMillis() - emotionStartTime;
						LogUtils.e("after111>>>>>>>"+emotionElapsed);
						// A reply line tags the replied-to user (huid, hnickname, hcontent); a
						// plain comment tags the commenter (puid, nickname, content), and these
						// are what the click handlers report.
						if (!TextUtils.isEmpty(commentNickName)
								&& !TextUtils.isEmpty(replyNickName)) {
							textView.setTag(model.getContent1().get(i).getHuid());
							textView.setTag(R.id.comment_name_id, model.getContent1().get(i).getHnickname());
							textView.setTag(R.id.comment_content_id, model.getContent1().get(i).getHcontent());
						} else {
							textView.setTag(model.getContent1().get(i).getPuid());
							textView.setTag(R.id.comment_name_id, model.getContent1().get(i).getNickname());
							textView.setTag(R.id.comment_content_id, model.getContent1().get(i).getContent());
						}
						// TextSpanClick.onClick reads position and model back from these tags to
						// index into content1, so they must be set before listeners can fire.
						textView.setTag(R.id.comment_pid_id, model.getContent1().get(i).getPid());
						textView.setTag(R.id.comment_position_id, i);
						textView.setTag(R.id.comment_model_id, model);
						addListener(textView);
					}
				}
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With reply nickname "abc" and commenter "de", the text is "abc回复de: " plus hcontent, with
	 * spans [0,3) reply name, [3,5) the reply word in gray and [5,7) the commenter, both names in
	 * the highlight colour. With only a commenter, it is nickname, separator and content, with one
	 * coloured span on the name. Returns null when the commenter nickname is empty, whatever the
	 * reply nickname.
	 */
	private SpannableString getSpannableString(String commentNickName,
			String replyNickName, String hcontent, String content) {
		SpannableString ss = null;
		// 增加点击事件
		if (!TextUtils.isEmpty(commentNickName)
				&& !TextUtils.isEmpty(replyNickName)) {
			ss = new SpannableString(replyNickName + REPLY_TEXT
					+ commentNickName + SEPARATOR + hcontent);
			ss.setSpan(new TextSpanClick(CLICK_REPLY_NAME), 0, replyNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new TextSpanClick(CLICK_REPLY_TEXT), replyNickName.length(), replyNickName.length() +REPLY_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new TextSpanClick(CLICK_COMMENT_NAME),
					replyNickName.length() + REPLY_TEXT.length(),
					replyNickName.length() + REPLY_TEXT.length() + commentNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(color), 0,
					replyNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(color),
					replyNickName.length() + REPLY_TEXT.length(),
							replyNickName.length() + REPLY_TEXT.length() + commentNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(colorGray), replyNickName.length(),
					replyNickName.length() + REPLY_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (!TextUtils.isEmpty(commentNickName)) {
			ss = new SpannableString(commentNickName + SEPARATOR + content);
			ss.setSpan(new TextSpanClick(CLICK_COMMENT_NAME), 0,
					commentNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(color), 0,
					commentNickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * 给控件添加监听事件
	 * 
	 * @param textView
	 *            控件
	 */
	private void addListener(TextView textView) {
		// 给文字控件添加点击事件监听
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// When a span tap has just set isClickSpan, this click only clears the flag and notifies
		// nobody.
		textView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isClickSpan)
					isClickSpan = false;
				else {
					String puid = (String) v.getTag();
					String name = (String) v.getTag(R.id.comment_name_id);
					// Notifies the listener unless the tagged uid equals the current user's mid,
					// in which case a toast says the user is replying to themselves; a null mid
					// always notifies.
					if (mid == null || (mid != null && !mid.equals(puid))) {
						if (listener != null)
							listener.onClickListener(v, puid, name);
					} else {
						ToastHelper.showToastSafe("您回复的是您自己哦!");
					}
				}
			}
		});
		// Returns true in every case, so the long press is always consumed and no click follows
		// it.
		textView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (isClickSpan)
					isClickSpan = false;
				else {
					String puid = (String) v.getTag();
					Integer position = (Integer) v
							.getTag(R.id.comment_position_id);
					if (listener != null)
						listener.onLongClickListener(v, puid, position);
				}
				return true;
			}
		});
	}

	/**
	 * 动态生成评论的TextView
	 * 
	 * @param num
	 */
	private void genTextView(int num) {
		// Each view fills the width, uses 13sp text with 5dp extra line spacing, and is both
		// pooled and added as a child.
		for (int i = 0; i < num; i++) {
			TextView textView = new TextView(getContext());
			LinearLayout.LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextSize(13);
			textView.setLineSpacing(DensityUtils.dp2px(getContext(), 5), 1.0f);
			textView.setPadding(0, 3, 0, 0);
			textView.setBackgroundResource(R.color.transparent);
			textViews.add(textView);
			this.addView(textView);
		}
	}

	// 自定义超链接
	private final class TextSpanClick extends ClickableSpan {
		/**
		 * One of the three CLICK_ codes, chosen in getSpannableString.
		 */
		private int status;

		public TextSpanClick(int status) {
			super();
			this.status = status;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Keeps the base class paint setup but drops the link underline.
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			DynamicInfo model = (DynamicInfo) widget
					.getTag(R.id.comment_model_id);
			Integer position = (Integer) widget
					.getTag(R.id.comment_position_id);
			// Every known code sets isClickSpan; the reply-word span does nothing more, while the
			// name spans report the puid or huid of the entry at the tagged position.
			switch (status) {
			case CLICK_COMMENT_NAME:
				isClickSpan = true;
				String puid = model.getContent1().get(position).getPuid();
				if (listener != null)
					listener.clickComment(puid);
				break;
			case CLICK_REPLY_NAME:
				isClickSpan = true;
				String huid = model.getContent1().get(position).getHuid();
				if (listener != null)
					listener.cliclReply(huid);
				break;
			case CLICK_REPLY_TEXT:
				isClickSpan = true;
				break;
			}
		}
	}

	/**
	 * Overwritten again by the next setData call.
	 */
	public void setListener(TextClickListener listener) {
		this.listener = listener;
	}

	public interface TextClickListener {
		/**
		 * 单击文本控件的点击事件
		 * 
		 * @param v
		 *            当前view
		 * @param puid
		 *            当前文本对应的用户uid
		 */
		@SuppressWarnings("UnusedDeclaration")
		void onClickListener(View v, String puid, String name);

		/**
		 * 单击评论人的昵称的点击事件
		 * 
		 * @param uid
		 *            当前文本评论人的对应用户uid
		 */
		void clickComment(String uid);

		/**
		 * 单击回复人的昵称的点击事件
		 * 
		 * @param uid
		 *            当前文本回复人的对应的用户uid
		 */
		void cliclReply(String uid);

		/**
		 * 文本的长按事件
		 * 
		 * @param v
		 *            点击控件
		 * @param puid
		 *            当前文本对应的用户uid
		 */
		@SuppressWarnings("UnusedDeclaration")
		void onLongClickListener(View v, String puid, int position);
	}
}
