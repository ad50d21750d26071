/*
 * Kind of recording, stored by ordinal; NOT_RECOGNIZED is the default and fallback.
 */
package com.zalrorex.liveboard.persistence.room.entity

enum class RecordingType {
    NOT_RECOGNIZED,
    SCREEN_RECORDING,
    CALL_RECORDING
}
