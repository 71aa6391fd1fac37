/*
 * Turns a millisecond timestamp into short relative Chinese text, using the project's Date helper
 * for the start and end of the current day. getFormatTime picks seconds, minutes, hours,
 * yesterday, the day before yesterday, or month and day. getReleaseTime cuts a slice out of the
 * long date text.
 */
package com.calderio.met.utils;

/**
 * ============================================================
 * 描 述： 日期工具类
 * ============================================================
 **/
public class DateUtil {

    public static String getFormatTime(long releaseMillins) {
        String result;
        Date date = new Date();
        Date start = date.dayStart();// 当天的开始时间
        long nowTime = date.getTime();

        Date end = date.dayEnd();// 当天的结束时间
        // The length of one day is the day's end minus its start; it is used to step back one and
        // two days from the start of today.
        Long dayTimeByM = end.getTime() - start.getTime();// 一天的时间
        // 一个小时的毫秒值
        Long hoursByM = Long.valueOf(1000 * 60 * 60 + "");

        Date releaseDate = new Date(releaseMillins);// 发布时间

        // A time at or before the start of today goes to the earlier-day branches; anything later
        // is treated as today.
        if (start.getTime() >= releaseMillins) {
            if (releaseMillins > start.getTime() - dayTimeByM) {
                //昨天之内，显示“昨天”
                result = "昨天";

            } else if (releaseMillins > start.getTime() - 2 * dayTimeByM) {
                //昨天——前天，显示"前天"

                result = "前天";
            } else {
                //超过两天，显示多少月，多少日发布。
                result = releaseDate.monthInt() + "月" + releaseDate.dayInt() + "号";
            }
        } else {
            //今天之内：
            //先比较当前时间与发布时间相差是否不足一小时。
            if ((nowTime - releaseMillins) < hoursByM) {
                // Example: 45000 ms ago is cast to int and divided by 1000, giving "45秒前". 90000
                // ms ago is past one minute, and 90000 / 60000 = 1 gives "1分钟前".
                if (nowTime - releaseMillins < 60000) {
                    long elapsed = nowTime - releaseMillins;
                    // 取整数
                    elapsed = (int) elapsed / 1000;
                    result = elapsed + "秒前";
                } else {
                    long minutes = (nowTime - releaseMillins) / 60000;
                    result = minutes + "分钟前";
                }
            } else {
                //  大于一小时,计算现在是几点钟，发布是在几点
                //计算当前小时与发布的小时差，是多少个小时。
                result = date.hourInt() - releaseDate.hourInt() + "小时前";
            }

        }

        return result;
    }

    /**
     * 将发布时间转化为正常显示的字符串
     */
    public static String getReleaseTime(long releaseMillins) {
        String result;
        Date date = new Date();
        Date start = date.dayStart();// 当天的开始时间
        Date releaseDate = new Date(releaseMillins);// 发布时间
        String releaseText = releaseDate.toLongDate();
        if (start.getTime() >= releaseMillins) {
            // Earlier days keep characters 5 to 15 of the long date text and today keeps
            // characters 11 to 15; substring throws if that text is shorter than 16 characters.
            result = releaseText.substring(5, 16);
        } else {
            result = releaseText.substring(11, 16);
        }
        return result;
    }
}
