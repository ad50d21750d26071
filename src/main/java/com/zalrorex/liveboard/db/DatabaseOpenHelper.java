/*
 * Opens the app's SQLite database at schema version 12 and builds or migrates its tables. On a new
 * install each table class creates its own table in turn. On an upgrade, each group of tables is
 * checked against the version that first added it. If the stored version is older, the tables are
 * created fresh; otherwise the old and new versions go to each table's own onUpgrade for its
 * column changes.
 */
package com.zalrorex.liveboard.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "liveboard";

    /**
     * Each constant marks the schema version that introduced a table or column, and table classes
     * compare the stored version against them to pick the migration steps that still apply.
     */
    private static final int DATABASE_VERSION_DRAWINGS = 2;
    public static final int DATABASE_VERSION_DRAWING_NAME = 3;
    public static final int DATABASE_VERSION_ACTION = 4;
    public static final int DATABASE_VERSION_FOLDER = 5;
    public static final int DATABASE_VERSION_PAGE = 6;
    public static final int DATABASE_VERSION_PAGE_BACKGROUND = 7;
    public static final int DATABASE_VERSION_DISPLAY_METRICS = 8;
    public static final int DATABASE_VERSION_RECORDINGS = 9;
    public static final int DATABASE_VERSION_ACTION_FILTERING = 10;
    public static final int DATABASE_VERSION_SELECTED_PARTICIPANT = 11;
    public static final int DATABASE_VERSION_CLOUD_PROFILE_IMAGE = 12;

    private static final int DATABASE_VERSION_MESSAGES = 1;

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, with the
     * stored version passed as oldVersion.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * With a null cursor factory, SQLite uses its default cursors.
     */
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MessageTable.onCreate(db);
        DrawingTable.onCreate(db);
        ActionTable.onCreate(db);
        FolderTable.onCreate(db);
        PageTable.onCreate(db);
        RecordingTable.onCreate(db);
        RecordingFolderTable.onCreate(db);
        ParticipantTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block chooses between creating and migrating by the version that introduced its
        // tables. For example, oldVersion 4 migrates drawings and actions but creates folders,
        // pages and the three recording tables.
        if(oldVersion < DATABASE_VERSION_DRAWINGS) {
            DrawingTable.onCreate(db);
            ActionTable.onCreate(db);
        } else {
            DrawingTable.onUpgrade(db, oldVersion, newVersion);
            ActionTable.onUpgrade(db, oldVersion, newVersion);
        }

        if(oldVersion < DATABASE_VERSION_FOLDER) {
            FolderTable.onCreate(db);
        } else {
            FolderTable.onUpgrade(db, oldVersion, newVersion);
        }

        if(oldVersion < DATABASE_VERSION_PAGE) {
            PageTable.onCreate(db);
        } else {
            PageTable.onUpgrade(db, oldVersion, newVersion);
        }

        if(oldVersion < DATABASE_VERSION_RECORDINGS) {
            RecordingTable.onCreate(db);
            RecordingFolderTable.onCreate(db);
            ParticipantTable.onCreate(db);
        } else {
            RecordingTable.onUpgrade(db, oldVersion, newVersion);
            RecordingFolderTable.onUpgrade(db, oldVersion, newVersion);
            ParticipantTable.onUpgrade(db, oldVersion, newVersion);
        }

        // The message table exists from version 1, so it is always migrated and never created
        // here.
        MessageTable.onUpgrade(db, oldVersion, newVersion);
    }
}
