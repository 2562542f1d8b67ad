// Stand-in for LitePal's model base class (see org/litepal/LitePal.java): save() inserts a new
// row or updates the row the object was read from, with values as SQL parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public class LitePalSupport {
    private transient long baseObjId;

    public void setBaseObjId(long id) {
        baseObjId = id;
    }

    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            for (Field field : LitePal.columns(getClass())) {
                values.put(field.getName(), (String) field.get(this));
            }
            SQLiteDatabase database = LitePal.database(getClass());
            if (baseObjId > 0) {
                database.update(LitePal.table(getClass()), values, "id=?", new String[]{String.valueOf(baseObjId)});
            } else {
                baseObjId = database.insert(LitePal.table(getClass()), null, values);
            }
            return baseObjId > 0;
        } catch (IllegalAccessException e) {
            return false;
        }
    }
}
