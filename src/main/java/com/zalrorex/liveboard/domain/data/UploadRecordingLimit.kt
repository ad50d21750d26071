/*
 * Holds mutable flags and counts for whether a recording may be created, with current and maximum
 * totals.
 */
package com.zalrorex.liveboard.domain.data

class UploadRecordingLimit(

    // Recordings
    var canCreateRecording: Boolean,
    var currentRecordingsCount: Int,
    var maxRecordingsCount: Int,
)
