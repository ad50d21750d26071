/*
 * Mutable board settings whose defaults turn chat and drawing on and turn participant page
 * navigation and muting on join off.
 */
package com.zalrorex.liveboard.domain.data

data class BoardOptions(
    var chatEnabled: Boolean = true,
    var drawingEnabledOnJoin: Boolean = true,
    var allowParticipantsPageNavigation: Boolean = false,
    var mutedOnJoin: Boolean = false
)
