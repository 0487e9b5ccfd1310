// Replacement for LitePal (org.litepal, not served): the calls this app makes, over
// android.database.sqlite, one table per entity class, values passed as parameters.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.litepal.crud.LitePalSupport;

public final class LitePal {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();

    private LitePal() {}

    /** Opens (or creates) the app's database; tables are made when an entity is first used. */
    public static synchronized void initialize(Context context) {
        // Opens this fixed file at once, unlike LitePal, which takes the database name and tables
        // from litepal.xml.
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        created.clear();
    }

    /** The first condition is the WHERE clause with ? placeholders, the rest its values. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery(new String[0]).find(modelClass);
    }

    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        String clause = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return db(modelClass).delete(table(modelClass), clause, args);
    }

    public static final class FluentQuery {
        private final String[] conditions;

        FluentQuery(String[] conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            String clause = conditions.length > 0 ? conditions[0] : null;
            String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
            List<T> rows = new ArrayList<>();
            synchronized (LitePal.class) {
                try (Cursor cursor = db(modelClass).query(table(modelClass), null, clause, args, null, null, "id")) {
                    while (cursor.moveToNext()) {
                        T row = modelClass.getDeclaredConstructor().newInstance();
                        ((LitePalSupport) row).setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                        for (Field field : columns(modelClass)) {
                            int i = cursor.getColumnIndexOrThrow(field.getName().toLowerCase());
                            if (!cursor.isNull(i)) {
                                field.set(row, read(cursor, i, field.getType()));
                            }
                        }
                        rows.add(row);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return rows;
        }
    }

    /** Inserts the row, or updates it when it was read from or saved to the table before. */
    public static synchronized long save(LitePalSupport row, long id) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(row.getClass())) {
                Object value = field.get(row);
                String name = field.getName().toLowerCase();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    // Every number is stored as a long, so fractions are dropped, unlike LitePal,
                    // which keeps float and double as REAL.
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = db(row.getClass());
        if (id > 0 && db.update(table(row.getClass()), values, "id = ?", new String[] {Long.toString(id)}) > 0) {
            return id;
        }
        return db.insertOrThrow(table(row.getClass()), null, values);
    }

    /**
     * Only int, long and boolean fields are read back by type; others get the column's string,
     * while LitePal also maps float, double and Date.
     */
    private static Object read(Cursor cursor, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(i);
        if (type == long.class || type == Long.class) return cursor.getLong(i);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(i) != 0;
        return cursor.getString(i);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static SQLiteDatabase db(Class<?> modelClass) {
        if (database == null) {
            throw new IllegalStateException("LitePal.initialize was not called");
        }
        if (created.add(modelClass)) {
            // A field added later gets no column, unlike LitePal, which upgrades tables when the
            // litepal.xml version rises.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(table(modelClass)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                Class<?> type = field.getType();
                boolean text = !(type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class);
                sql.append(", ").append(field.getName().toLowerCase()).append(text ? " TEXT" : " INTEGER");
            }
            database.execSQL(sql.append(")").toString());
        }
        return database;
    }
}
