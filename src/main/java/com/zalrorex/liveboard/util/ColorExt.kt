/*
 * Formats a color int as "#RRGGBB", dropping the alpha byte.
 */
package com.zalrorex.liveboard.util

fun Int.toHex(): String = String.format("#%06X", 0xFFFFFF and this)
