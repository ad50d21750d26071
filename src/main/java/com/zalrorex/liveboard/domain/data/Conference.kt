/*
 * Call state and optional provider, defaulting to idle with no provider; isCallStarted is true
 * only for IN_PROGRESS.
 */
package com.zalrorex.liveboard.domain.data

data class Conference(
    val state: CallState = CallState.IDLE,
    val provider: CallProvider? = null
) {
    fun isCallStarted(): Boolean {
        return state == CallState.IN_PROGRESS
    }
}
