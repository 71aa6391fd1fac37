/*
 * Turns Chinese text into pinyin initials with pinyin4j. getPinYinFirst walks each char, asks
 * getPinYin for its toneless uppercase reading and keeps that reading's first letter, or keeps the
 * char itself when there is no reading. For example, two Han characters followed by "a1" give
 * their two initials plus "A1", because the final toUpperCase also raises non-Chinese letters.
 */
package com.calderio.met.chinese2pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinYin {
	public static String getPinYinFirst(String chineseName) {
		// Null or empty input returns null, not an empty string.
		if (chineseName != null && !chineseName.equals("")) {
			StringBuffer sb = new StringBuffer();
			char name[] = chineseName.toCharArray();
			char character;
			for (int i = 0; i < name.length; i++) {
				character = name[i];
				String pinyin = null;
				try {
					pinyin = getPinYin(character);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (pinyin != null && !pinyin.equals("")) {
					sb.append(pinyin.substring(0, 1));
				} else {
					sb.append(character);
				}
			}
			return sb.toString().toUpperCase();
		}

		return null;
	}

	/**
	 * 将字符拼音格式化
	 *
	 * @param character
	 *            要转换的字符
	 * @return 大写无声调的拼音，无法转换时为null
	 * @throws Exception
	 */
	public static String getPinYin(char character) throws Exception {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(character, format);
		// For a character with several readings only the first is used; pinyin4j returns null for
		// non-Chinese characters.
		return pinyin == null ? null : pinyin[0];
	}
}
