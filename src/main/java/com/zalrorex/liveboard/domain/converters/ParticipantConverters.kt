/*
 * Converts participants between the domain model, the Firebase-bound DTO and the database row.
 * Going out, a zero timestamp is sent as ServerValue.TIMESTAMP so that the server fills in its own
 * time. Coming in, any timestamp that is not a Long, such as that placeholder, reads back as 0.
 */
package com.zalrorex.liveboard.domain.converters

import com.google.firebase.database.ServerValue
import com.zalrorex.liveboard.domain.data.Participant
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity

fun Participant.toParticipantDto(): ParticipantDto {
    return ParticipantDto(
        id = this.id,
        deviceId = this.deviceId,
        drawingEnabled = this.isDrawingEnabled,
        name = this.name,
        online = this.isOnline,
        profileImageUrl = this.profileImageUrl,
        status = this.status.ordinal,
        statusChangeDate = if (this.statusChangeDate == 0L) {
            ServerValue.TIMESTAMP
        } else {
            this.statusChangeDate
        },
        joinedTime = if (this.joinedTime == 0L) {
            ServerValue.TIMESTAMP
        } else {
            this.joinedTime
        },
        lastJoinedTime = if (this.lastJoinedTime == 0L) {
            ServerValue.TIMESTAMP
        } else {
            this.lastJoinedTime
        },
        leftTime = when (val leftTime = this.leftTime) {
            null -> null
            0L -> ServerValue.TIMESTAMP
            else -> leftTime
        },
    )
}

fun ParticipantDto.toParticipantEntity(drawingId: Long): ParticipantEntity {
    return ParticipantEntity(
        id = this.id!!,
        drawingId = drawingId,
        name = this.name,
        isDrawingEnabled = this.drawingEnabled,
        online = this.online,
        status = this.status ?: ParticipantStatus.ONLINE.ordinal,
        statusChangeDate = this.statusChangeDate as? Long ?: 0,
        profileImageURL = this.profileImageUrl,
        deviceId = this.deviceId
    )
}


fun ParticipantDto.toParticipant(): Participant {
    // Status codes 0, 1 and 2 are read as fixed values. Any other code, null included, falls back
    // to the online flag, so status 7 with online true gives ONLINE.
    val status = when (this.status) {
        0 -> {
            ParticipantStatus.OFFLINE
        }

        1 -> {
            ParticipantStatus.ONLINE
        }

        2 -> {
            ParticipantStatus.AWAY
        }

        else -> {
            if (this.online) {
                ParticipantStatus.ONLINE
            } else {
                ParticipantStatus.OFFLINE
            }
        }
    }
    // joinedTime and lastJoinedTime default to 0, while leftTime stays null when it is absent or
    // not a Long.
    return Participant(
        id = this.id!!,
        deviceId = this.deviceId,
        isDrawingEnabled = this.drawingEnabled,
        name = this.name,
        isOnline = this.online,
        profileImageUrl = this.profileImageUrl,
        status = status,
        statusChangeDate = this.statusChangeDate as? Long ?: 0,
        joinedTime = this.joinedTime as? Long ?: 0,
        lastJoinedTime = this.lastJoinedTime as? Long ?: 0,
        leftTime = this.leftTime as? Long
    )
}
