/*
 * Immutable serializable share settings; all three Boolean flags are required and non-null, with
 * no defaults.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareBoardOptionsDto(
    val chat: Boolean,
    val drawingEnabledOnJoin: Boolean,
    val allowParticipantsPageNavigation: Boolean
)
