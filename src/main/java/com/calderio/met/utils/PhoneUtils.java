/*
 * Helpers for contacts and calling: one derives a one-letter index key from a contact sort string,
 * and the other starts a direct phone call.
 */
package com.calderio.met.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * ============================================================
 * 描 述： 手机号码 工具类
 * ============================================================
 **/
public class PhoneUtils {
    public static String getSortKey(String sortKeyString) {
        String key = "";
        if (!TextUtils.isEmpty(sortKeyString)) {
            // Example: "li" gives "L". A string starting with a Chinese character or a digit fails
            // the A-Z test and becomes "#", as does null or empty input.
            key = sortKeyString.substring(0, 1).toUpperCase();
        }
        if (key.matches("[A-Z]")) {
            return key;
        }
        return "#";
    }

    public static void callNumber(Context ctx, String num) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
        // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission;
        // NEW_TASK lets a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
