/*
 * Builds a SpannableStringBuilder of the whole text in which the first match of a search string is
 * colored red. The constructor turns null inputs into empty strings. fillColor matches either
 * against the whole text or against the lowercased initials string, stores the match range and
 * sets the span. getResult returns that builder, which stays null until fillColor has found a
 * match.
 */
package com.calderio.met.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

/**
 * 
 * 高亮查找到的文字
 * 
 * 
 */
public class StringFormatUtil {
	/**
	 * Remains null when fillColor returns early, so callers of getResult must handle null.
	 */
	private SpannableStringBuilder spBuilder;
	private String wholeStr;// 正常文字
	private String highlightStr;// 高亮文字
	private String wholeStrFirst;// 正常文字首字母
	private int color = Color.RED;// 需要高亮的颜色
	/**
	 * Half-open span range [start, end) inside wholeStr, written only by fillColor.
	 */
	private int start = 0;
	private int end = 0;

	public StringFormatUtil(String wholeStr, String highlightStr, String wholeStrFirst) {
		if (wholeStr == null) {
			this.wholeStr = "";
		} else {
			this.wholeStr = wholeStr;
		}
		if (highlightStr == null) {
			this.highlightStr = "";
		} else {
			this.highlightStr = highlightStr;
		}
		if (wholeStrFirst == null) {
			this.wholeStrFirst = "";
		} else {
			this.wholeStrFirst = wholeStrFirst;
		}
	}

	/**
	 * 将高亮文字和正常文字首字母转为小写
	 */
	private void toLowercase() {
		highlightStr = highlightStr.toLowerCase();
		wholeStrFirst = wholeStrFirst.toLowerCase();
		LogUtils.e(highlightStr + " " + wholeStrFirst);
	}

	/**
	 * Has a side effect: for non-Chinese input it lowercases highlightStr and wholeStrFirst in
	 * place, so matching by initials ignores case.
	 */
	private Boolean isChinese() {
		Boolean isChinese = StringUtils.isChinese(highlightStr);
		if (!isChinese) {
			toLowercase();
		}
		return isChinese;
	}

	/**
	 * An empty highlightStr counts as Chinese, because the pattern allows zero characters, and
	 * then returns at the emptiness check. Example: wholeStr "北京市", highlightStr "京" gives start
	 * 1, end 2.
	 */
	public StringFormatUtil fillColor() {
		if (isChinese()) {
			if (TextUtils.isEmpty(wholeStr) || TextUtils.isEmpty(highlightStr)) {
				return this;
			}
			if (wholeStr.contains(highlightStr)) {
				start = wholeStr.indexOf(highlightStr);
				end = start + highlightStr.length();
			} else {
				return this;
			}
		} else {
			if (TextUtils.isEmpty(wholeStrFirst)
					|| TextUtils.isEmpty(highlightStr)) {
				return this;
			}
			// Indexes found in wholeStrFirst are applied to wholeStr, so the two must line up
			// character for character. Example: "BJ" against "bjs" gives 0 to 2. An end past
			// wholeStr's length makes setSpan throw.
			if (wholeStrFirst.contains(highlightStr)) {
				start = wholeStrFirst.indexOf(highlightStr);
				end = start + highlightStr.length();
			} else {
				return this;
			}
		}
		spBuilder = new SpannableStringBuilder(wholeStr);
		CharacterStyle charaStyle = new ForegroundColorSpan(this.color);
		spBuilder.setSpan(charaStyle, start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	// 最终结果
	public SpannableStringBuilder getResult() {
		return spBuilder;
	}
}
