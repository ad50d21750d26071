/*
 * Three board sharing states, each paired with a display string in value.
 */
package com.zalrorex.liveboard.domain.data

enum class BoardSharedStates(val value: String) {
    SHARED("Shared"),
    CLOSED("Closed"),
    NOT_SHARED("Not shared")
}
