/*
 * Holds a session record that kotlinx.serialization encodes and decodes, with nested display,
 * invitation, Firebase and configuration objects.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode as null, or as 0 for the
 * two non-null timestamps; the vars can be reassigned after decoding, the vals cannot.
 */
@Serializable
data class SessionDto(
    var id: String? = null,
    var name: String? = null,
    var ownerId: String? = null,
    var code: String? = null,
    var thumbnailUrl: String? = null,
    var updatedAt: Long = 0L,
    var createdAt: Long = 0L,
    var startDate: Long? = null,
    var endTime: Long? = null,
    var groupId: String? = null,
    var shared: Boolean? = null,
    var finished: Boolean? = null,
    var displayMetrics: DisplayMetricsDto? = null,

    val chat: Boolean? = null,
    val drawingEnabledOnJoin: Boolean? = null,
    val mutedOnJoin: Boolean? = null,
    val trackPresence: Boolean? = null,

    var invites: InvitationsDto? = null,
    var firebaseConfig: FirebaseInfoDto? = null,
    val configuration: SessionConfigurationDto? = null
)
