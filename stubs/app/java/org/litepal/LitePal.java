// Stand-in for the LitePal library (not served by any registry here): keeps model objects in
// SQLite through android.database.sqlite, one table per model class, one text column per field
// (the app's model, DevRecord, holds only strings).
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sTables = new HashSet<>();

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sTables.clear();
    }

    /**
     * conditions[0] is the WHERE clause with ? placeholders, the rest are its values.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * The fields stored for a model class: its own, neither static nor transient.
     */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Opens the database and creates the model's table on first use.
     */
    public static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (sDatabase == null) {
            sDatabase = sContext.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        if (!sTables.add(modelClass)) {
            return sDatabase;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(table(modelClass)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName());
        }
        sDatabase.execSQL(sql.append(')').toString());
        return sDatabase;
    }

    public static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }
}
