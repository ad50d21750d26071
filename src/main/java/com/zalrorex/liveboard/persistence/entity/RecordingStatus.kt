/*
 * Recording lifecycle states are stored by ordinal, so their order must stay fixed.
 */
package com.zalrorex.liveboard.persistence.entity

enum class RecordingStatus {
    INITIALIZED,
    IN_PROGRESS,
    FINISHED,
    ERROR
}
