/*
 * Shape tool base with a mutable action and copy flag that reset clears.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

sealed class ShapeTool<T : DrawingActionShape>(
    var action: T? = null,
    var isCopy: Boolean
) : Tool(R.drawable.ic_shape),
CopyableTool<ShapeTool<T>> {

    fun reset() {
        action = null
        isCopy = false
    }
}
