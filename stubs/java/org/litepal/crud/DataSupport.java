// Stand-in for LitePal's DataSupport, the base class of the app's stored models, backed by real
// SQLite through Connector. Each model class has its own table (see ModelTable); conditions are
// LitePal style: the first string is an SQL fragment with ? placeholders, the rest its values,
// always bound as parameters. All database work is serialised on DataSupport.class, since models
// are saved and queried from worker threads.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;
import org.litepal.tablemanager.ModelTable;

import java.util.List;

public class DataSupport {

    /**
     * The row this object was saved to or read from, 0 if none. Transient, so Gson leaves it
     * alone; ModelTable maps no field of this class.
     */
    private transient long baseObjId;

    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.mConditions = conditions;
        return query;
    }

    public static ClusterQuery order(String column) {
        ClusterQuery query = new ClusterQuery();
        query.mOrderBy = column;
        return query;
    }

    /** Every row of the model's table in id order, or only the rows with the given ids. */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        ClusterQuery query = new ClusterQuery();
        if (ids != null && ids.length > 0) {
            String[] conditions = new String[ids.length + 1];
            StringBuilder sql = new StringBuilder("id in (");
            for (int i = 0; i < ids.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                conditions[i + 1] = String.valueOf(ids[i]);
            }
            conditions[0] = sql.append(')').toString();
            query.mConditions = conditions;
        }
        query.mOrderBy = "id";
        return query.find(modelClass);
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        synchronized (DataSupport.class) {
            return Connector.getDatabase().delete(ModelTable.of(modelClass).getTableName(),
                    "id = ?", new String[] { String.valueOf(id) });
        }
    }

    /**
     * Inserts this object as a new row and sets its id, or, once it has been saved or read from
     * the database, writes all its fields back to that row.
     */
    public boolean save() {
        synchronized (DataSupport.class) {
            ModelTable table = ModelTable.of(getClass());
            SQLiteDatabase db = Connector.getDatabase();
            ContentValues values = table.toValues(this, false);
            if (baseObjId > 0 && db.update(table.getTableName(), values, "id = ?",
                    new String[] { String.valueOf(baseObjId) }) > 0) {
                return true;
            }
            long rowId = db.insert(table.getTableName(), "id", values);
            if (rowId == -1) {
                return false;
            }
            loaded(table, rowId);
            return true;
        }
    }

    /**
     * Writes the fields that hold a value other than null or the type's default (0, false) to the
     * row with this id; returns the number of rows changed.
     */
    public int update(long id) {
        synchronized (DataSupport.class) {
            ModelTable table = ModelTable.of(getClass());
            ContentValues values = table.toValues(this, true);
            if (values.size() == 0) {
                return 0;
            }
            return Connector.getDatabase().update(table.getTableName(), values, "id = ?",
                    new String[] { String.valueOf(id) });
        }
    }

    /** Records that this object is stored in row rowId, in its id field too. */
    void loaded(ModelTable table, long rowId) {
        baseObjId = rowId;
        table.setId(this, rowId);
    }
}
