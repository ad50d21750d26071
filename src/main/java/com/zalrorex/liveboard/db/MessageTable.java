/*
 * Stores messages in a SQLite table named message, one row per message with id, code, sender,
 * text, x and y position, order, creation time and sender id. Inserts and queries go through the
 * content resolver at DatabaseContentProvider.CONTENT_URI_MESSAGES, while onCreate and onUpgrade
 * act on the SQLiteDatabase they are given. makeContentValues and convert are the two halves of
 * the mapping between MessageData and a row, and both must stay in step with Columns and
 * CREATE_TABLE. Every query filters on the code column and sorts ascending on the order column, so
 * the last row of a result is the one with the highest order.
 */
package com.zalrorex.liveboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalrorex.liveboard.network.data.MessageData;
import com.zalrorex.liveboard.util.IOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageTable {

    protected static String TABLE_NAME = "message";

    /**
     * Column types follow the argument order: _id, code, sender and text are TEXT, then x, y,
     * order and created date are INTEGER, and sender id is TEXT. The text _id is the primary key,
     * so two rows cannot share a message id.
     */
    private static final String CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT );", TABLE_NAME, Columns._ID, Columns.CODE, Columns.SENDER, Columns.TEXT, Columns.X, Columns.Y, Columns.ORDER, Columns.CREATED_DATE, Columns.SENDER_ID);

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Leaves the table unchanged for every version step, so a new column would have to be added
     * both here and in CREATE_TABLE.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //no upgrade yet
    }

    public static void insertAllMessages(Context context, List<MessageData> messageList) {
        // An empty list makes no provider call at all.
        if (!messageList.isEmpty()) {
            ContentValues[] values = new ContentValues[messageList.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = makeContentValues(messageList.get(i));
            }
            context.getContentResolver().bulkInsert(DatabaseContentProvider.CONTENT_URI_MESSAGES, values);
        }
    }

    public static void insertMessage(Context context, MessageData message) {
        ContentValues value = makeContentValues(message);
        context.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_MESSAGES, value);
    }

    /**
     * Uses the same mapping as insertAllMessages but has no empty check, so an empty list reaches
     * bulkInsert as a zero-length array.
     */
    public static void insertMessages(Context context, List<MessageData> messageDataList) {
        ContentValues[] values = new ContentValues[messageDataList.size()];
        for (int i = 0; i < messageDataList.size(); i++) {
            values[i] = makeContentValues(messageDataList.get(i));
        }
        context.getContentResolver().bulkInsert(DatabaseContentProvider.CONTENT_URI_MESSAGES, values);
    }

    /**
     * Reads from the cursor's current position through the last row, so the caller must already
     * have moved the cursor onto the first row. The cursor is left open and positioned after the
     * last row. With no rows the result is the immutable Collections.emptyList(), so callers must
     * not add to it.
     */
    public static List<MessageData> getMessages(Cursor cursor) {
        List<MessageData> messageList;
        if (cursor.getCount() == 0) {
            messageList = Collections.emptyList();
        } else {
            messageList = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                MessageData message = new MessageData();
                // The object is added to the list first and then filled in place by convert, so
                // the list holds the same reference.
                messageList.add(message);
                convert(cursor, message);
                cursor.moveToNext();
            }
        }
        return messageList;
    }

    /**
     * Returns the message with the highest order for the given code, or null when that code has no
     * rows.
     */
    public static MessageData queryLastMessage(Context context, String code) {
        MessageData message = null;
        Cursor cursor = null;
        try {
            String selection = Columns.CODE + " = ?";
            String[] selectionArgs = {code};
            // The ascending sort on order puts the highest-ordered row last, which is why
            // moveToLast follows. For example, orders 3, 7 and 5 come back as 3, 5, 7, and the row
            // with 7 is returned.
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_MESSAGES, null, selection, selectionArgs, Columns.ORDER);
            if (!CursorUtils.isEmpty(cursor)) {
                cursor.moveToLast();
                message = new MessageData();
                convert(cursor, message);
            }
        } finally {
            // The cursor is closed whether or not the query or the conversion throws.
            IOUtils.close(cursor);
        }
        return message;
    }

    /**
     * Counts by fetching every matching row with all columns and taking the cursor's row count.
     * Returns 0 when nothing matches.
     */
    public static int getMessagesCount(Context context, String code) {
        Cursor cursor = null;
        int count = 0;
        try {
            String selection = Columns.CODE + " = ?";
            String[] selectionArgs = {code};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_MESSAGES, null, selection, selectionArgs, Columns.ORDER);
            if (!CursorUtils.isEmpty(cursor)) {
                count = cursor.getCount();
            }
        } finally {
            IOUtils.close(cursor);
        }
        return count;
    }

    /**
     * Returns the largest order stored for the code, or -1 when it has no messages. That way a
     * caller that adds 1 gets 0 for the first message.
     */
    public static int getLatestOrder(Context context, String code) {
        Cursor cursor = null;
        int order = -1;
        try {
            String selection = Columns.CODE + " = ?";
            String[] selectionArgs = {code};
            cursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_MESSAGES, null, selection, selectionArgs, Columns.ORDER);
            if(!CursorUtils.isEmpty(cursor)) {
                cursor.moveToLast();
                order = CursorUtils.getInt(cursor, Columns.ORDER);
            }
        } finally {
            IOUtils.close(cursor);
        }
        return order;
    }

    /**
     * Copies the cursor's current row into the given object without moving the cursor, reading
     * each field by column name through CursorUtils.
     */
    private static void convert(Cursor cursor, MessageData message) {
        message.setId(CursorUtils.getString(cursor, Columns._ID));
        message.setCode(CursorUtils.getString(cursor, Columns.CODE));
        message.setSender(CursorUtils.getString(cursor, Columns.SENDER));
        message.setText(CursorUtils.getString(cursor, Columns.TEXT));
        message.setX(CursorUtils.getInt(cursor, Columns.X));
        message.setY(CursorUtils.getInt(cursor, Columns.Y));
        message.setOrder(CursorUtils.getInt(cursor, Columns.ORDER));
        message.setCreatedDate(CursorUtils.getDate(cursor, Columns.CREATED_DATE));
        message.setSenderId(CursorUtils.getString(cursor, Columns.SENDER_ID));
    }

    public static ContentValues makeContentValues(MessageData message) {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, message.getId());
        values.put(Columns.CODE, message.getCode());
        values.put(Columns.SENDER, message.getSender());
        values.put(Columns.TEXT, message.getText());
        values.put(Columns.X, message.getX());
        values.put(Columns.Y, message.getY());
        values.put(Columns.ORDER, message.getOrder());
        values.put(Columns.SENDER_ID, message.getSenderId());
        // The creation time is stored as its getTime() value in the INTEGER column, and a null
        // date is written as 0 rather than NULL.
        values.put(Columns.CREATED_DATE, (message.getCreatedDate() != null) ? message.getCreatedDate().getTime() : 0);
        return values;
    }

    /**
     * Column names shared by CREATE_TABLE, the selections and both mappers. _ID is inherited from
     * BaseColumns as "_id".
     */
    public static class Columns implements BaseColumns {
        public static final String CODE = "_code";
        public static final String SENDER = "_sender";
        public static final String SENDER_ID = "_sender_id";
        public static final String TEXT = "_text";
        public static final String X = "_x";
        public static final String Y = "_y";
        public static final String ORDER = "_order";
        public static final String CREATED_DATE = "_created_date";
    }

}
