/*
 * Bundles one session's settings: a replaceable board entity, a database URL, an optional code and
 * four boolean switches.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity

data class SessionData(
    var board: DrawingEntity,
    val firebaseDbUrl: String,
    val code: String? = null,
    val chatEnabled: Boolean,
    val drawingEnabledOnJoin: Boolean,
    val mutedOnJoin: Boolean,
    val trackPresence: Boolean,
)
