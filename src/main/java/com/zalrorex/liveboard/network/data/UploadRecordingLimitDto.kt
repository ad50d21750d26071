/*
 * Reports recording upload limits; every field is nullable and mutable.
 */
package com.zalrorex.liveboard.network.data

class UploadRecordingLimitDto(
    var canCreateRecording: Boolean?, var currentRecordingsCount: Int?, var maxRecordingsCount: Int?
)
