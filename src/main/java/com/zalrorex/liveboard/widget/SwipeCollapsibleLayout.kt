package com.zalrorex.liveboard.widget

/**
 * Negative sentinel meaning no velocity has been recorded.
 */
private const val NO_VELOCITY = -1f
private const val MIN_DRAG_TOLERANCE = 4f
private const val MIN_VELOCITY = 300f
