/*
 * Recording kinds are persisted by ordinal, so only appending keeps existing rows readable.
 */
package com.zalrorex.liveboard.persistence.entity

enum class RecordingType {
    NOT_RECOGNIZED,
    SCREEN_RECORDING,
    CALL_RECORDING
}
