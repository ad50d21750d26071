/*
 * Converts RecordingType to its ordinal and back for Room, so 2 reads as CALL_RECORDING.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.TypeConverter

class RecordingTypeConverter {

    @TypeConverter
    fun fromRecordingType(value: RecordingType): Int {
        return value.ordinal
    }

    @TypeConverter
    fun toRecordingType(value: Int): RecordingType {
        RecordingType.values().forEach {
            if (it.ordinal == value)
                return it
        }
        // Out-of-range values such as -1 fall back here.
        return RecordingType.NOT_RECOGNIZED
    }
}
