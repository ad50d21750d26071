/*
 * Formats a byte count as a readable size, using units that step by 1024, with more decimals for
 * larger units.
 */
package com.zalrorex.liveboard.util

import kotlin.math.log2
import kotlin.math.pow

val Long.formatAsFileSize: String get() {
    val bytes = if (this != 0L) this else 1
    // Each unit spans ten powers of two: 1536 gives log2 ≈ 10.58, index 1, and prints "1.5 KB".
    val suffixIndex = (kotlin.math.log2(bytes.toDouble()).toInt()) / 10
    val precision = when (suffixIndex) {
        0 -> 0 // 0 B - 1023 B
        1 -> 1 // 1.0 KB - 1023.9 KB
        else -> 2 // 1.00 MB - ...
    }
    val pattern = "%." + precision + "f " + arrayOf("", "K", "M", "G", "T", "P", "E", "Z", "Y")[suffixIndex] + "B"
    return pattern.format(this / 2.0.pow(10.0 * suffixIndex))
}
