/*
 * Converts UploadState to its ordinal and back for Room, so 1 reads as UPLOADING.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.TypeConverter

class RecordingUploadStateConverter {

    @TypeConverter
    fun fromUploadState(value: UploadState): Int {
        return value.ordinal
    }

    @TypeConverter
    fun toUploadState(value: Int): UploadState {
        UploadState.values().forEach {
            if (it.ordinal == value)
                return it
        }
        // Unknown numbers read as NOT_UPLOADED, so such a row looks never uploaded.
        return UploadState.NOT_UPLOADED
    }
}
