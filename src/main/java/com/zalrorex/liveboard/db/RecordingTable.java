/*
 * Stores screen recordings in an SQLite table and moves them between `ScreenRecording` objects and
 * rows through the content resolver, in the same way as the folder table. Each row carries a
 * folder id, and listings return only the recordings with one folder id. Writes go through
 * `makeContentValues` and reads through `convert`. The row key comes from the recording object, so
 * an id is chosen before insert, for example with `generateNewRecordingId`.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.data.ScreenRecording;
import com.zalrorex.liveboard.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordingTable {

    /**
     * The video file name and the display name are separate columns. `NAME` sorts listings by
     * name, and `FOLDER_ID` is the value listings filter on.
     */
    public static class Columns implements BaseColumns {

        public static final String VIDEO_FILE_NAME = "_video_file_name";

        public static final String NAME = "_name";

        public static final String CREATED_DATE = "_created_date";

        public static final String FOLDER_ID = "_folder_id";

    }

    public static String TABLE_NAME = "recording";

    /**
     * Placeholders are filled in argument order: `_id` as the integer primary key, video file name
     * and name as text, and creation date and folder id as integers. A new column needs a
     * placeholder and an argument in the same position.
     */
    private static String CREATE_TABLE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER );",
            TABLE_NAME,
            Columns._ID,
            Columns.VIDEO_FILE_NAME,
            Columns.NAME,
            Columns.CREATED_DATE,
            Columns.FOLDER_ID);


    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void insert(Context context, ScreenRecording recording) {
        ContentValues values = makeContentValues(recording);
        context.getContentResolver().insert(
                DatabaseContentProvider.CONTENT_URI_RECORDINGS, values);
    }

    /**
     * All five columns, `_id` and folder id included, are rewritten on the row whose `_id` equals
     * `recordingId`. Passing a recording with another folder id moves it to that folder.
     */
    public static void update(Context context, int recordingId, ScreenRecording recording) {
        ContentValues values = makeContentValues(recording);
        String whereClause = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(recordingId)};
        context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_RECORDINGS, values, whereClause, selectionArgs);
    }

    public static void delete(Context context, int recordingId) {
        String whereClauses = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(recordingId)};
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_RECORDINGS, whereClauses, selectionArgs);
    }

    public static List<ScreenRecording> getRecordingsSortedByName(Context context, int folderId) {
        return getSortedRecordings(context, folderId, Columns.NAME);
    }

    public static List<ScreenRecording> getRecordingsSortedByNewest(Context context, int folderId) {
        return getSortedRecordings(context, folderId, Columns.CREATED_DATE + " DESC");
    }

    public static List<ScreenRecording> getRecordingsSortedByOldest(Context context, int folderId) {
        return getSortedRecordings(context, folderId, Columns.CREATED_DATE);
    }

    /**
     * Returns the recordings whose folder id equals `folderId` in the given ORDER BY order, and no
     * matches give a new empty list. The finally block passes the cursor to `IOUtils.close` on
     * every exit, including the early return.
     */
    private static List<ScreenRecording> getSortedRecordings(Context context, int folderId, String sortOrder) {
        Cursor cursor = null;

        try {
            String selection = Columns.FOLDER_ID + " = ?";
            String[] selectionArgs = {
                    String.valueOf(folderId)
            };
            cursor = context.getContentResolver().query(
                    DatabaseContentProvider.CONTENT_URI_RECORDINGS, null, selection, selectionArgs, sortOrder);
            if (CursorUtils.isEmpty(cursor)) {
                return new ArrayList<>();
            }
            List<ScreenRecording> recordings = new ArrayList<>();
            while(cursor.moveToNext()) {
                recordings.add(convert(cursor));
            }
            return recordings;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Queries every recording ordered by ascending `_id` and returns the last row's id plus one.
     * With ids 3 and 7 it returns 8, and an empty table gives 1. Unlike the folder version, it has
     * no special case for an id of -1.
     */
    public static int generateNewRecordingId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    DatabaseContentProvider.CONTENT_URI_RECORDINGS, null, null, null, Columns._ID);
            if (CursorUtils.isEmpty(cursor)) {
                return 1;
            }
            cursor.moveToLast();
            ScreenRecording recording = convert(cursor);
            return recording.getId() + 1;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * The recording's id is put under `_id` with the other four fields, so the key comes from the
     * caller.
     */
    private static ContentValues makeContentValues(ScreenRecording recording) {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, recording.getId());
        values.put(Columns.VIDEO_FILE_NAME, recording.getVideoFileName());
        values.put(Columns.NAME, recording.getName());
        values.put(Columns.CREATED_DATE, recording.getCreatedDate());
        values.put(Columns.FOLDER_ID, recording.getFolderId());
        return values;
    }

    /**
     * Reads the current cursor row by column name. The creation date is read as a long and the two
     * ids as ints.
     */
    private static ScreenRecording convert(Cursor cursor) {
        ScreenRecording recording = new ScreenRecording();
        recording.setId(CursorUtils.getInt(cursor, Columns._ID));
        recording.setVideoFileName(CursorUtils.getString(cursor, Columns.VIDEO_FILE_NAME));
        recording.setName(CursorUtils.getString(cursor, Columns.NAME));
        recording.setCreatedDate(CursorUtils.getLong(cursor, Columns.CREATED_DATE));
        recording.setFolderId(CursorUtils.getInt(cursor, Columns.FOLDER_ID));
        return recording;
    }

}
