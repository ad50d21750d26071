package com.zalrorex.liveboard.compose.theme.attributes

/**
 * The palette a component takes its colors from (see paletteColors()).
 */
enum class KeyColor {
    PRIMARY, SECONDARY, TERTIARY, SUCCESS, ERROR, WARNING, INFO, PREMIUM, COLOR_NEW
}
