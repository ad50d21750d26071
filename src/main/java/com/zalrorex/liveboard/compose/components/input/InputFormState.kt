/*
 * Lists six input form states, matching by name the six InputFormColorState fields.
 */
package com.zalrorex.liveboard.compose.components.input

enum class InputFormState {
    DISABLED, EMPTY, FOCUSED, ACTIVE, SUCCESS, ERROR
}
