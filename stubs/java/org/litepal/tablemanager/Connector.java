// Stand-in for LitePal's Connector: opens the app's SQLite database as assets/litepal.xml
// describes it (<dbname value>, <version value>, <list><mapping class>), through an
// SQLiteOpenHelper on the LitePalApplication context. Every mapped class gets its table (see
// ModelTable) when the database is opened; a version change drops the mapped tables and creates
// them again.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Connector {

    private static OpenHelper sHelper;
    private static Context sHelperContext;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (sHelper == null || sHelperContext != context) {
            if (sHelper != null) {
                sHelper.close();
            }
            sHelper = new OpenHelper(context);
            sHelperContext = context;
        }
        return sHelper.getWritableDatabase();
    }

    private static final class OpenHelper extends SQLiteOpenHelper {

        private final List<ModelTable> tables;

        private OpenHelper(Context context) {
            this(context, new Config(context));
        }

        private OpenHelper(Context context, Config config) {
            super(context, config.dbName, null, config.version);
            tables = config.tables;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tables are made in onOpen, which follows.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropTables(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropTables(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            for (ModelTable table : tables) {
                db.execSQL(table.createTableSql());
            }
        }

        private void dropTables(SQLiteDatabase db) {
            for (ModelTable table : tables) {
                db.execSQL("drop table if exists " + table.getTableName());
            }
        }
    }

    /** What assets/litepal.xml says. */
    private static final class Config {

        String dbName;
        int version = 1;
        final List<ModelTable> tables = new ArrayList<ModelTable>();

        Config(Context context) {
            try {
                InputStream in = context.getAssets().open("litepal.xml");
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, "UTF-8");
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                            event = parser.next()) {
                        if (event != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if ("dbname".equals(parser.getName())) {
                            dbName = parser.getAttributeValue(null, "value").trim();
                        } else if ("version".equals(parser.getName())) {
                            version = Integer.parseInt(
                                    parser.getAttributeValue(null, "value").trim());
                        } else if ("mapping".equals(parser.getName())) {
                            tables.add(ModelTable.of(Class.forName(
                                    parser.getAttributeValue(null, "class").trim())));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read assets/litepal.xml", e);
            }
            if (dbName == null || dbName.length() == 0) {
                throw new IllegalStateException("assets/litepal.xml names no dbname");
            }
            if (!dbName.endsWith(".db")) {
                dbName = dbName + ".db";
            }
        }
    }
}
