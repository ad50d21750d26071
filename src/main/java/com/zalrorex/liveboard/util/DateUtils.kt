/*
 * Turns millisecond timestamps and durations into display text. It produces a localized,
 * pluralized "time ago" label from resources, a short date-and-time string, a compact duration
 * string, and the platform's relative span. The unit constants are fixed approximations (30-day
 * month, 365-day year) that the "ago" thresholds and quotients share.
 */
package com.zalrorex.liveboard.util

import android.content.res.Resources
import com.zalrorex.liveboard.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val ONE_MINUTE = 60000L
const val ONE_HOUR = 3600000L
const val ONE_DAY_IN_MILLS = 86400000L
const val ONE_WEEK_IN_MILLS = ONE_DAY_IN_MILLS * 7
const val ONE_MONTH_IN_MILLS = ONE_DAY_IN_MILLS * 30
const val ONE_YEAR_IN_MILLS = ONE_DAY_IN_MILLS * 365

fun Resources.getEditedTimeAgo(time: Long): String {
        val diff: Long = System.currentTimeMillis() - time
        val year = (diff / ONE_YEAR_IN_MILLS).toInt()
        val month = (diff / ONE_MONTH_IN_MILLS).toInt()
        val week = (diff / ONE_WEEK_IN_MILLS).toInt()
        val day = (diff / ONE_DAY_IN_MILLS).toInt()
        val hour = (diff / ONE_HOUR).toInt()
        val minute = (diff / ONE_MINUTE).toInt()

        // Branches run from the largest unit down, so the first threshold the difference reaches
        // picks the unit. For example, 90 days is below a year but at least 30 days, giving month
        // = 3. A future time makes the difference negative, and it falls through to the
        // less-than-a-minute text.
        return when {
            diff >= ONE_YEAR_IN_MILLS -> {
                val yearLabel = this.getQuantityString(R.plurals.year, year, year)

                yearLabel
            }
            diff >= ONE_MONTH_IN_MILLS -> {
                val monthLabel = this.getQuantityString(R.plurals.month, month, month)

                monthLabel
            }
            diff >= ONE_WEEK_IN_MILLS -> {
                val weekLabel = this.getQuantityString(R.plurals.week, week, week)

                weekLabel
            }
            diff >= ONE_DAY_IN_MILLS -> {
                val dayLabel = this.getQuantityString(R.plurals.day, day, day)

                dayLabel
            }
            diff >= ONE_HOUR -> {
                val hourLabel = this.getQuantityString(R.plurals.hour, hour, hour)

                hourLabel
            }
            diff >= ONE_MINUTE -> {
                val minuteLabel = this.getQuantityString(R.plurals.minute, minute, minute)

                minuteLabel
            }
            else -> this.getString(R.string.less_than_a_minute)
        }
    }

fun Long.toDateFormat(): String {
    // A new formatter is built on each call with an unpadded day, abbreviated month and 24-hour
    // time in the default locale, e.g. "5 Mar 14:07" in an English locale.
    val format = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
    val date = Date(this)
    return format.format(date)
}

fun Long.toFormattedTimeString(): String {
    // Extract seconds, minutes, and hours
    val totalSeconds = (this / 1000).toInt()
    // These labels are fixed strings, not resources, unlike the "ago" labels above.
    val secondsLabel = "sec"
    val minutesLabel = "min"

    if (totalSeconds < 60) {
        return "$totalSeconds $secondsLabel"
    }

    val minutes = totalSeconds / 60
    if (minutes < 60) {
        return "$minutes $minutesLabel"
    }

    // Example: 5,430,000 ms is 5430 s and 90 min, giving "1 h 30 min". 7,200,000 ms gives "2 h"
    // because the remainder is zero.
    val hours = (totalSeconds / 60) / 60
    val remainingMinutes = minutes % 60
    return if (remainingMinutes == 0)
        "$hours h"
    else
        "$hours h $remainingMinutes $minutesLabel"
}

/**
 * "5 minutes ago" and the like, relative to now.
 */
fun getTimeAgo(time: Long): String =
    android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), ONE_MINUTE).toString()
