/*
 * Stores drawing actions in the "action" SQLite table, where each row keeps the action serialized
 * as JSON in _data and repeats its ids, drawing, page, type, order and created time in their own
 * columns so they can be filtered and sorted. Writes from app code go through the content resolver
 * at DatabaseContentProvider.CONTENT_URI_ACTIONS, with rows built by makeContentValues; reads come
 * back through convertToAction, which lays the column values over the deserialized object.
 * onCreate and onUpgrade work on a raw SQLiteDatabase instead, and onUpgrade migrates older
 * schemas step by step. Per-drawing queries sort on _order, so "latest" means the row with the
 * highest order.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.ActionFactory;
import com.zalrorex.liveboard.actions.ChangeBackgroundAction;
import com.zalrorex.liveboard.actions.DrawingActionImage;
import com.zalrorex.liveboard.util.IOUtils;
import com.zalrorex.liveboard.util.SerializationHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActionTable {

    /**
     * The provider also uses this name as the URI path segment and matcher path for actions, so it
     * is part of the content URI; the raw migration SQL in onUpgrade spells "action" out
     * literally.
     */
    public static String TABLE_NAME = "action";

    /**
     * BaseColumns supplies _ID ("_id"), the integer primary key; ACTION_ID holds a UUID string and
     * is the key that update and the single-action delete match on.
     */
    public static class Columns implements BaseColumns {
        public static final String ACTION_ID = "_action_id";

        public static final String CREATOR_ID = "_creator_id";

        public static final String RECEIVER_ID = "_receiver_id";

        public static final String DRAWING_ID = "_drawing_id";

        public static final String PAGE_NUMBER = "_page_number";

        /**
         * Holds action.getName(); background actions are stored as "bg", the value every
         * background query filters on.
         */
        public static final String TYPE = "_type";

        /**
         * JSON from SerializationHelper of the whole action except its created time, which
         * makeContentValues keeps out of the JSON.
         */
        public static final String DATA = "_data";

        /**
         * Epoch milliseconds from Date.getTime(), or 0 when the action has no created time.
         */
        public static final String CREATED_TIME = "_created_time";

        public static final String ORDER = "_order";
    }

    /**
     * Placeholders are filled in argument order, so the table's column order (ORDER right after
     * DRAWING_ID) differs from the order in Columns. NOT NULL UNIQUE on ACTION_ID only applies to
     * tables created here, since upgraded tables gained the column through ALTER TABLE without it.
     */
    private static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY , %s TEXT NOT NULL UNIQUE, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER," +
                            "%s TEXT, %s TEXT, %s INTEGER, %s INTEGER );",
                    ActionTable.TABLE_NAME,
                    Columns._ID,
                    Columns.ACTION_ID,
                    Columns.CREATOR_ID,
                    Columns.RECEIVER_ID,
                    Columns.DRAWING_ID,
                    Columns.ORDER,
                    Columns.DATA,
                    Columns.TYPE,
                    Columns.CREATED_TIME,
                    Columns.PAGE_NUMBER);

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Each block is gated on oldVersion so one call applies every step the old schema missed: from
     * version 3 the <4 and <6 blocks run, and the 6..9 block is skipped because the <6 block
     * already added the creator and receiver columns.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE action ADD COLUMN _action_id TEXT");

            Cursor c = null;

            try {
                c = db.query(TABLE_NAME, new String[]{Columns._ID}, null, null, null, null, null);
                while (c.moveToNext()) {
                    int id = CursorUtils.getInt(c, Columns._ID);
                    // Backfills the new column with a fresh random UUID for each existing row, one
                    // UPDATE per _id.
                    db.execSQL("UPDATE action SET _action_id = '" + UUID.randomUUID().toString() + "' WHERE _id = " + id);
                }
            } finally {
                IOUtils.close(c);
            }
        }

        // Moves encoded images out of background actions into their own DrawingActionImage rows
        // placed at order 0, after adding the page, creator and receiver columns that
        // makeContentValues writes.
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE action ADD COLUMN _page_number INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE action ADD COLUMN _creator_id TEXT DEFAULT NULL");
            db.execSQL("ALTER TABLE action ADD COLUMN _receiver_id TEXT DEFAULT NULL");

            List<ChangeBackgroundAction> bgActions = getBackgroundActions(db);
            for (ChangeBackgroundAction bgAction : bgActions) {
                if (bgAction.getEncodedImage() != null) {
                    // A background action counts as having a background unless its color is -1.
                    boolean hasBackground = bgAction.getColor() != -1;

                    // The shift makes room at order 0 for the image and covers the drawing's
                    // actions on all pages. With a color, every action moves up; for example bg at
                    // 1 among 0,1,2 becomes 1,2,3. Without a color, only actions before the bg one
                    // move, since the bg row is deleted: with bg at 2, rows 0,1 become 1,2, and
                    // the image takes 0.
                    String query = "UPDATE action SET _order = _order + 1 WHERE _drawing_id = " + bgAction.getDrawingId();
                    if (!hasBackground) {
                        query += " AND  _order < " + bgAction.getOrder();
                    }

                    // The shift, insert and update or delete commit together, so a failure cannot
                    // leave orders shifted without the image row.
                    db.beginTransaction();
                    try {
                        db.execSQL(query);

                        DrawingActionImage image = (DrawingActionImage) ActionFactory.newAction(DrawingActionImage.class);
                        image.setId(UUID.randomUUID().toString());
                        image.setDrawingId(bgAction.getDrawingId());
                        image.setPageNumber(bgAction.getPageNumber());
                        image.setOrder(0);
                        image.setCreatedTime(bgAction.getCreatedTime());
                        image.setStartX(bgAction.getStartX());
                        image.setStartY(bgAction.getStartY());
                        image.setEncodedImage(bgAction.getEncodedImage());
                        // Inserted straight into the database being upgraded rather than through
                        // the content resolver.
                        db.insert(TABLE_NAME, null, makeContentValues(image));

                        String where = Columns.ACTION_ID + " = ?";
                        String[] whereValues = new String[] {bgAction.getId()};

                        if (hasBackground) {
                            bgAction.setEncodedImage(null);
                            // The in-memory copy was read before the shift query ran, so its order
                            // is bumped here to match the row it overwrites; the row keeps its
                            // color and drops the image.
                            bgAction.setOrder(bgAction.getOrder() + 1);
                            db.update(TABLE_NAME, makeContentValues(bgAction), where, whereValues);
                        } else {
                            // Without a color the row only carried the image, which now lives in
                            // the new row.
                            db.delete(TABLE_NAME, where, whereValues);
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }

        // The lower bound of 6 stops these columns from being added twice, since the <6 block
        // already adds them.
        if (oldVersion >= 6 && oldVersion < 10) {
            db.execSQL("ALTER TABLE action ADD COLUMN _creator_id TEXT DEFAULT NULL");
            db.execSQL("ALTER TABLE action ADD COLUMN _receiver_id TEXT DEFAULT NULL");
        }
    }

    /**
     * Goes through the provider, which also notifies observers of the actions URI.
     */
    public static void insert(Context context, Action action) {
        ContentValues values = makeContentValues(action);

        context.getContentResolver().insert(
                DatabaseContentProvider.CONTENT_URI_ACTIONS,
                values);
    }

    /**
     * Removes every action belonging to the drawing, across all pages.
     */
    public static void delete(Context context, int drawingId) {
        String where = Columns.DRAWING_ID + " = ?";
        String[] whereValues = new String[]{String.valueOf(drawingId)};
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_ACTIONS, where, whereValues);
    }

    public static void delete(Context context, String actionId) {
        String where = Columns.ACTION_ID + " = ?";
        String[] whereValues = new String[]{actionId};
        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_ACTIONS, where, whereValues);
    }

    /**
     * Removes all "bg" rows of one page, not only the latest.
     */
    public static void deleteBackgroundAction(Context context, int drawingId, int pageNumber) {
        String where = Columns.DRAWING_ID + " = ? "
                + " AND " + Columns.PAGE_NUMBER + " = ? "
                + " AND " + Columns.TYPE + " = ?";

        String[] whereValues = new String[]{
                String.valueOf(drawingId),
                String.valueOf(pageNumber),
                "bg"};

        context.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_ACTIONS, where, whereValues);
    }

    /**
     * The created time is nulled while serializing so it is stored only in its own column, then
     * put back so the caller's object ends up as it was; a null time is stored as 0.
     */
    private static ContentValues makeContentValues(Action action) {
        ContentValues values = new ContentValues();

        values.put(ActionTable.Columns.ACTION_ID, action.getId());
        values.put(ActionTable.Columns.CREATOR_ID, action.getCreatorId());
        values.put(ActionTable.Columns.RECEIVER_ID, action.getReceiverId());
        values.put(ActionTable.Columns.DRAWING_ID, action.getDrawingId());
        values.put(ActionTable.Columns.PAGE_NUMBER, action.getPageNumber());
        values.put(ActionTable.Columns.TYPE, action.getName());
        values.put(ActionTable.Columns.ORDER, action.getOrder());

        Date createdTime = action.getCreatedTime();
        values.put(ActionTable.Columns.CREATED_TIME,
                createdTime != null ? createdTime.getTime() : 0);
        action.setCreatedTime(null);
        String data = SerializationHelper.getInstance().convertActionToJson(action);
        values.put(ActionTable.Columns.DATA, data);
        action.setCreatedTime(createdTime);
        return values;
    }

    /**
     * JSON decides the action's class; the id, creator, receiver, drawing, created time, order and
     * page from the columns then overwrite whatever the JSON carried.
     */
    public static Action convertToAction(Cursor c) {
        String data = CursorUtils.getString(c, ActionTable.Columns.DATA);
        Action action = SerializationHelper.getInstance().convertJsonToAction(data);
        action.setId(CursorUtils.getString(c, ActionTable.Columns.ACTION_ID));
        action.setCreatorId(CursorUtils.getString(c, ActionTable.Columns.CREATOR_ID));
        action.setReceiverId(CursorUtils.getString(c, ActionTable.Columns.RECEIVER_ID));
        action.setDrawingId(CursorUtils.getInt(c, ActionTable.Columns.DRAWING_ID));
        action.setCreatedTime(CursorUtils.getDate(c, ActionTable.Columns.CREATED_TIME));
        action.setOrder(CursorUtils.getInt(c, ActionTable.Columns.ORDER));
        action.setPageNumber(CursorUtils.getInt(c, ActionTable.Columns.PAGE_NUMBER));

        return action;
    }

    /**
     * Returns an empty list rather than null when nothing matches; actions come back in ascending
     * _order.
     */
    public static List<Action> getActions(Context context, int drawingId) {

        Cursor c = null;

        try {
            String where = Columns.DRAWING_ID + " = ?";
            String[] whereValues = new String[]{String.valueOf(drawingId)};

            c = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ACTIONS,
                    null,
                    where,
                    whereValues, Columns.ORDER);

            if (CursorUtils.isEmpty(c)) {
                return new ArrayList<>();
            }

            c.moveToFirst();

            List<Action> actions = new ArrayList<>();
            while (!c.isAfterLast()) {
                actions.add(convertToAction(c));
                c.moveToNext();
            }

            return actions;
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Same as the drawing-wide lookup, restricted to one page.
     */
    public static List<Action> getActions(Context context, int drawingId, int pageNumber) {

        Cursor c = null;

        try {
            String where = Columns.DRAWING_ID + " = ? AND " + Columns.PAGE_NUMBER + " = ?";
            String[] whereValues = new String[]{
                    String.valueOf(drawingId),
                    String.valueOf(pageNumber)};

            c = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ACTIONS,
                    null,
                    where,
                    whereValues, Columns.ORDER);

            if (CursorUtils.isEmpty(c)) {
                return new ArrayList<>();
            }

            c.moveToFirst();

            List<Action> actions = new ArrayList<>();
            while (!c.isAfterLast()) {
                actions.add(convertToAction(c));
                c.moveToNext();
            }

            return actions;
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Returns 0 when the drawing has no actions, otherwise the number of matching rows.
     */
    public static int getActionsCount(Context context, int drawingId) {

        Cursor c = null;

        try {
            String where = Columns.DRAWING_ID + " = ?";
            String[] whereValues = new String[]{String.valueOf(drawingId)};

            c = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ACTIONS,
                    null,
                    where,
                    whereValues, Columns.ORDER);

            if (CursorUtils.isEmpty(c)) {
                return 0;
            }

            return c.getCount();
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Sorted ascending, so the last row holds the highest order: orders 0,3,5 give 5. Returns -1
     * when the drawing has no actions.
     */
    public static Integer getLatestOrder(Context context, int drawingId) {
        Cursor c = null;

        try {
            String where = Columns.DRAWING_ID + " = ?";
            String[] whereValues = new String[]{String.valueOf(drawingId)};

            c = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ACTIONS,
                    null,
                    where,
                    whereValues, Columns.ORDER);

            if (CursorUtils.isEmpty(c)) {
                return -1;
            }

            c.moveToLast();

            return CursorUtils.getInt(c, Columns.ORDER);
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Takes the created time of the highest-order row, not the largest created time: if order 5
     * was created before order 3, order 5's time is returned. Returns 0 for an empty drawing.
     */
    public static long getLatestCreatedTime(Context context, int drawingId) {
        Cursor c = null;

        try {
            String where = Columns.DRAWING_ID + " = ?";
            String[] whereValues = new String[]{String.valueOf(drawingId)};

            c = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ACTIONS,
                    null,
                    where,
                    whereValues, Columns.ORDER);

            if (CursorUtils.isEmpty(c)) {
                return 0;
            }

            c.moveToLast();

            return CursorUtils.getLong(c, Columns.CREATED_TIME);
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Returns the page's highest-order "bg" action, or null if it has none; the cast relies on
     * "bg" rows deserializing to ChangeBackgroundAction.
     */
    public static ChangeBackgroundAction getLastBackgroundAction(Context context, int drawingId, int pageNumber) {
        Cursor c = null;

        try {
            String where = Columns.DRAWING_ID + " = ? AND " + Columns.TYPE + " = ? AND " + Columns.PAGE_NUMBER + " = ?";
            String[] whereValues = new String[]{
                    String.valueOf(drawingId),
                    "bg",
                    String.valueOf(pageNumber)
            };

            c = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ACTIONS,
                    null,
                    where,
                    whereValues, Columns.ORDER);

            if (CursorUtils.isEmpty(c)) {
                return null;
            }

            c.moveToLast();

            return (ChangeBackgroundAction) convertToAction(c);
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Reads all "bg" rows across every drawing from the raw database, in _id order, for the
     * version 6 migration.
     */
    private static List<ChangeBackgroundAction> getBackgroundActions(SQLiteDatabase db) {
        Cursor c = null;

        try {
            String where = Columns.TYPE + " = ?";
            String[] whereValues = new String[]{"bg"};

            c = db.query(TABLE_NAME, null, where, whereValues, null, null, Columns._ID);

            if (CursorUtils.isEmpty(c)) {
                return new ArrayList<>();
            }

            List<ChangeBackgroundAction> actions = new ArrayList<>();
            while (c.moveToNext()) {
                actions.add((ChangeBackgroundAction) convertToAction(c));
            }

            return actions;
        } finally {
            IOUtils.close(c);
        }
    }

    /**
     * Rewrites every column, including the JSON, of the row whose ACTION_ID equals actionId, and
     * returns the provider's count of rows changed.
     */
    public static int update(Context context, String actionId, Action action) {
        ContentValues values = makeContentValues(action);
        String where = Columns.ACTION_ID + " = ?";
        String[] whereValues = new String[]{actionId};
        return context.getContentResolver().update(DatabaseContentProvider.CONTENT_URI_ACTIONS, values, where, whereValues);
    }
}
