/*
 * Holds a recording as received with string-typed status and type fields and converts it into the
 * persistence entity. During conversion the status and type strings become enum values.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.persistence.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.entity.RecordingType
import com.zalrorex.liveboard.persistence.entity.UploadState

/**
 * File size and both timestamps default to 0 when absent, and shared defaults to false; shared is
 * stored as the entity's isShared.
 */
class RecordingDto(
    val id: String,
    val name: String?,
    val groupId: String?,
    val sessionId: String?,
    val userId: String?,
    val fileSize: Long = 0L,
    val fileExtension: String?,
    val mimeType: String?,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val status: String?,
    val type: String?,
    val thumbnailUrl: String?,
    val uploadUrl: String?,
    val shared : Boolean = false
) {
    /**
     * Copies each field across and always sets uploadState to UPLOADED. Matching is exact and
     * case-sensitive: any status other than initialized, in_progress or finished becomes ERROR,
     * including null, so "paused" gives ERROR. The type "generated" maps to CALL_RECORDING,
     * "screen_recorded" maps to SCREEN_RECORDING, and anything else maps to NOT_RECOGNIZED.
     */
    fun toEntity(): RecordingEntity {
        return RecordingEntity(
            id = this.id,
            groupId = this.groupId,
            sessionId = this.sessionId,
            userId = this.userId,
            name = this.name,
            fileSize = this.fileSize,
            fileExtension = this.fileExtension,
            mimeType = this.mimeType,
            createdAt = this.createdAt,
            updatedAt = this.updatedAt,
            uploadState = UploadState.UPLOADED,
            status = when (status) {
                "initialized" -> RecordingStatus.INITIALIZED
                "in_progress" -> RecordingStatus.IN_PROGRESS
                "finished" -> RecordingStatus.FINISHED
                else -> RecordingStatus.ERROR  },
            type = when (type) {
                "screen_recorded" -> RecordingType.SCREEN_RECORDING
                "generated" -> RecordingType.CALL_RECORDING
                else -> RecordingType.NOT_RECOGNIZED },
            thumbnailUrl = this.thumbnailUrl,
            isShared = this.shared
        )
    }
}
