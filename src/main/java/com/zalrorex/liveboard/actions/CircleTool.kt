/*
 * Circle shape tool; copy builds a new tool over the same action and copy flag.
 */
package com.zalrorex.liveboard.actions

class CircleTool(action: DrawingActionCircle? = null, isCopy: Boolean = false) : ShapeTool<DrawingActionCircle>(action, isCopy) {

    override fun copy(): CircleTool {
        return CircleTool(action, isCopy)
    }
}
