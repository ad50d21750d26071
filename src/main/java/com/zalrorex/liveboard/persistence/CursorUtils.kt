/*
 * Extension helpers that read a column of the cursor's current row by column name rather than by
 * index.
 */
package com.zalrorex.liveboard.persistence

import android.database.Cursor

fun Cursor.getString(columnName: String?): String {
    return getString(getColumnIndex(columnName))
}

fun Cursor.getInt(columnName: String?): Int {
    return getInt(getColumnIndex(columnName))
}
