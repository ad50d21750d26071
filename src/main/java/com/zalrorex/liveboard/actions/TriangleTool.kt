/*
 * Triangle shape tool whose copy builds a new TriangleTool from the current action and isCopy
 * flag.
 */
package com.zalrorex.liveboard.actions

class TriangleTool(
    action: DrawingActionTriangle? = null,
    isCopy: Boolean = false
) : ShapeTool<DrawingActionTriangle>(action, isCopy) {
    override fun copy(): TriangleTool {
        return TriangleTool(action, isCopy)
    }
}
