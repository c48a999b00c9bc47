/*
 * Keeps search keywords in a local SQLite table and returns them newest first with no duplicates.
 * Uniqueness and order both come from insertCouponName deleting any existing row before inserting,
 * so a repeated keyword gets a fresh, larger _id; selectCouponName then sorts by _id descending.
 */
package com.altevan.consumer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchActivity's keyword history, newest first, each keyword once. Called from worker threads.
 */
public class CouponDb extends SQLiteOpenHelper {

    public CouponDb(Context context) {
        super(context, "coupon_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE coupon_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the keyword as the newest one; an earlier copy of it is removed.
     */
    public synchronized void insertCouponName(String name) {
        SQLiteDatabase db = getWritableDatabase();
        // Example: with "tea" (_id 1) and "cake" (_id 2), inserting "tea" removes row 1 and adds
        // _id 3, so the list reads tea, cake.
        db.delete("coupon_record", "name = ?", new String[]{name});
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.insert("coupon_record", null, values);
    }

    public synchronized List<String> selectCouponName() {
        List<String> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("coupon_record", new String[]{"name"},
                null, null, null, null, "_id DESC");
        // An empty table yields an empty list, not null.
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }
}
