/*
 * Stores recording folders in an SQLite table and moves them between `Folder` objects and rows
 * through the content resolver. Writes turn a `Folder` into column values with
 * `makeContentValues`. Reads run a query, walk the cursor and rebuild each row with `convert`.
 * Folders form a tree through the parent id: listings return only the direct children of one
 * parent. The row key is taken from the `Folder` itself, so an id is chosen before insert, for
 * example with `generateNewFolderId`.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.data.Folder;
import com.zalrorex.liveboard.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordingFolderTable {

    /**
     * `_ID` is inherited from `BaseColumns` as `"_id"`. The other names are used in the CREATE
     * statement and in selections and sort orders, so renaming one changes the stored schema.
     */
    public static class Columns implements BaseColumns {

        public static final String PARENT_ID = "_parent_id";

        public static final String CREATED_DATE = "_created_date";

        public static final String NAME = "_name";

    }

    public static String TABLE_NAME = "recordingFolder";

    /**
     * Placeholders are filled in argument order: `_id` as the integer primary key, parent id and
     * creation date as integers, and name as text. A new column needs a placeholder and an
     * argument in the same position.
     */
    private static String CREATE_TABLE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT );",
            TABLE_NAME,
            Columns._ID,
            Columns.PARENT_ID,
            Columns.CREATED_DATE,
            Columns.NAME);


    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersoin, int newVerson) {

    }

    public static void insert(Context context, Folder folder) {
        ContentValues values = makeContentValues(folder);
        context.getContentResolver().insert(
                DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, values);
    }

    /**
     * All four columns, `_id` included, are rewritten on the row whose `_id` equals `folderId`. If
     * `folder.getId()` differs from `folderId`, the row's key changes.
     */
    public static void update(Context context, int folderId, Folder folder) {
        ContentValues values = makeContentValues(folder);
        String whereClause = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(folderId)};
        context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, values, whereClause, selectionArgs);
    }

    public static void delete(Context context, int folderId) {
        String whereClauses = Columns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(folderId)};
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, whereClauses, selectionArgs);
    }

    public static List<Folder> getFoldersSortedByName(Context context, int parentId) {
        return getSortedFolders(context, parentId, Columns.NAME);
    }

    /**
     * DESC puts the largest creation date first. The name and oldest variants rely on SQL's
     * default ascending order.
     */
    public static List<Folder> getFoldersSortedByNewest(Context context, int parentId) {
        return getSortedFolders(context, parentId, Columns.CREATED_DATE + " DESC");
    }

    public static List<Folder> getFoldersSortedByOldest(Context context, int parentId) {
        return getSortedFolders(context, parentId, Columns.CREATED_DATE);
    }

    /**
     * Returns the direct children of `parentId` in the given ORDER BY order, and an empty result
     * gives a new empty list rather than null. The finally block passes the cursor to
     * `IOUtils.close` on every exit, including the early return.
     */
    private static List<Folder>getSortedFolders(Context context, int parentId, String sortOrder) {
        Cursor cursor = null;

        try {
            String selection = Columns.PARENT_ID + " = ?";
            String[] selectionArgs = {
                    String.valueOf(parentId)
            };
            cursor = context.getContentResolver().query(
                    DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, null, selection, selectionArgs, sortOrder);
            if (CursorUtils.isEmpty(cursor)) {
                return new ArrayList<>();
            }
            List<Folder> folders = new ArrayList<>();
            while(cursor.moveToNext()) {
                folders.add(convert(cursor));
            }
            return folders;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Queries every folder ordered by ascending `_id` and returns one more than the last row's id.
     * With ids 1, 2 and 5 it returns 6, so gaps left by deletes are not reused. No rows, or a last
     * id of -1, gives 1.
     */
    public static int generateNewFolderId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, null, null, null, Columns._ID);
            if (CursorUtils.isEmpty(cursor)) {
                return 1;
            }
            cursor.moveToLast();
            Folder folder = convert(cursor);
            if (folder.getId() != -1) {
                return folder.getId() + 1;
            } else {
                return 1;
            }
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Looks up the row with this `_id` and reads its parent id. -1 is returned when no folder has
     * that id.
     */
    public static int getFolderParentId(Context context, int folderId) {
        Cursor cursor = null;

        try {
            String selection = Columns._ID + " = ?";
            String[] selectionArgs = {
                    String.valueOf(folderId)
            };
            cursor = context.getContentResolver().query(
                    DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, null, selection, selectionArgs, null);
            if (CursorUtils.isEmpty(cursor)) {
                return -1;
            }
            cursor.moveToNext();
            return CursorUtils.getInt(cursor, Columns.PARENT_ID);
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Same lookup as `getFolderParentId`, but it reads the name and gives an empty string when no
     * folder matches.
     */
    public static String getFolderName(Context context, int folderId) {
        Cursor cursor = null;

        try {
            String selection = Columns._ID + " = ?";
            String[] selectionArgs = {
                    String.valueOf(folderId)
            };
            cursor = context.getContentResolver().query(
                    DatabaseContentProvider.CONTENT_URI_RECORDING_FOLDER, null, selection, selectionArgs, null);
            if (CursorUtils.isEmpty(cursor)) {
                return "";
            }
            cursor.moveToNext();
            return CursorUtils.getString(cursor, Columns.NAME);
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * The folder's id is put under `_id` with the other three fields, so the key comes from the
     * caller.
     */
    private static ContentValues makeContentValues(Folder folder) {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, folder.getId());
        values.put(Columns.PARENT_ID, folder.getParentId());
        values.put(Columns.CREATED_DATE, folder.getCreatedDate());
        values.put(Columns.NAME, folder.getName());
        return values;
    }

    /**
     * Reads the row the cursor is positioned on by column name. The creation date is read as a
     * long to keep the full INTEGER value.
     */
    private static Folder convert(Cursor cursor) {
        Folder folder = new Folder();
        folder.setId(CursorUtils.getInt(cursor, Columns._ID));
        folder.setParentId(CursorUtils.getInt(cursor, Columns.PARENT_ID));
        folder.setCreatedDate(CursorUtils.getLong(cursor, Columns.CREATED_DATE));
        folder.setName(CursorUtils.getString(cursor, Columns.NAME));
        return folder;
    }

}
