/*
 * Shape tool for oval actions; copy carries over the action and copy flag.
 */
package com.zalrorex.liveboard.actions

class OvalTool(
    action: DrawingActionOval? = null,
    isCopy: Boolean = false
) : ShapeTool<DrawingActionOval>(action, isCopy){

    override fun copy() = OvalTool(action, isCopy)
}
