/*
 * Shape tool for line actions; copy carries over the action and copy flag.
 */
package com.zalrorex.liveboard.actions

class LineTool(
    action: DrawingActionLine? = null,
    isCopy: Boolean = false
) : ShapeTool<DrawingActionLine>(action, isCopy) {

    override fun copy() = LineTool(action, isCopy)
}
