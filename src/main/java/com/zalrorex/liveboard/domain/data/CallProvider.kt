/*
 * Call provider choices; LIVEKIT is the only constant.
 */
package com.zalrorex.liveboard.domain.data

enum class CallProvider {
    LIVEKIT
}
