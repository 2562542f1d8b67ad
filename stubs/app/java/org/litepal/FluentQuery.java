// Stand-in for LitePal's query builder (see LitePal.java): the query runs with its values as SQL
// parameters.
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.util.Arrays;

public class FluentQuery {
    private final String[] mConditions;

    FluentQuery(String[] conditions) {
        mConditions = conditions;
    }

    /**
     * The first matching row as a new model object, or null when none matches.
     */
    public <T> T findFirst(Class<T> modelClass) {
        String sql = "SELECT * FROM " + LitePal.table(modelClass) + " WHERE " + mConditions[0] + " LIMIT 1";
        String[] args = Arrays.copyOfRange(mConditions, 1, mConditions.length);
        try (Cursor cursor = LitePal.database(modelClass).rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = modelClass.getDeclaredConstructor().newInstance();
            for (Field field : LitePal.columns(modelClass)) {
                field.set(model, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
            }
            ((LitePalSupport) model).setBaseObjId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
