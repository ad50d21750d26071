/*
 * Maps drawing records to and from the drawing table and defines its schema. Schema work uses a
 * SQLiteDatabase handed in by DatabaseOpenHelper. Reads and writes go through the app's content
 * resolver at the drawings URI. Each Drawing becomes ContentValues on the way in, and each cursor
 * row becomes a Drawing on the way out. Every query closes its cursor in a finally block, and an
 * empty result yields a new Drawing, an empty list, zero, false or the id 1 instead of null.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.data.Drawing;
import com.zalrorex.liveboard.data.DrawingData;
import com.zalrorex.liveboard.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawingTable {

    public static String TABLE_NAME = "drawing";

    /**
     * Column names for the drawing table; _ID comes from BaseColumns and is the integer primary
     * key in both create statements.
     */
    public static class Columns implements BaseColumns {

        public static final String CREATED_DATE = "_created_date";
        public static final String MODIFIED_DATE = "_modified_date";
        public static final String MARKED_DELETED = "_marked_deleted";
        public static final String NAME = "_name";

        /**
         * WIDTH and HEIGHT appear in neither create statement below, and only convertOld reads
         * them.
         */
        @Deprecated
        public static final String WIDTH = "_width";

        @Deprecated
        public static final String HEIGHT = "_height";

        /**
         * SUBJECT and GRADE appear only in CREATE_TABLE_EBOARD.
         */
        public static final String SUBJECT = "_subject";

        public static final String GRADE = "_grade";

        public static final String DISPLAY_METRICS = "_display_metrics";

        /**
         * Holds the _ID of the FolderTable row the drawing sits in.
         */
        public static final String FOLDER_ID = "_folder_id";

        public static final String FILTERING_ENABLED = "_filtering_enabled";
    }

    /**
     * Already includes every column onUpgrade adds (name, folder, display metrics, filtering), so
     * a table made from it needs no ALTER step.
     */
    public static String CREATE_TABLE_DEFAULT = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER );"
            ,TABLE_NAME
            ,Columns._ID
            ,Columns.CREATED_DATE
            ,Columns.MODIFIED_DATE
            ,Columns.MARKED_DELETED
            ,Columns.NAME
            ,Columns.FOLDER_ID
            ,Columns.DISPLAY_METRICS
            ,Columns.FILTERING_ENABLED
    );

    /**
     * Same layout as the default, but with text subject and grade columns where the default has a
     * name column.
     */
    public static String CREATE_TABLE_EBOARD = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER );"
            ,TABLE_NAME
            ,Columns._ID
            ,Columns.CREATED_DATE
            ,Columns.MODIFIED_DATE
            ,Columns.MARKED_DELETED
            ,Columns.SUBJECT
            ,Columns.GRADE
            ,Columns.FOLDER_ID
            ,Columns.DISPLAY_METRICS
            ,Columns.FILTERING_ENABLED
    );

    /**
     * The default layout is the one onCreate executes.
     */
    private static final String CREATE_TABLE = CREATE_TABLE_DEFAULT;

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the stored version predates its column, so the steps chain. An
        // install at version 3 skips the name column but gets the folder, display metrics and
        // filtering columns. ALTER TABLE only appends, so any older columns stay in place.
        if(oldVersion < DatabaseOpenHelper.DATABASE_VERSION_DRAWING_NAME) {
            String alterTableSql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_NAME, Columns.NAME);
            db.execSQL(alterTableSql);
        }

        if(oldVersion < DatabaseOpenHelper.DATABASE_VERSION_FOLDER) {
            // DEFAULT 0 puts every drawing that existed before folders into folder id 0.
            String alterTableSql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, Columns.FOLDER_ID);
            db.execSQL(alterTableSql);
        }
        
        if (oldVersion < DatabaseOpenHelper.DATABASE_VERSION_DISPLAY_METRICS) {
            String alterTableSql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_NAME, Columns.DISPLAY_METRICS);
            db.execSQL(alterTableSql);
        }

        if (oldVersion < DatabaseOpenHelper.DATABASE_VERSION_ACTION_FILTERING) {
            String alterTableSql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, Columns.FILTERING_ENABLED);
            db.execSQL(alterTableSql);
        }

    }

    /**
     * Writes the drawing's own id as _ID, so that id must not already be in use;
     * generateNewDrawingId supplies one past the highest.
     */
    public static void insert(Context context, Drawing drawing) {
        ContentValues contentValues = makeContentValues(drawing);
        context.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_DRAWINGS, contentValues);
    }

    /**
     * Rewrites every mapped column of the row whose _ID is drawingId, _ID included. The row's key
     * therefore becomes drawing.getId(), and that should equal drawingId unless the key is meant
     * to change.
     */
    public static void update(Context context, int drawingId, Drawing drawing) {
        ContentValues contentValues = makeContentValues(drawing);
        String where = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(drawingId)};
        context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_DRAWINGS, contentValues, where, selectionArgs);
    }

    /**
     * Deletes the row itself rather than setting MARKED_DELETED.
     */
    public static void delete(Context context, int drawingId) {
        String where = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(drawingId)};
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_DRAWINGS, where, selectionArgs);
    }

    /**
     * Reads the row the cursor is already on, so the caller must position the cursor first.
     * Subject and grade are not read.
     */
    private static Drawing convert(Cursor cursor) {
        Drawing drawing = new Drawing();
        drawing.setId(CursorUtils.getInt(cursor, Columns._ID));
        drawing.setFolderId(CursorUtils.getInt(cursor, Columns.FOLDER_ID));
        drawing.setMarkedDeleted(CursorUtils.getBoolean(cursor, Columns.MARKED_DELETED));
        drawing.setLastModified(CursorUtils.getLong(cursor, Columns.MODIFIED_DATE));
        drawing.setCreatedDate(CursorUtils.getLong(cursor, Columns.CREATED_DATE));
        drawing.setSerializedDisplayMetrics(CursorUtils.getString(cursor, Columns.DISPLAY_METRICS));
        drawing.setFilteringEnabled(CursorUtils.getBoolean(cursor, Columns.FILTERING_ENABLED));
        drawing.setName(CursorUtils.getString(cursor, Columns.NAME));
        return drawing;
    }

    /**
     * Builds the normal Drawing and attaches a DrawingData holding the deprecated width and height
     * from the same row.
     */
    private static Drawing convertOld(Cursor cursor) {
        Drawing drawing = convert(cursor);
        DrawingData drawingData = new DrawingData();
        drawingData.setWidth(CursorUtils.getInt(cursor, Columns.WIDTH));
        drawingData.setHeight(CursorUtils.getInt(cursor, Columns.HEIGHT));
        drawing.setDrawingData(drawingData);
        return drawing;
    }

    /**
     * Mirrors convert column for column; the two booleans are stored as 1 or 0 in INTEGER columns.
     */
    private static ContentValues makeContentValues(Drawing drawing) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns._ID, drawing.getId());
        contentValues.put(Columns.FOLDER_ID, drawing.getFolderId());
        contentValues.put(Columns.MARKED_DELETED, drawing.isMarkedDeleted());
        contentValues.put(Columns.MODIFIED_DATE, drawing.getLastModified());
        contentValues.put(Columns.CREATED_DATE, drawing.getCreatedDate());
        contentValues.put(Columns.DISPLAY_METRICS, drawing.getSerializedDisplayMetrics());
        contentValues.put(Columns.FILTERING_ENABLED, drawing.isFilteringEnabled());
        contentValues.put(Columns.NAME, drawing.getName());
        return contentValues;
    }

    public static Drawing getDrawing(Context context, int drawingId) {
        Cursor cursor = null;

        try {
            String where = Columns._ID + " = ?";
            String[] selectionArgs = {String.valueOf(drawingId)};
            // Matches on the primary key, so at most one row comes back.
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, where, selectionArgs, Columns._ID);
            // No match yields a new Drawing rather than null; drawingExists is the presence check.
            if(CursorUtils.isEmpty(cursor)) {
                return new Drawing();
            }
            cursor.moveToFirst();
            return convert(cursor);
        } finally {
            IOUtils.close(cursor);
        }
    }

    public static List<Drawing> getAllDrawings(Context context) {
        Cursor cursor = null;

        try {
            // With no filter, rows flagged MARKED_DELETED are included; the most recently modified
            // come first.
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, null, null, Columns.MODIFIED_DATE + " DESC");
            if(CursorUtils.isEmpty(cursor)) {
                return new ArrayList<>();
            }
            cursor.moveToFirst();
            List<Drawing> drawingList = new ArrayList<>();
            // moveToFirst above, together with the isAfterLast test here, visits each row exactly
            // once.
            while(!cursor.isAfterLast()) {
                drawingList.add(convert(cursor));
                cursor.moveToNext();
            }
            return drawingList;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Same query and order as getAllDrawings, but convertOld also attaches each row's deprecated
     * width and height.
     */
    public static List<Drawing> getOldDrawings(Context context) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, null, null, Columns.MODIFIED_DATE + " DESC");
            if(CursorUtils.isEmpty(cursor)) {
                return new ArrayList<>();
            }
            cursor.moveToFirst();
            List<Drawing> drawings = new ArrayList<>();
            while(!cursor.isAfterLast()) {
                drawings.add(convertOld(cursor));
                cursor.moveToNext();
            }
            return drawings;
        } finally {
            IOUtils.close(cursor);
        }
    }

    public static List<Drawing> getDrawingsSortedByName(Context context, int folderId) {
        return getSortedDrawings(context, folderId, Columns.NAME);
    }

    public static List<Drawing> getDrawingsSortedByNewest(Context context, int folderId) {
        return getSortedDrawings(context, folderId, Columns.CREATED_DATE + " DESC");
    }

    public static List<Drawing> getDrawingsSortedByOldest(Context context, int folderId) {
        return getSortedDrawings(context, folderId, Columns.CREATED_DATE);
    }

    /**
     * Shared by the three public sort methods. It lists drawings whose FOLDER_ID equals folderId,
     * ordered by the given ORDER BY clause. Name and oldest sort ascending by default, and newest
     * appends DESC.
     */
    private static List<Drawing> getSortedDrawings(Context context, int folderId, String sort) {
        Cursor cursor = null;
        try {
            String where = Columns.FOLDER_ID + " = ?";
            String[] whereArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, where, whereArgs, sort);
            if (CursorUtils.isEmpty(cursor)) {
                return new ArrayList<>();
            }
            List<Drawing> drawings = new ArrayList<>();
            // moveToNext moves before each read and returns false past the last row, which ends
            // the loop.
            while (cursor.moveToNext()) {
                drawings.add(convert(cursor));
            }
            return drawings;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Counts the drawings in one folder, including those flagged MARKED_DELETED;
     * FolderTable.isEmptyFolder uses this count.
     */
    public static int getCountByFolderId(Context context, int folderId) {
        Cursor cursor = null;

        try {
            String where = Columns.FOLDER_ID + " = ?";
            String[] whereArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, where, whereArgs, Columns._ID);
            if(CursorUtils.isEmpty(cursor)) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            IOUtils.close(cursor);
        }
    }

    public static boolean drawingExists(Context context, int drawingId) {
        Cursor cursor = null;
        try {
            String where = Columns._ID + " = ?";
            String[] selectionArgs = {String.valueOf(drawingId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, where, selectionArgs, Columns._ID);
            return !CursorUtils.isEmpty(cursor);
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Returns one more than the highest _ID, or 1 when the table is empty. Rows are sorted by _ID
     * ascending, so the last row holds the maximum: ids 1, 2 and 7 give 8. Ids freed below the
     * highest are not reused, but deleting the top row lets its id come back.
     */
    public static int generateNewDrawingId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, null, null, Columns._ID);
            if (CursorUtils.isEmpty(cursor)) {
                return 1;
            }
            cursor.moveToLast();
            Drawing drawing = convert(cursor);
            return drawing.getId() + 1;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Counts every row, whether or not it is flagged MARKED_DELETED.
     */
    public static int getCount(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_DRAWINGS, null, null, null, Columns._ID);
            if(CursorUtils.isEmpty(cursor)) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            IOUtils.close(cursor);
        }
    }

}
