/*
 * Exposes the app's SQLite tables through one content authority: each table has a collection URI,
 * and messages, actions and drawings also have a numeric "/#" item URI. query, insert, delete and
 * update each map the URI through a shared UriMatcher to a table name, run the operation on the
 * DatabaseOpenHelper's writable database, and let URIs the matcher does not know fall through to
 * an IllegalArgumentException. Writes call notifyChange on the request URI, and query registers
 * that URI on the returned cursor, which is how open cursors learn of changes. Table helpers such
 * as ActionTable address the provider only through the public CONTENT_URI_* constants.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class DatabaseContentProvider extends ContentProvider {

    /**
     * Every URI below is built under this authority, and the matcher only recognises URIs that use
     * it.
     */
    private static final String AUTHORITY = "com.zalrorex.liveboard.db";

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI_MESSAGES = Uri.withAppendedPath(CONTENT_URI, MessageTable.TABLE_NAME);

    public static final Uri CONTENT_URI_ACTIONS = Uri.withAppendedPath(CONTENT_URI, ActionTable.TABLE_NAME);

    public static final Uri CONTENT_URI_DRAWINGS = Uri.withAppendedPath(CONTENT_URI, DrawingTable.TABLE_NAME);

    public static final Uri CONTENT_URI_FOLDERS = Uri.withAppendedPath(CONTENT_URI, FolderTable.TABLE_NAME);

    public static final Uri CONTENT_URI_PAGES = Uri.withAppendedPath(CONTENT_URI, PageTable.TABLE_NAME);

    public static final Uri CONTENT_URI_RECORDINGS = Uri.withAppendedPath(CONTENT_URI, RecordingTable.TABLE_NAME);

    public static final Uri CONTENT_URI_RECORDING_FOLDER = Uri.withAppendedPath(CONTENT_URI, RecordingFolderTable.TABLE_NAME);

    /**
     * No table class supplies this name; the literal "participants" is repeated in the matcher and
     * every operation, so all copies must stay equal.
     */
    public static final Uri CONTENT_URI_PARTICIPANTS = Uri.withAppendedPath(CONTENT_URI, "participants");

    /**
     * Match codes only need to be distinct; each switch below branches on them, and item codes sit
     * next to their collection codes.
     */
    private static final int MESSAGES = 10;

    private static final int MESSAGE_ID = 20;

    private static final int ACTIONS = 30;

    private static final int ACTION_ID = 40;

    private static final int DRAWINGS = 50;

    private static final int DRAWING_ID = 60;

    private static final int FOLDERS = 70;

    private static final int PAGES = 80;

    private static final int RECORDINGS = 90;

    private static final int RECORDING_FOLDER = 100;

    private static final int PARTICIPANTS = 110;

    /**
     * URIs that were never registered match as NO_MATCH and reach the default branch of each
     * switch.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, MessageTable.TABLE_NAME, MESSAGES);
        // "#" matches only a numeric final segment, so in item branches getLastPathSegment yields
        // digits before it is inlined into an _id clause.
        MATCHER.addURI(AUTHORITY, MessageTable.TABLE_NAME + "/#", MESSAGE_ID);
        MATCHER.addURI(AUTHORITY, ActionTable.TABLE_NAME, ACTIONS);
        MATCHER.addURI(AUTHORITY, ActionTable.TABLE_NAME + "/#", ACTION_ID);
        MATCHER.addURI(AUTHORITY, DrawingTable.TABLE_NAME, DRAWINGS);
        MATCHER.addURI(AUTHORITY, DrawingTable.TABLE_NAME + "/#", DRAWING_ID);
        MATCHER.addURI(AUTHORITY, FolderTable.TABLE_NAME, FOLDERS);
        MATCHER.addURI(AUTHORITY, PageTable.TABLE_NAME, PAGES);
        MATCHER.addURI(AUTHORITY, RecordingTable.TABLE_NAME, RECORDINGS);
        MATCHER.addURI(AUTHORITY, RecordingFolderTable.TABLE_NAME, RECORDING_FOLDER);
        MATCHER.addURI(AUTHORITY, "participants", PARTICIPANTS);
    }

    /**
     * Created in onCreate; every operation asks it for the writable database on each call.
     */
    private DatabaseOpenHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new DatabaseOpenHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = MATCHER.match(uri);

        switch (uriType) {
            case MESSAGES:
                queryBuilder.setTables(MessageTable.TABLE_NAME);
                break;
            case MESSAGE_ID:
                queryBuilder.setTables(MessageTable.TABLE_NAME);
                // SQLiteQueryBuilder ANDs the appended clause with the caller's selection, so
                // .../message/7 with selection "read=?" queries "_id=7" and "read=?".
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ACTIONS:
                queryBuilder.setTables(ActionTable.TABLE_NAME);
                break;
            case ACTION_ID:
                queryBuilder.setTables(ActionTable.TABLE_NAME);
                queryBuilder.appendWhere(ActionTable.Columns._ID + "=" + uri.getLastPathSegment());
                break;
            case DRAWINGS:
                queryBuilder.setTables(DrawingTable.TABLE_NAME);
                break;
            case DRAWING_ID:
                queryBuilder.setTables(DrawingTable.TABLE_NAME);
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case FOLDERS:
                queryBuilder.setTables(FolderTable.TABLE_NAME);
                break;
            case PAGES:
                queryBuilder.setTables(PageTable.TABLE_NAME);
                break;
            case RECORDINGS:
                queryBuilder.setTables(RecordingTable.TABLE_NAME);
                break;
            case RECORDING_FOLDER:
                queryBuilder.setTables(RecordingFolderTable.TABLE_NAME);
                break;
            case PARTICIPANTS:
                queryBuilder.setTables("participants");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        // The writable database serves reads too.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        if (getContext() != null) {
            // The cursor watches the exact request URI, so a later notifyChange on that URI from
            // insert, delete or update tells it the data changed.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int uriType = MATCHER.match(uri);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        long id;
        switch (uriType) {
            case MESSAGES:
                id = db.insert(MessageTable.TABLE_NAME, null, values);
                break;
            case ACTIONS:
                id = db.insert(ActionTable.TABLE_NAME, null, values);
                break;
            case DRAWINGS:
                id = db.insert(DrawingTable.TABLE_NAME, null, values);
                break;
            case FOLDERS:
                id = db.insert(FolderTable.TABLE_NAME, null, values);
                break;
            case PAGES:
                id = db.insert(PageTable.TABLE_NAME, null, values);
                break;
            case RECORDINGS:
                id = db.insert(RecordingTable.TABLE_NAME, null, values);
                break;
            case RECORDING_FOLDER:
                id = db.insert(RecordingFolderTable.TABLE_NAME, null, values);
                break;
            case PARTICIPANTS:
                id = db.insert("participants", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (getContext() != null) {
            // Observers are told of the change whatever the insert returned.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // Returns a bare path holding the new row id, not a full content URI;
        // SQLiteDatabase.insert yields -1 on failure, which gives "/-1".
        return Uri.parse("/" + id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int uriType = MATCHER.match(uri);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int rowsDeleted;
        String id;
        switch (uriType) {
            case MESSAGES:
                rowsDeleted = db.delete(MessageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case MESSAGE_ID:
                id = uri.getLastPathSegment();
                String columnIdSelection = "_id=" + id;
                // The id is inlined and joined to the caller's selection with "and", so
                // selectionArgs still bind only the caller's placeholders; with no selection just
                // "_id=7" is used.
                String s2 = TextUtils.isEmpty(selection) ? columnIdSelection : columnIdSelection + " and " + selection;
                rowsDeleted = db.delete(MessageTable.TABLE_NAME, s2, selectionArgs);
                break;
            case ACTIONS:
                // As with SQLiteDatabase.delete in general, a null selection removes every row of
                // the table.
                rowsDeleted = db.delete(ActionTable.TABLE_NAME, selection, selectionArgs);
                break;
            case ACTION_ID:
                rowsDeleted = 0;
                break;
            case DRAWINGS:
                rowsDeleted = db.delete(DrawingTable.TABLE_NAME, selection, selectionArgs);
                break;
            case DRAWING_ID:
                rowsDeleted = 0;
                break;
            case FOLDERS:
                rowsDeleted = db.delete(FolderTable.TABLE_NAME, selection, selectionArgs);
                break;
            case PAGES:
                rowsDeleted = db.delete(PageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case RECORDINGS:
                rowsDeleted = db.delete(RecordingTable.TABLE_NAME, selection, selectionArgs);
                break;
            case RECORDING_FOLDER:
                rowsDeleted = db.delete(RecordingFolderTable.TABLE_NAME, selection, selectionArgs);
                break;
            case PARTICIPANTS:
                rowsDeleted = db.delete("participants", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (getContext() != null) {
            // Sent even when no rows were deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = MATCHER.match(uri);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int rowsUpdated;
        String id;
        switch (uriType) {
            case MESSAGES:
                rowsUpdated = db.update(MessageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case MESSAGE_ID:
                id = uri.getLastPathSegment();
                String columnIdSelection = "_id=" + id;
                // Same composition as the message delete: "_id=<id>" alone, or joined to the
                // caller's selection with "and".
                String s2 = TextUtils.isEmpty(selection) ? columnIdSelection : columnIdSelection + " and " + selection;
                rowsUpdated = db.update(MessageTable.TABLE_NAME, values, s2, selectionArgs);
                break;
            case ACTIONS:
                rowsUpdated = db.update(ActionTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case DRAWINGS:
                rowsUpdated = db.update(DrawingTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case DRAWING_ID:
                id = uri.getLastPathSegment();
                String s1 = "_id=" + id;
                // Drawings get the same id-plus-selection composition for updates; DrawingTable
                // helpers can target one drawing by appending its numeric id to
                // CONTENT_URI_DRAWINGS.
                String s2D = TextUtils.isEmpty(selection) ? s1 : s1 + " and " + selection;
                rowsUpdated = db.update(DrawingTable.TABLE_NAME, values, s2D, selectionArgs);
                break;
            case FOLDERS:
                rowsUpdated = db.update(FolderTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PAGES:
                rowsUpdated = db.update(PageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case RECORDINGS:
                rowsUpdated = db.update(RecordingTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case RECORDING_FOLDER:
                rowsUpdated = db.update(RecordingFolderTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PARTICIPANTS:
                rowsUpdated = db.update("participants", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (getContext() != null) {
            // Notifies on the request URI regardless of how many rows changed.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
