/*
 * Enumerates the three ways a call can be entered: create, join or rejoin.
 */
package com.zalrorex.liveboard.services.conference

enum class CallAction {
    ACTION_CREATE_CALL,
    ACTION_JOIN_CALL,
    ACTION_REJOIN_CALL

}
