package com.zalrorex.liveboard.actions

/**
 * SVG path data as a string (the type of the tool icon paths in ToolKt.kt).
 */
typealias PathStr = String
