/*
 * File-private scale limits, from 0.05 to 3, for this widget.
 */
@file:JvmName("DraggableImageViewKt")

package com.zalrorex.liveboard.widget

private const val MIN_SCALE_COEFFICIENT = 0.05f
private const val MAX_SCALE_COEFFICIENT = 3f
