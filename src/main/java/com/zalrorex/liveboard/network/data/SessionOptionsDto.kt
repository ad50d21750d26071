/*
 * Serializable session settings; each of its four Boolean options is mutable, nullable and
 * defaults to null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
class SessionOptionsDto(
    var chat: Boolean? = null,
    var drawingEnabledOnJoin: Boolean? = null,
    var allowParticipantsPageNavigation: Boolean? = null,
    var mutedOnJoin: Boolean? = null
)
