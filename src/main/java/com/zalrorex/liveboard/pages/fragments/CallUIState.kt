/*
 * Declares four fixed states, HIDDEN through IN_LIVEKIT_CALL, for a call interface.
 */
package com.zalrorex.liveboard.pages.fragments

enum class CallUIState {
    HIDDEN, IDLE, LIVEKIT_CALL_STARTED, IN_LIVEKIT_CALL
}
