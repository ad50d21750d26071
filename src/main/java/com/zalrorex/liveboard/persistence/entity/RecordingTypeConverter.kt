/*
 * Maps RecordingType to its ordinal for the type column, and maps that integer back to a type.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.TypeConverter

class RecordingTypeConverter {

    @TypeConverter
    fun fromRecordingType(value: RecordingType): Int {
        return value.ordinal
    }

    @TypeConverter
    fun toRecordingType(ordinal: Int): RecordingType {
        RecordingType.values().forEach { type ->
            if (type.ordinal == ordinal){
                return type
            }
        }
        // An out-of-range value such as 3 or -1 reads back as NOT_RECOGNIZED.
        return RecordingType.NOT_RECOGNIZED
    }

}
