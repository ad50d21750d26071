/*
 * Stores UploadState as its ordinal in upload_state and restores it by finding the constant with a
 * matching ordinal.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.TypeConverter

class RecordingUploadStateConverter {

    @TypeConverter
    fun fromUploadState(value: UploadState): Int {
        return value.ordinal
    }

    @TypeConverter
    fun toUploadState(ordinal: Int): UploadState {
        UploadState.values().forEach { state ->
            if (state.ordinal == ordinal){
                return state
            }
        }
        // With three constants, a stored 3 or higher reads back as NOT_UPLOADED.
        return UploadState.NOT_UPLOADED
    }

}
