package com.npaw.youbora.lib6.persistence.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.persistence.AppDatabaseSingleton;
import com.npaw.youbora.lib6.persistence.entity.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the "Event" table. Every method returns an empty list or 0 when no database is
 * available, so 0 also means "nothing there".
 */
public class EventDAOImpl implements EventDAO
{
    private static EventDAOImpl instance = null;

    /**
     * Created on first call and reused afterwards.
     */
    public static EventDAOImpl getInstance() {
        if (instance == null) {
            instance = new EventDAOImpl();
        }
        return instance;
    }

    @Override
    public long insertNewEvent(Event event) {
        SQLiteDatabase db = getWritableDatabase();
        // 0 means no database. SQLiteDatabase.insert itself returns -1 when the insert fails, or
        // the new row id otherwise.
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("json_events", event.getJsonEvents());
        // The stored update time is always the insert time in epoch milliseconds, not a value
        // taken from the event.
        values.put("date_update", System.currentTimeMillis());
        values.put("offline_id", event.getOfflineId());

        return db.insert("Event", null, values);
    }

    @Override
    public List<Event> getAll() {
        List<Event> events = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return events;

        // There is no sort order, so rows come back in whatever order SQLite returns them.
        Cursor eventsCursor = db.query(
                "Event",                     // The table to query
                getAllColumns(),             // The columns to return
                null,                                  // The columns for the WHERE clause
                null,                               // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                  // don't filter by row groups
                null               // The sort order
        );

        while(eventsCursor.moveToNext()) {
            Event event = generateEvent(eventsCursor);
            events.add(event);
        }

        eventsCursor.close();
        return events;
    }

    @Override
    public int getLastId() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return 0;

        // Reads only the highest offline_id (descending, limit 1).
        Cursor eventsCursor = db.query(
                "Event",                     // The table to query
                new String[]{"offline_id"},             // The columns to return
                null,                                  // The columns for the WHERE clause
                null,                               // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                  // don't filter by row groups
                "offline_id DESC",               // The sort order
                "1"
        );

        if (eventsCursor.moveToNext()) {
            int offlineId = eventsCursor.getInt(eventsCursor.getColumnIndex("offline_id"));
            eventsCursor.close();
            return offlineId;
        }

        eventsCursor.close();
        // An empty table gives 0, the same as having no database.
        return 0;
    }

    @Override
    public List<Event> getByOfflineId(int offlineId) {
        List<Event> events = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return events;

        String selection = "offline_id = ?";
        // The id is bound as text through the placeholder rather than concatenated into the SQL.
        String[] selectionArgs = { String.valueOf(offlineId) };

        Cursor eventsCursor = db.query(
                "Event",                     // The table to query
                getAllColumns(),             // The columns to return
                selection,                                  // The columns for the WHERE clause
                selectionArgs,                               // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                  // don't filter by row groups
                null               // The sort order
        );

        while(eventsCursor.moveToNext()) {
            Event event = generateEvent(eventsCursor);
            events.add(event);
        }

        eventsCursor.close();
        return events;

    }

    @Override
    public int getFirstId() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return 0;

        // Reads only the lowest offline_id (ascending, limit 1). An empty table gives 0.
        Cursor eventsCursor = db.query(
                "Event",                     // The table to query
                new String[]{"offline_id"},             // The columns to return
                null,                                  // The columns for the WHERE clause
                null,                               // The values for the WHERE clause
                null,                                  // don't group the rows
                null,                                  // don't filter by row groups
                "offline_id ASC",               // The sort order
                "1"
        );

        if (eventsCursor.moveToNext()) {
            int offlineId = eventsCursor.getInt(eventsCursor.getColumnIndex("offline_id"));
            eventsCursor.close();
            return offlineId;
        }

        eventsCursor.close();
        return 0;
    }

    @Override
    public int deleteEvents(int offlineId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        // String.valueOf(int) never contains % or _, so this LIKE matches the id's text exactly,
        // e.g. 12 matches "12" but not "120".
        String selection = "offline_id LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(offlineId) };
        // Issue SQL statement.
        return db.delete("Event", selection, selectionArgs);
    }

    @Override
    public int deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        // Issue SQL statement.
        return db.delete("Event", null, null);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Returns null while AppDatabaseSingleton has no instance. Every caller above checks for
        // that.
        return AppDatabaseSingleton.getInstance() == null ? null : AppDatabaseSingleton.getInstance().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return AppDatabaseSingleton.getInstance() == null ? null : AppDatabaseSingleton.getInstance().getWritableDatabase();
    }

    /**
     * Columns are read back by name in generateEvent, so their order here does not matter.
     */
    private String[] getAllColumns() {
        return new String[]{"uid", "json_events", "date_update", "offline_id"};
    }

    /**
     * Always returns an Event. If a read throws, the error is logged and the fields not yet read
     * keep their defaults (0, "", 0, 0).
     */
    private Event generateEvent(Cursor cursor) {
        int uid = 0;
        String json = "";
        long dateUpdate = 0;
        int offlineId = 0;
        try {
            // Only uid uses the OrThrow lookup, so a missing uid column goes straight to the
            // catch.
            uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
            json = cursor.getString(cursor.getColumnIndex("json_events"));
            dateUpdate = cursor.getLong(cursor.getColumnIndex("date_update"));
            offlineId = cursor.getInt(cursor.getColumnIndex("offline_id"));
        } catch (Exception e) {
            YouboraLog.error(e);
        }

        Event event = new Event(uid, json, dateUpdate, offlineId);
        return event;
    }
}
