/*
 * Selects whether ColorAdapter draws palette swatches as filled circles or as outlines.
 */
package com.zalrorex.liveboard.colors

enum class Type {
    STROKE,
    FILL,
}
