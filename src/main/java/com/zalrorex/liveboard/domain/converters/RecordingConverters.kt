/*
 * Maps a server recording DTO to a Room entity, turning its status and type strings into enums.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.RecordingDto
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.room.entity.RecordingType
import com.zalrorex.liveboard.persistence.room.entity.UploadState

/**
 * Any status other than the three known strings becomes ERROR, and any unknown type becomes
 * NOT_RECOGNIZED, so unexpected values never throw. uploadState is always UPLOADED, since the
 * entity is built from a record the server returned.
 */
fun RecordingDto.toRecordingEntity(): RecordingEntity {
    return RecordingEntity(
        serverId = id,
        groupId = groupId,
        sessionId = sessionId,
        ownerId = userId,
        name = name,
        thumbnailUrl = thumbnailUrl,
        fileSize = fileSize,
        fileExtension = fileExtension,
        mimeType = mimeType,
        createdDate = createdAt,
        updatedDate = updatedAt,
        status = when(status){
            "initialized" -> RecordingStatus.INITIALIZED
            "in_progress" -> RecordingStatus.IN_PROGRESS
            "finished" -> RecordingStatus.FINISHED
            else -> RecordingStatus.ERROR
        },
        type = when(type){
            "generated" -> RecordingType.CALL_RECORDING
            "screen_recorded" -> RecordingType.SCREEN_RECORDING
            else -> RecordingType.NOT_RECOGNIZED
        },
        shared = shared,
        uploadState = UploadState.UPLOADED,
    )
}
