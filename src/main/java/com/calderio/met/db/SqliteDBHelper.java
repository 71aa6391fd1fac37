/*
 * Lazily created singleton over LitePal: getSQLiteDatabase returns the database from Connector,
 * and queryAll returns every row of a mapped model class through DataSupport.findAll.
 */
package com.calderio.met.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 数据库管理
 * 
 * @param <T>
 */
public class SqliteDBHelper<T> {

    private static SqliteDBHelper dbHelper;

    public static SqliteDBHelper getSqliteDBHelper() {

        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building an instance.
        if (null == dbHelper) {
            synchronized (SqliteDBHelper.class) {
                if (null == dbHelper) {
                    dbHelper = new SqliteDBHelper();
                }
            }
        }
        return dbHelper;
    }

    /*
     * 获取到SQLiteDatabase
     */
    public SQLiteDatabase getSQLiteDatabase() {
        return Connector.getDatabase();
    }

    /**
     * 查询类型和该类型所有的数据
     * 
     * @param clazz
     * @return
     */
    public List<T> queryAll(Class clazz) {

        return DataSupport.findAll(clazz);
    }
}
