/*
 * Two call states: a call is either in progress or idle.
 */
package com.zalrorex.liveboard.domain.data

enum class CallState {
    IN_PROGRESS,
    IDLE
}
