/*
 * Maps RecordingStatus to its ordinal and back for Room, so reordering the constants changes what
 * stored rows mean.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.TypeConverter

class RecordingStatusConverter {

    @TypeConverter
    fun fromRecordingStatus(value: RecordingStatus): Int {
        return value.ordinal
    }

    @TypeConverter
    fun toRecordingStatus(value: Int): RecordingStatus {
        RecordingStatus.values().forEach {
            if (it.ordinal == value)
                return it
        }
        // An unmatched number, such as 7, reads as ERROR.
        return RecordingStatus.ERROR
    }
}
