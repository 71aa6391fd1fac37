// Stand-in for LitePal's table mapping: one SQLite table per model class, named after the class
// (lowercased), with an "id integer primary key autoincrement" column bound to the model's own
// int/long "id" field when it has one, and one column per non-static, non-transient field of a
// primitive, boxed or String type (column name = field name lowercased). Other fields (lists,
// other objects) are not stored.
package org.litepal.tablemanager;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ModelTable {

    private static final Map<Class<?>, ModelTable> CACHE = new HashMap<Class<?>, ModelTable>();

    private final String tableName;
    private final List<Field> columns = new ArrayList<Field>();
    private Field idField;

    private ModelTable(Class<?> modelClass) {
        this.tableName = modelClass.getSimpleName().toLowerCase(Locale.US);
        for (Class<?> c = modelClass; c != null && c != Object.class
                && !c.getName().startsWith("org.litepal."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                if ("id".equalsIgnoreCase(field.getName())) {
                    Class<?> type = field.getType();
                    if (idField == null && "integer".equals(sqlType(type))
                            && type != boolean.class && type != Boolean.class) {
                        idField = field;
                    }
                    continue;
                }
                columns.add(field);
            }
        }
    }

    public static synchronized ModelTable of(Class<?> modelClass) {
        ModelTable table = CACHE.get(modelClass);
        if (table == null) {
            table = new ModelTable(modelClass);
            CACHE.put(modelClass, table);
        }
        return table;
    }

    public String getTableName() {
        return tableName;
    }

    public String createTableSql() {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName)
                .append(" (id integer primary key autoincrement");
        for (Field field : columns) {
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    /**
     * The model's column values, without id. With skipDefaults, null and default values (0, false)
     * are left out; otherwise nulls are written as NULL.
     */
    public ContentValues toValues(Object model, boolean skipDefaults) {
        ContentValues values = new ContentValues();
        for (Field field : columns) {
            Object value = get(field, model);
            String name = columnName(field);
            if (value == null) {
                if (!skipDefaults) {
                    values.putNull(name);
                }
            } else if (skipDefaults && isDefault(value)) {
                continue;
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else if (value instanceof Boolean) {
                values.put(name, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else {
                values.put(name, ((Number) value).longValue());
            }
        }
        return values;
    }

    /** A new model filled from the cursor's current row (its id is left to the caller). */
    public <T> T fromCursor(Cursor cursor, Class<T> type) {
        T model;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
        for (Field field : columns) {
            int index = cursor.getColumnIndex(columnName(field));
            if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                continue;
            }
            set(field, model, cursor.isNull(index) ? null : read(cursor, index, field.getType()));
        }
        return model;
    }

    /** The model's id, or 0 when it has no id field. */
    public long getId(Object model) {
        if (idField == null) {
            return 0;
        }
        Object value = get(idField, model);
        return value == null ? 0 : ((Number) value).longValue();
    }

    public void setId(Object model, long id) {
        if (idField == null) {
            return;
        }
        Class<?> type = idField.getType();
        set(idField, model, type == int.class || type == Integer.class ? Integer.valueOf((int) id)
                : type == short.class || type == Short.class ? Short.valueOf((short) id)
                : (Object) Long.valueOf(id));
    }

    private static String columnName(Field field) {
        return field.getName().toLowerCase(Locale.US);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "text";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class
                || type == Boolean.class) {
            return "integer";
        }
        if (type == double.class || type == Double.class || type == float.class
                || type == Float.class) {
            return "real";
        }
        return null;
    }

    private static boolean isDefault(Object value) {
        if (value instanceof Boolean) {
            return !((Boolean) value);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        return cursor.getFloat(index);
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
