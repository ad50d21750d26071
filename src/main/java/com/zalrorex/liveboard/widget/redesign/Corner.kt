package com.zalrorex.liveboard.widget.redesign

/**
 * The corner a badge or button marks; type is the value the layouts' corner attributes hold.
 */
enum class Corner(val type: Int) {
    TOP_LEFT(0),
    TOP_RIGHT(1),
    BOTTOM_LEFT(2),
    BOTTOM_RIGHT(3)
}
