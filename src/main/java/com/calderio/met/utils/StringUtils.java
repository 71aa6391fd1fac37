/*
 * Static string helpers. Regex checks cover mobile numbers and character classes. A recent-cities
 * list is kept as one dash-separated string under the key "recentCities" through
 * SharedPreferencedUtils: saveRecentCity rewrites it and getRecentCities splits it back.
 */
package com.calderio.met.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 工具类
 * 
 * 
 */
public class StringUtils {

	/**
	 * 验证手机号正则
	 */
	public static boolean isMobileNO(String mobiles) {
		// Optional prefix 0, 86 or 17951, then a three-digit carrier block and eight more digits;
		// matches() requires the whole string to fit.
		Pattern p = Pattern
				.compile("^(0|86|17951)?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 是否全为汉字
	 */
	public static boolean isChinese(CharSequence str) {
		// The * quantifier accepts an empty string, so "" returns true here, and also in is123,
		// while isABC needs at least one letter.
		Pattern pa = Pattern.compile("^[\u4e00-\u9fa5]*$");
		Matcher matcher = pa.matcher(str);
		return matcher.find();
	}

	public static boolean isABC(CharSequence str) {
		Pattern pa = Pattern.compile("^[A-Za-z]+$");
		Matcher matcher = pa.matcher(str);
		return matcher.find();
	}

	public static boolean is123(CharSequence str) {
		Pattern pa = Pattern.compile("^[0-9]*$");
		Matcher matcher = pa.matcher(str);
		return matcher.find();
	}

	/**
	 * True only when the whole string falls in a single class: "张三" or "abc" passes, "a1" fails.
	 */
	public static boolean isLegalNikeStr(CharSequence str) {
		return isChinese(str) || isABC(str) || is123(str);
	}

	/**
	 * 保存搜索记录
	 * 
	 * @param city
	 */
	public static void saveRecentCity(Context ctx, String city) {
		// Moves city to the front, drops its older copy and keeps at most three entries. Example:
		// stored "-上海-北京", city "北京" gives [北京, 上海] and writes "-北京-上海". On the very first save
		// the city is stored without the leading dash.
		String key = "recentCities";
		String newCities = "";
		String cities = SharedPreferencedUtils.getString(ctx, key, "");
		if (cities.equals("")) {
			newCities = city;
		} else {
			String[] storedCities = cities.split("-");
			List<String> cityList = new ArrayList<String>();
			for (int i = 0; i < storedCities.length; i++) {
				if (!"".equals(storedCities[i])) {
					cityList.add(storedCities[i].trim());
				}
			}
			if (cityList.contains(city)) {
				cityList.remove(city);
			}
			cityList.add(0, city);
			if (cityList.size() >= 3) {
				for (int i = 0; i < 3; i++) {
					newCities = newCities + "-" + cityList.get(i);
				}
			} else {
				for (int i = 0; i < cityList.size(); i++) {
					newCities = newCities + "-" + cityList.get(i);
				}
			}
		}
		SharedPreferencedUtils.setString(ctx, key, newCities);
	}

	/**
	 * 获取搜索记录
	 * 
	 * @param ctx
	 */
	public static List<String> getRecentCities(Context ctx) {
		String cities = SharedPreferencedUtils.getString(ctx, "recentCities");
		if (cities == null) {
			return new ArrayList<String>();
		} else {
			// Spaces are stripped and empty pieces are skipped, which removes the leading dash. A
			// value made only of dashes splits into an empty array and returns null instead of a
			// list.
			String[] arr = cities.replace(" ", "").split("-");
			if (arr.length > 0) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < arr.length; i++) {
					if (!"".equals(arr[i])) {
						list.add(arr[i]);
					}
				}
				return list;
			} else {
				return null;
			}
		}
	}

}
