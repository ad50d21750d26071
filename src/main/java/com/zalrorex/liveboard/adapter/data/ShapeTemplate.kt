/*
 * Holds an integer shape code together with a PathDataTemplate as a data class, so equality and
 * copy are generated; the companion defines seven codes numbered 0 to 6.
 */
package com.zalrorex.liveboard.adapter.data

import com.zalrorex.liveboard.actions.PathDataTemplate

data class ShapeTemplate(
    val type: Int,
    val pathDataTemplate: PathDataTemplate,
) {
    companion object {
        const val TYPE_LINE = 0
        const val TYPE_ARROW = 1
        const val TYPE_OVAL = 2
        const val TYPE_CIRCLE = 3
        const val TYPE_RECT = 4
        const val TYPE_TRIANGLE = 5
        const val TYPE_PATH = 6
    }
}
