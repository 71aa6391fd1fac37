/*
 * Reports whether external storage is mounted, by comparing the current storage state with
 * MEDIA_MOUNTED.
 */
package com.calderio.met.utils;

import android.os.Environment;

/**
 * ============================================================
 * 描 述： sd卡操作 相关功能
 * ============================================================
 **/
public class SDCardUtils {

    public static boolean isSDCardEnable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
}
