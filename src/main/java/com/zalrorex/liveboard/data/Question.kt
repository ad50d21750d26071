/*
 * A timed question built from its start time, duration and options, and Serializable together with
 * its options.
 */
package com.zalrorex.liveboard.data

import java.io.Serializable

class Question(
        val id: String,
        val duration: Long,
        val startDate: Long,
        val question: String,
        val options: List<Option>
): Serializable {
    /**
     * Returns the milliseconds left until startDate + duration, after subtracting the given clock
     * difference. For example, start 1000, duration 30000, device time 20000 and difference 500
     * give 31000 - 20000 - 500 = 10500. The result goes negative once the time has passed.
     */
    fun getRemindTime(difference: Long): Long {
        val finalSincronizedDate = startDate + duration
        return finalSincronizedDate - System.currentTimeMillis() - difference
    }

}
