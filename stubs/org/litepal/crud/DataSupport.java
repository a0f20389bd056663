/*
 * Stand-in for LitePal 1.x's model base class (org.litepal.crud.DataSupport). A table per model
 * class, named after it, is made on first use from the class's own fields; a field named id in any
 * case is the primary key. Values always go in as SQL parameters. update and updateAll write only
 * the fields whose values differ from those of a new instance of the class, as LitePal does.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Every call reaches the database through database(), which creates the table once for each model
 * class per database, tracked in a weak map under a lock, before returning it. The same columns()
 * list feeds table creation, the values written and the columns read back, so reads fill fields by
 * position, with read() converting by type and set() narrowing long to int. Only int, long,
 * boolean and String fields become columns in this stub, and any other field is silently left out
 * of the table, unlike LitePal, which also stores fields such as float, double and Date.
 */
public class DataSupport {
    // the model classes whose table each database has
    private static final Map<SQLiteDatabase, Set<Class<?>>> TABLES = new WeakHashMap<>();

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return where().findFirst(modelClass);
    }

    public static int delete(Class<?> modelClass, long id) {
        return database(modelClass).delete(modelClass.getSimpleName(), "id = ?", new String[]{id + ""});
    }

    public boolean save() {
        long id = database(getClass()).insert(getClass().getSimpleName(), null, values(null));
        if (id == -1) {
            return false;
        }
        Field idField = idField(getClass());
        if (idField != null) {
            set(idField, this, id);
        }
        return true;
    }

    public int update(long id) {
        return updateAll("id = ?", id + "");
    }

    public int updateAll(String... conditions) {
        ContentValues values = values(newInstance(getClass()));
        if (values.size() == 0) {
            return 0;
        }
        ClusterQuery query = new ClusterQuery(conditions);
        return database(getClass()).update(getClass().getSimpleName(), values, query.where, query.args);
    }

    static <T> List<T> query(Class<T> modelClass, String where, String[] args, String limit) {
        List<Field> fields = columns(modelClass);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = quote(columnName(fields.get(i)));
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = database(modelClass).query(modelClass.getSimpleName(), names, where, args, null, null, "id", limit);
        try {
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                for (int i = 0; i < names.length; i++) {
                    set(fields.get(i), model, read(cursor, i, fields.get(i).getType()));
                }
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The model's fields as column values; with a blank model, only those that differ from it.
     */
    private ContentValues values(Object blank) {
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            String name = columnName(field);
            Object value = get(field, this);
            if (name.equals("id") || (blank != null && equal(value, get(field, blank)))) {
                continue;
            }
            if (value == null) {
                values.putNull(quote(name));
            } else if (value instanceof Boolean) {
                values.put(quote(name), (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                values.put(quote(name), ((Number) value).longValue());
            } else {
                values.put(quote(name), value.toString());
            }
        }
        return values;
    }

    private static SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase database = LitePal.getDatabase();
        synchronized (TABLES) {
            if (!TABLES.containsKey(database)) {
                TABLES.put(database, new HashSet<Class<?>>());
            }
            if (TABLES.get(database).add(modelClass)) {
                StringBuilder sql = new StringBuilder("create table if not exists ").append(modelClass.getSimpleName())
                        .append(" (id integer primary key autoincrement");
                for (Field field : columns(modelClass)) {
                    String name = columnName(field);
                    if (!name.equals("id")) {
                        sql.append(", ").append(quote(name)).append(' ').append(type(field.getType()));
                    }
                }
                database.execSQL(sql.append(')').toString());
            }
        }
        return database;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                    && type(field.getType()) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnName(Field field) {
        return field.getName().equalsIgnoreCase("id") ? "id" : field.getName();
    }

    /**
     * Quoted, so that a field may have the name of an SQL keyword (FileInfo's select).
     */
    private static String quote(String name) {
        return '"' + name + '"';
    }

    private static Field idField(Class<?> modelClass) {
        for (Field field : columns(modelClass)) {
            if (columnName(field).equals("id")) {
                return field;
            }
        }
        return null;
    }

    private static String type(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class) {
            return "integer";
        } else if (type == String.class) {
            return "text";
        }
        return null;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class) {
            return cursor.getInt(index);
        } else if (type == long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class) {
            return cursor.getInt(index) != 0;
        }
        return cursor.getString(index);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            return modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
            if (field.getType() == int.class && value instanceof Long) {
                value = ((Long) value).intValue();
            }
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
