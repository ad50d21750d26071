package com.zalrorex.liveboard.compose.theme.attributes

/**
 * Component size, from the smallest to the largest.
 */
enum class Size {
    XXS, XS, S, M, L
}
