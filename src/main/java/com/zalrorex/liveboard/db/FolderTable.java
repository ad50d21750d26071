/*
 * Stores folders as a tree in the folder table, each row pointing at its parent through PARENT_ID.
 * Schema creation uses a SQLiteDatabase from DatabaseOpenHelper, while reads and writes go through
 * the content resolver at the folders URI. Listing queries return the children of one folder, and
 * lookups resolve a folder's parent or name. isEmptyFolder combines a child-folder query with
 * DrawingTable's count of drawings whose FOLDER_ID is the same id.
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

public class FolderTable {

    public static String TABLE_NAME = "folder";

    public static class Columns implements BaseColumns {
        public static final String PARENT_ID = "_parent_id";
        public static final String CREATED_DATE = "_created_date";
        public static final String NAME = "_name";
    }

    /**
     * Created whole at version 5, so this table needs no later column migrations.
     */
    private static String CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT );"
            , TABLE_NAME
            , Columns._ID
            , Columns.PARENT_ID
            , Columns.CREATED_DATE
            , Columns.NAME
    );

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Does nothing, because no column has been added to the folder table since it was created;
     * every version pair leaves it as it is.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersoin, int newVerson) {

    }

    /**
     * Writes the folder's own id as _ID, so that id must not already be in use;
     * generateNewFolderId supplies one.
     */
    public static void insert(Context context, Folder folder) {
        ContentValues contentValues = makeContentValues(folder);
        context.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_FOLDERS, contentValues);
    }

    /**
     * Rewrites all four columns, _ID included, of the row whose _ID is folderId.
     */
    public static void update(Context context, int folderId, Folder folder) {
        ContentValues contentValues = makeContentValues(folder);
        String where = Columns._ID + " = ?";
        String[] whereArgs = {String.valueOf(folderId)};
        context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_FOLDERS, contentValues, where, whereArgs);
    }

    /**
     * Deletes by _ID only; this method runs no query for child folders or for drawings in the
     * folder.
     */
    public static void delete(Context context, int folderId) {
        String where = Columns._ID + " = ?";
        String[] whereArgs = {String.valueOf(folderId)};
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_FOLDERS, where, whereArgs);
    }

    public static List<Folder> getFoldersSortedByName(Context context, int folderId) {
        return getSortedFolders(context, folderId, Columns.NAME);
    }

    public static List<Folder> getFoldersSortedByNewest(Context context, int folderId) {
        return getSortedFolders(context, folderId, Columns.CREATED_DATE + " DESC");
    }

    public static List<Folder> getFoldersSortedByOldest(Context context, int folderId) {
        return getSortedFolders(context, folderId, Columns.CREATED_DATE);
    }

    /**
     * Lists the direct children of folderId, that is the rows whose PARENT_ID equals it, ordered
     * by the given ORDER BY clause. The three wrappers above pass name, newest first or oldest
     * first.
     */
    public static List<Folder> getSortedFolders(Context context, int folderId, String sort) {
        Cursor cursor = null;
        try {
            String where = Columns.PARENT_ID + " = ?";
            String[] whereArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_FOLDERS, null, where, whereArgs, sort);
            if(CursorUtils.isEmpty(cursor)) {
                return new ArrayList<>();
            }
            List<Folder> folderList = new ArrayList<>();
            while(cursor.moveToNext()) {
                folderList.add(convert(cursor));
            }
            return folderList;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Returns one past the highest _ID, read from the last row of an ascending _ID sort: ids 2 and
     * 4 give 5. An empty table, or a highest id of -1, gives 1.
     */
    public static int generateNewFolderId(Context context) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_FOLDERS, null, null, null, Columns._ID);
            if(CursorUtils.isEmpty(cursor)) {
                return 1;
            }
            cursor.moveToLast();
            Folder folder = convert(cursor);
            if(folder.getId() == -1) {
                return 1;
            }
            return folder.getId() + 1;
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Returns -1 when no folder has this id; otherwise it reads PARENT_ID from the matching row.
     */
    public static int getFolderParentId(Context context, int folderId) {
        Cursor cursor = null;
        try {
            String where = Columns._ID + " = ?";
            String[] whereArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_FOLDERS, null, where, whereArgs, null);
            if(CursorUtils.isEmpty(cursor)) {
                return -1;
            }
            cursor.moveToNext();
            return CursorUtils.getInt(cursor, Columns.PARENT_ID);
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * Returns an empty string rather than null when no folder has this id.
     */
    public static String getFolderName(Context context, int folderId) {
        Cursor cursor = null;
        try {
            String where = Columns._ID + " = ?";
            String[] whereArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_FOLDERS, null, where, whereArgs, null);
            if(CursorUtils.isEmpty(cursor)) {
                return "";
            }
            cursor.moveToNext();
            return CursorUtils.getString(cursor, Columns.NAME);
        } finally {
            IOUtils.close(cursor);
        }
    }

    /**
     * A folder is empty only when no folder names it as parent and no drawing names it in
     * FOLDER_ID. Drawings flagged MARKED_DELETED still count.
     */
    public static boolean isEmptyFolder(Context context, int folderId) {
        Cursor cursor = null;

        try {
            String where = Columns.PARENT_ID + " = ?";
            String[] whereArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_FOLDERS, null, where, whereArgs, null);
            if(!CursorUtils.isEmpty(cursor)) {
                return false;
            }
            // The drawing check runs only after the child-folder query finds nothing, and it opens
            // and closes its own cursor.
            if(DrawingTable.getCountByFolderId(context, folderId) != 0) {
                return false;
            } else {
                return true;
            }
        } finally {
            IOUtils.close(cursor);
        }
    }

    private static ContentValues makeContentValues(Folder folder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns._ID, folder.getId());
        contentValues.put(Columns.PARENT_ID, folder.getParentId());
        contentValues.put(Columns.CREATED_DATE, folder.getCreatedDate());
        contentValues.put(Columns.NAME, folder.getName());
        return contentValues;
    }

    /**
     * Reads the current cursor row, so the caller must position the cursor first.
     */
    private static Folder convert(Cursor cursor) {
        Folder folder = new Folder();
        folder.setId(CursorUtils.getInt(cursor, Columns._ID));
        folder.setParentId(CursorUtils.getInt(cursor, Columns.PARENT_ID));
        folder.setCreatedDate(CursorUtils.getLong(cursor, Columns.CREATED_DATE));
        folder.setName(CursorUtils.getString(cursor, Columns.NAME));
        return folder;
    }

    /**
     * True when any row has this _ID; as the primary key, it matches at most one row.
     */
    public static boolean folderExists(Context context, int folderId) {
        Cursor cursor = null;
        try {
            String where = Columns._ID + " = ?";
            String[] selectionArgs = {String.valueOf(folderId)};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_FOLDERS, null, where, selectionArgs, Columns._ID);
            return !CursorUtils.isEmpty(cursor);
        } finally {
            IOUtils.close(cursor);
        }
    }

}
