/*
 * File-private drag tolerance, outline margin and scale-corner size and padding values.
 */
@file:JvmName("DraggableShapeViewKt")

package com.zalrorex.liveboard.widget

private const val SHAPE_MIN_DRAG_TOLERANCE = 4f
private const val OUTLINE_MARGIN = 4f
private const val SCALE_CORNER_VIEW_SIZE = 30f
private const val SCALE_CORNER_PADDING = 4f
