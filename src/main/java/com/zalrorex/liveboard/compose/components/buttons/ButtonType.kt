/*
 * Lists the four button styles a caller can choose from.
 */
package com.zalrorex.liveboard.compose.components.buttons

enum class ButtonType {
    PRIMARY,
    SECONDARY,
    TEXT,
    OUTLINE
}
