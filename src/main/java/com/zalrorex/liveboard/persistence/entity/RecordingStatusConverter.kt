/*
 * Converts RecordingStatus to and from the integer held in the status column, using the constant's
 * ordinal.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.TypeConverter

class RecordingStatusConverter {

    @TypeConverter
    fun fromRecordingStatus(value: RecordingStatus): Int {
        return value.ordinal
    }

    @TypeConverter
    fun toRecordingStatus(ordinal: Int): RecordingStatus {
        RecordingStatus.values().forEach { status ->
            if (status.ordinal == ordinal){
                return status
            }
        }
        // Any integer that matches no ordinal, such as 7, reads back as ERROR.
        return RecordingStatus.ERROR
    }

}
