/*
 * Holds seven mutable color ints for one scheme, each defaulting to zero.
 */
package com.zalrorex.liveboard.util

data class ColorScheme (
    var colorPrimary: Int = 0,
    var color10: Int = 0,
    var color20: Int = 0,
    var color30: Int = 0,
    var color50: Int = 0,
    var colorDarken: Int = 0,
    var colorTpt: Int = 0
)
