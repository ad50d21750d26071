/*
 * Lifecycle states of a call: idle, connecting, connected and disconnecting.
 */
package com.zalrorex.liveboard.services.conference

enum class CallState {
    CONNECTING,
    DISCONNECTING,
    CONNECTED,
    IDLE
}
