// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores beans in an SQLite database: one table per bean class, named by its simple name, with a
 * column for each non-static, non-transient field of a plain type (strings, numbers, booleans,
 * dates as milliseconds). An int or long field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT,
 * left to the database when it is 0. A table is created when its class is first used.
 */
public class DbUtils {

    private final SQLiteDatabase db;
    private final Map<Class<?>, List<Field>> tables = new HashMap<Class<?>, List<Field>>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /**
     * Failures come out as unchecked exceptions: a RuntimeException from reflection, or the
     * SQLException that insertOrThrow raises. xUtils 2's save instead declares and throws its
     * checked DbException.
     */
    public synchronized void save(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                Object value = field.get(entity);
                if (isAutoId(field) && (value == null || ((Number) value).longValue() == 0)) {
                    continue;
                }
                String name = field.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        db.insertOrThrow(table(entity.getClass()), null, values);
    }

    public synchronized long count(Selector selector) {
        columns(selector.getEntityType());
        return DatabaseUtils.queryNumEntries(db, table(selector.getEntityType()), selector.getWhere(),
                selector.getArgs());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) {
        Class<?> type = selector.getEntityType();
        // When the bean's table does not exist yet, this call creates it and the query then
        // returns an empty list, whereas xUtils 2's findAll returns null in that case.
        List<Field> fields = columns(type);
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.query(table(type), null, selector.getWhere(), selector.getArgs(), null, null,
                selector.getOrderBy(), selector.getLimit());
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object bean = constructor.newInstance();
                for (Field field : fields) {
                    int i = cursor.getColumnIndex(field.getName());
                    if (i >= 0 && !cursor.isNull(i)) {
                        field.set(bean, read(cursor, i, field.getType()));
                    }
                }
                list.add((T) bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String table(Class<?> type) {
        // The table is named by the quoted simple class name. Without a @Table name, xUtils 2 uses
        // the full class name with dots turned into underscores, so these tables do not match ones
        // the library made.
        return '"' + type.getSimpleName() + '"';
    }

    private static boolean isAutoId(Field field) {
        Class<?> t = field.getType();
        return field.getName().equals("id")
                && (t == int.class || t == long.class || t == Integer.class || t == Long.class);
    }

    /** The column fields of a bean class; creates its table on first use. */
    private List<Field> columns(Class<?> type) {
        List<Field> fields = tables.get(type);
        if (fields != null) {
            return fields;
        }
        fields = new ArrayList<Field>();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (");
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String sqlType = sqlType(field.getType());
                int mod = field.getModifiers();
                if (sqlType == null || Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                sql.append(fields.isEmpty() ? "" : ", ").append('"').append(field.getName()).append("\" ")
                        .append(isAutoId(field) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType);
                fields.add(field);
            }
        }
        db.execSQL(sql.append(')').toString());
        tables.put(type, fields);
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class
                || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        return null;
    }

    private static Object read(Cursor cursor, int i, Class<?> t) {
        if (t == String.class) {
            return cursor.getString(i);
        }
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return cursor.getLong(i);
        }
        if (t == short.class || t == Short.class) {
            return cursor.getShort(i);
        }
        if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(i) != 0;
        }
        if (t == float.class || t == Float.class) {
            return cursor.getFloat(i);
        }
        if (t == double.class || t == Double.class) {
            return cursor.getDouble(i);
        }
        return new Date(cursor.getLong(i));
    }
}
