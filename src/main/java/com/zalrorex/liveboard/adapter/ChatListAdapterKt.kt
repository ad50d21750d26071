@file:JvmName("ChatListAdapterKt")

package com.zalrorex.liveboard.adapter

import java.text.DateFormat
import java.util.TimeZone

/**
 * These DateFormat instances are shared and not thread-safe, so format only from the binding
 * thread.
 */
internal val TIME_FORMATTER = DateFormat.getTimeInstance(DateFormat.SHORT)
// Date rows hold the UTC midnight of their day bucket, so they are formatted in UTC; in local time
// a zone west of UTC would show the previous day.
internal val DATE_FORMATTER = DateFormat.getDateInstance(DateFormat.FULL).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

internal const val VIEW_TYPE_RECEIVED_MESSAGE = 1
internal const val VIEW_TYPE_SENT_MESSAGE = 2
internal const val VIEW_TYPE_DATE_ITEM = 3
internal const val VIEW_TYPE_SENDER_ITEM = 4
internal const val VIEW_TYPE_PADDING_ITEM = 5

/**
 * Fits in Int and divides evenly by TIME_INTERVAL, so day and time buckets line up.
 */
internal const val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000 // 24 hours
internal const val TIME_INTERVAL = 10 * 60 * 1000 // 10 minutes
