/*
 * Arrow shape tool whose copy is a new tool over the same action and copy flag.
 */
package com.zalrorex.liveboard.actions

class ArrowTool(action: DrawingActionArrow? = null, isCopy: Boolean = false): ShapeTool<DrawingActionArrow>(action, isCopy) {

    override fun copy(): ArrowTool {
        return ArrowTool(action, isCopy)
    }
}
