/*
 * Math tool holding a graph action; copy reuses that action and flag.
 */
package com.zalrorex.liveboard.actions

class GraphTool(
    action: DrawingActionGraph? = null,
    isCopy: Boolean
) : MathTool<DrawingActionGraph>(action, isCopy) {

    override fun copy() = GraphTool(action, isCopy)
}
