/*
 * Mutable record of one participant's identity, drawing permission, presence and join/leave times;
 * only id lacks a default, so construction needs just that.
 */
package com.zalrorex.liveboard.domain.data

data class Participant(
    var id: String,
    var deviceId: String? = null,
    var isDrawingEnabled: Boolean = true,
    var name: String? = null,
    var isOnline: Boolean = false,
    var profileImageUrl: String? = null,
    var status: ParticipantStatus = ParticipantStatus.ONLINE,
    var statusChangeDate: Long = 0,
    var joinedTime: Long = 0,
    var lastJoinedTime: Long = 0,
    var leftTime: Long? = null
)
