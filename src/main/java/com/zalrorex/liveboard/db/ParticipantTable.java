/*
 * Stores the participants of drawings in a SQLite table named participants, one row per
 * participant per drawing with a name and the owner, selected, drawing-enabled and profile-image
 * flags. All reads and writes go through the content resolver at
 * DatabaseContentProvider.CONTENT_URI_PARTICIPANTS, and onCreate and onUpgrade run on the raw
 * SQLiteDatabase. A participant is identified by its text id together with the drawing id, and
 * every update, single delete and single lookup combines both in its where clause.
 * makeContentValues and convert are the two directions of the mapping and must cover the same
 * columns as CREATE_TABLE.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class ParticipantTable {

    public static final String TABLE_NAME = "participants";

    /**
     * The table has no primary key or unique constraint. The same participant id can therefore
     * appear under several drawings, and repeated inserts for one pair add duplicate rows. Here
     * _id holds a text id, not a row number.
     */
    private static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s (%s Text, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER );",
            TABLE_NAME, Columns._ID, Columns.NAME, Columns.OWNER, Columns.SELECTED, Columns.DRAWING_ENABLED,
            Columns.PROFILE_IMAGE_EXISTS, Columns.DRAWING_ID);

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * The two version checks are independent, so a database at version 10 receives both columns in
     * turn. DEFAULT 0 makes existing participants read as not selected and without a profile
     * image.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Columns.SELECTED + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Columns.PROFILE_IMAGE_EXISTS + " INTEGER DEFAULT 0");
        }
    }

    /**
     * Always adds a new row and does not check for an existing participant with the same id and
     * drawing.
     */
    public static void insert(Context context, ParticipantData participantData) {
        ContentValues values = makeContentValues(participantData);
        context.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS, values);
    }

    /**
     * Rewrites every column of the rows matching the participant's id and drawing. Returns how
     * many rows changed, which is 0 when no such participant is stored.
     */
    public static int update(Context context, ParticipantData participantData) {
        ContentValues values = makeContentValues(participantData);
        String where = Columns._ID + " = ? AND " + Columns.DRAWING_ID + " = ?";
        String[] whereArgs = {participantData.getId(), String.valueOf(participantData.getDrawingId())};
        return context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS, values, where, whereArgs);
    }

    /**
     * Removes one participant from one drawing and keeps the same id under any other drawing.
     */
    public static void delete(Context context, String participantId, int drawingId) {
        String where = Columns._ID + " = ? AND " + Columns.DRAWING_ID + " = ?";
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS
                , where
                , new String[]{participantId, String.valueOf(drawingId)});
    }

    /**
     * Removes all participants of the drawing.
     */
    public static void delete(Context context, int drawingId) {
        String where = Columns.DRAWING_ID + " = ?";
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS
                , where
                , new String[]{String.valueOf(drawingId)});
    }

    /**
     * Returns the id of a participant flagged as owner in the drawing, or null when there is none.
     * No sort order is given, so if several rows are owners, which one comes first is left to the
     * database.
     */
    public static String getOwnerId(Context context, int drawingId) {
        Cursor cursor = null;
        try {
            String selection = Columns.DRAWING_ID + " = ? AND " + Columns.OWNER + " = 1";
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS
                    , new String[]{Columns._ID}
                    , selection
                    , new String[]{String.valueOf(drawingId)}
                    , null);

            if (CursorUtils.isEmpty(cursor)) {
                return null;
            }

            cursor.moveToFirst();
            return CursorUtils.getString(cursor, Columns._ID);

        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Works like getOwnerId but on the selected flag, and also returns null when no participant is
     * selected.
     */
    public static String getSelectedParticipantId(Context context, int drawingId) {
        Cursor cursor = null;
        try {
            String selection = Columns.DRAWING_ID + " = ? AND " + Columns.SELECTED + " = 1";
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS
                    , new String[]{Columns._ID}
                    , selection
                    , new String[]{String.valueOf(drawingId)}
                    , null);

            if (CursorUtils.isEmpty(cursor)) {
                return null;
            }

            cursor.moveToFirst();
            return CursorUtils.getString(cursor, Columns._ID);
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Returns null both when no row matches and when more than one row matches the pair.
     * Duplicates left by repeated insert calls therefore make the participant unreachable here.
     */
    public static ParticipantData getParticipant(Context context, int drawingId, String participantId) {
        Cursor cursor = null;
        try {
            String selection = Columns.DRAWING_ID + " = ? AND " + Columns._ID + " = ?";
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS
                    , null
                    , selection
                    , new String[]{String.valueOf(drawingId), participantId}
                    , null);

            if (!CursorUtils.isEmpty(cursor) && cursor.getCount() == 1) {
                cursor.moveToFirst();
                return convert(cursor);
            }
        } finally {
            IOUtils.close(cursor);
        }
        return null;
    }

    /**
     * Returns a new mutable list, empty when the drawing has no participants. The order is
     * unspecified because no sort column is given.
     */
    public static List<ParticipantData> getParticipants(Context context, int drawingId) {
        Cursor cursor = null;
        List<ParticipantData> list;

        try {
            String selection = Columns.DRAWING_ID + " = ?";
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_PARTICIPANTS
                    , null
                    , selection
                    , new String[]{String.valueOf(drawingId)}
                    , null);

            if (CursorUtils.isEmpty(cursor)) {
                return new ArrayList<ParticipantData>();
            }

            list = new ArrayList<ParticipantData>();
            // Relies on the cursor still being before its first row after the emptiness check, so
            // that each row is visited once.
            while (cursor.moveToNext()) {
                list.add(convert(cursor));
            }
        } finally {
            IOUtils.close(cursor);
        }
        return list;
    }

    public static ContentValues makeContentValues(ParticipantData participantData) {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, participantData.getId());
        values.put(Columns.NAME, participantData.getName());
        // The boolean flags are stored in INTEGER columns, and getOwnerId and
        // getSelectedParticipantId match them with = 1.
        values.put(Columns.OWNER, participantData.isOwner());
        values.put(Columns.SELECTED, participantData.isSelected());
        values.put(Columns.DRAWING_ENABLED, participantData.isDrawingEnabled());
        values.put(Columns.PROFILE_IMAGE_EXISTS, participantData.isProfileImageExists());
        values.put(Columns.DRAWING_ID, participantData.getDrawingId());
        return values;
    }

    /**
     * Reads the cursor's current row without moving it, so callers must position the cursor first.
     */
    public static ParticipantData convert(Cursor cursor) {
        ParticipantData participantData = new ParticipantData();
        participantData.setId(CursorUtils.getString(cursor, Columns._ID));
        participantData.setName(CursorUtils.getString(cursor, Columns.NAME));
        participantData.setOwner(CursorUtils.getBoolean(cursor, Columns.OWNER));
        participantData.setSelected(CursorUtils.getBoolean(cursor, Columns.SELECTED));
        participantData.setDrawingEnabled(CursorUtils.getBoolean(cursor, Columns.DRAWING_ENABLED));
        participantData.setProfileImageExists(CursorUtils.getBoolean(cursor, Columns.PROFILE_IMAGE_EXISTS));
        participantData.setDrawingId(CursorUtils.getInt(cursor, Columns.DRAWING_ID));
        return participantData;
    }


    /**
     * Declared as a non-static inner class, but its fields are compile-time constants, so code
     * reads them as ParticipantTable.Columns.NAME without needing an instance.
     */
    public class Columns implements BaseColumns {
        public static final String NAME = "_name";
        public static final String OWNER = "_owner";
        public static final String SELECTED = "_selected";
        public static final String DRAWING_ID = "_drawing_id";
        public static final String DRAWING_ENABLED = "_drawing_enabled";
        public static final String PROFILE_IMAGE_EXISTS = "_profile_image_exists";
    }


}
