/*
 * Builds paths under a "met" folder on external storage and writes bitmaps there as JPEG files.
 * saveFile gets its target from getExternalStorageHeaderPath, which creates the Header directory
 * through createDirs and names the file from Md5Util.encode of the URL. getPhotoFileName
 * separately builds a time-stamped photo name.
 */
package com.calderio.met.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * ============================================================
 * 描 述： 获取外部储存图片及链接工具类
 * ============================================================
 **/

public class FileUtils {
    /**
     * 将bitmap保存成图片文件名为url md5加密后的字符串
     */
    public static void saveFile(String urlString, Bitmap bitmap) {
        // 文件
        FileOutputStream fos = null;
        try {
            // If the Header directory can't be created, the path is null, the stream constructor
            // throws, and the catch below logs it, so nothing is written.
            fos = new FileOutputStream(getExternalStorageHeaderPath(urlString));
            // 100 is the highest JPEG quality; the stream is closed in finally whether or not
            // compress succeeds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
            }
        }
    }


    public static String getExternalStorageHeaderPath(String urlStr) {
        String outPath = getExternalStoragePath() + "Header/";
        // 在外部存储父路径中创建Header目录
        if (createDirs(outPath)) {
            outPath += Md5Util.encode(urlStr) + ".jpg";
        } else {
            return null;
        }
        return outPath;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "met" + File.separator;
    }

    public static boolean createDirs(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) { // 判断文件目录是否存在
            return true;
        }
        // mkdirs also creates any missing parent directories, and returns false when the directory
        // was not made.
        return dir.mkdirs();
    }

    public static String getPhotoFileName() {
        java.util.Date date = new java.util.Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        // The quoted IMG is literal text, followed by the date and the time to the second, so two
        // calls within the same second return the same name.
        return dateFormat.format(date) + ".jpg";
    }

}
