package com.zalrorex.liveboard.compose.theme.attributes

/**
 * ROUNDED keeps the size's corner radius, CIRCULAR rounds the whole side.
 */
enum class CornerType {
    ROUNDED, CIRCULAR
}
