/*
 * Copies a bundled SQLite city database from assets into the app's files directory and runs
 * substring searches on it, by Chinese name or by pinyin. copyDB must have put city.db in the
 * files directory before either query runs, because both open that path read-only. Each query
 * skips rows whose Chinese name contains the province, autonomous-region or country markers. It
 * passes the remaining rows through matchKeyword, which asks StringFormatUtil for a highlighted
 * version of the name. Both queries return CharSequence items, styled when highlighting produced a
 * result and plain otherwise.
 */
package com.calderio.met.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ============================================================
 * 描 述： 城市数据库工具类
 * ============================================================
 **/
public class DBUtils {

    /**
     * @param mContext 上下文以获取文件存储路径
     * @param dbName   数据名称
     */
    public static void copyDB(Context mContext, String dbName) {
        // A non-empty file already at the target path counts as a finished copy and is never
        // written again; a copy that fails partway is deleted.
        try {
            // The asset stream is opened before the existence check, so it has to be closed on
            // both branches.
            InputStream inputS = mContext.getAssets().open(
                    dbName);// 从assets目录读取文件

            File addressDbFile = new File(mContext.getFilesDir()
                    .getAbsolutePath() + "/" + dbName);
            // 如果数据库文件存在并且已经复制完毕了，就不再复制
            if (addressDbFile.exists() && addressDbFile.length() != 0) {

                LogUtils.e("数据库文件已经存在，无需复制");
                inputS.close();
            } else {
                // 写入到data/data/包名/files文件夹
                FileOutputStream fout = new FileOutputStream(addressDbFile);
                // Copies in 512-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024 / 2];
                int len;
                try {
                    while ((len = inputS.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Removes the partial file so a later call does not take it for a finished
                    // copy, then rethrows to the outer handler, which only prints the trace.
                    addressDbFile.delete();
                    throw e;
                } finally {
                    inputS.close();
                    fout.close();
                }
                LogUtils.e("数据库文件，已经复制完成");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<CharSequence> queryCityByCityname(Context ctx, String cityName) {

        List<CharSequence> list = new ArrayList<>();
        // The database is opened and closed on each call; nothing is kept between searches.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getFilesDir()
                .getAbsolutePath() + "/city.db", null,
                SQLiteDatabase.OPEN_READONLY);
        // The keyword is bound as a parameter and wrapped in % on both sides, so it matches
        // anywhere in the name; an empty keyword matches every row.
        Cursor cursor = db.rawQuery(
                " select * from metcity where city_chinese like ?;",
                new String[]{"%" + cityName + "%"});

        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor
                    .getColumnIndex("city_chinese"));
            if (address.contains("省") || address.contains("自治区")
                    || address.contains("国")) {
                continue;
            }
            String py = cursor.getString(cursor
                    .getColumnIndex("city_pinyin"));

            SpannableStringBuilder spannableStringBuilder = matchKeyword(
                    address, py, cityName);
            // When matchKeyword returns null, the plain name string is added instead.
            if (spannableStringBuilder == null) {
                list.add(address);
            } else {
                list.add(spannableStringBuilder);
            }
        }
        cursor.close();
        db.close();
        return list;
    }

    public static List<CharSequence> queryCityByPinyinFirst(Context ctx,
                                                            String pinyinFirst) {
        List<CharSequence> list = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getFilesDir()
                .getAbsolutePath() + "/city.db", null,
                SQLiteDatabase.OPEN_READONLY);

        // Same flow as queryCityByCityname, but the LIKE filter runs on the pinyin column;
        // highlighting still gets both the name and the pinyin.
        Cursor cursor = db.rawQuery(
                " select * from metcity where city_pinyin like ?;",
                new String[]{"%" + pinyinFirst + "%"});
        while (cursor.moveToNext()) {
            String address = cursor.getString(cursor
                    .getColumnIndex("city_chinese"));
            if (address.contains("省") || address.contains("自治区")
                    || address.contains("国")) {
                continue;
            }
            String py = cursor.getString(cursor
                    .getColumnIndex("city_pinyin"));

            SpannableStringBuilder spannableStringBuilder = matchKeyword(
                    address, py, pinyinFirst);

            if (spannableStringBuilder == null) {
                list.add(address);
            } else {
                list.add(spannableStringBuilder);
            }
        }
        cursor.close();
        db.close();
        return list;
    }

    private static SpannableStringBuilder matchKeyword(String wholeStr,
                                                       String pingyin, String keyword) {

        StringFormatUtil stringFormatUtil = new StringFormatUtil(wholeStr,
                keyword, pingyin);
        // Passes the whole name, the keyword and the pinyin to StringFormatUtil, and returns
        // whatever getResult gives, null included.
        return stringFormatUtil
                .fillColor().getResult();
    }
}
