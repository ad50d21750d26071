/*
 * File-private minimum drag tolerance for text dragging.
 */
@file:JvmName("DraggableTextViewKt")

package com.zalrorex.liveboard.widget

private const val TEXT_MIN_DRAG_TOLERANCE = 4f
