/*
 * Holds one participant of a shared drawing as read from Firebase and maps it to either a
 * ParticipantEntity for storage or a Participant for the domain. The id is excluded from Firebase
 * serialization, so it must be set separately before either conversion, or the !! throws. The
 * timestamp fields are typed Any and read through as? Long, so any non-Long value becomes 0L.
 */
package com.zalrorex.liveboard.domain.data

import com.google.firebase.database.Exclude
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity

class ParticipantDto(
    @get:Exclude
    var id: String? = null,
    val deviceId: String? = null,
    val drawingEnabled: Boolean = false,
    val name: String? = null,
    val online: Boolean = false,
    val profileImageUrl: String? = null,
    val status: Int? = null,
    var statusChangeDate: Any? = null,
    var joinedTime: Any? = null,
    var lastJoinedTime: Any? = null,
    var leftTime: Any? = null
) {

    fun toParticipantEntity(drawingId: Long): ParticipantEntity {
        return ParticipantEntity(
            id = id!!,
            drawingId = drawingId,
            name = name,
            drawingEnabled = drawingEnabled,
            online = online,
            status = status ?: ParticipantStatus.ONLINE.ordinal,
            statusChangeDate = statusChangeDate as? Long ?: 0L,
            profileImageUrl = profileImageUrl,
            deviceId = deviceId
        )
    }

    /**
     * An explicit status outside the ParticipantStatus range throws
     * ArrayIndexOutOfBoundsException. The leftTime field, unlike the other times, stays null when
     * it is not a Long.
     */
    fun toParticipant(): Participant {
        return Participant(
            id!!,
            deviceId,
            drawingEnabled,
            name,
            online,
            profileImageUrl,
            ParticipantStatus.values()[status ?: if (online) ParticipantStatus.ONLINE.ordinal else ParticipantStatus.OFFLINE.ordinal],
            statusChangeDate as? Long ?: 0L,
            joinedTime as? Long ?: 0L,
            lastJoinedTime as? Long ?: 0L,
            leftTime as? Long
        )
    }
}
