/*
 * Lists the two input form variants, filled and outline.
 */
package com.zalrorex.liveboard.compose.components.input

enum class InputFormType {
    FILLED, OUTLINE
}
