/*
 * Shape tool for rectangle actions; copy carries over the action and copy flag.
 */
package com.zalrorex.liveboard.actions

class RectangleTool(
    action: DrawingActionRectangle? = null,
    isCopy: Boolean = false
) : ShapeTool<DrawingActionRectangle>(action, isCopy) {

    override fun copy() = RectangleTool(action, isCopy)
}
