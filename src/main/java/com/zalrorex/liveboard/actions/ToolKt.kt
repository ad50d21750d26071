/*
 * SVG path-data strings for each shape outline, all drawn on one small shared coordinate grid.
 */
package com.zalrorex.liveboard.actions

const val LINE_PATH: PathStr = "M2,22L22,2"
const val ARROW_PATH: PathStr =
    "M20,3h-3.6v-1.4h6v6h-1.4v-3.6l-18,18l-1,-1z"
const val RECT_PATH: PathStr = "M1,5h22v16h-22z"
/**
 * Arcs with radii 11 and 8 go from (1,12) to (23,12) and back, which closes an ellipse centred on
 * (12,12).
 */
const val OVAL_PATH: PathStr = "M1,12a11,8 0,1 0,22 0a11,8 0,1 0,-22 0z"
const val CIRCLE_PATH: PathStr = "M12,12m-11,0a11,11 0,1 1,22 0a11,11 0,1 1,-22 0"
const val TRIANGLE_PATH: PathStr = "M1,20L12,1L23,20z"
const val SHAPES_PATH: PathStr =
    "M11,13.5V21.5H3V13.5H11ZM12,2L17.5,11H6.5L12,2ZM17.5,13C20,13 22,15 22,17.5C22,20 20,22 17.5,22C15,22 13,20 13,17.5C13,15 15,13 17.5,13Z"
