/*
 * Stores chosen places in a local SQLite table and reads them back newest first. Each insert
 * appends a row with a growing _id, and selectLocationRecord orders by _id descending; unlike the
 * keyword store, inserting never removes duplicates, so deleteLocationRecord must be called with
 * the same name first to keep one row per place. The methods are synchronized, so calls on one
 * instance run one at a time.
 */
package com.altevan.consumer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altevan.consumer.entity.HistoryLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * LocationActivity's chosen places (name, longitude, latitude), newest first. The caller deletes a
 * place by name before inserting it again. Called from worker threads.
 */
public class LocationDb extends SQLiteOpenHelper {

    public LocationDb(Context context) {
        super(context, "location_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are kept as TEXT, matching the String fields of HistoryLocation, so no
        // number conversion happens on either side.
        db.execSQL("CREATE TABLE location_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, longitude TEXT, latitude TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Keeps a place; a PoiLocation is kept without its address. */
    public synchronized void insertLocation(HistoryLocation location) {
        ContentValues values = new ContentValues();
        values.put("name", location.getName());
        values.put("longitude", location.getLongitude());
        values.put("latitude", location.getLatitude());
        // The _id comes from AUTOINCREMENT, which never reuses a value, so a re-inserted place
        // always sorts ahead of older rows.
        getWritableDatabase().insert("location_record", null, values);
    }

    public synchronized void deleteLocationRecord(String name) {
        getWritableDatabase().delete("location_record", "name = ?", new String[]{name});
    }

    public synchronized List<HistoryLocation> selectLocationRecord() {
        List<HistoryLocation> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("location_record",
                new String[]{"name", "longitude", "latitude"}, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            HistoryLocation location = new HistoryLocation();
            location.setName(cursor.getString(0));
            location.setLongitude(cursor.getString(1));
            location.setLatitude(cursor.getString(2));
            list.add(location);
        }
        cursor.close();
        return list;
    }
}
