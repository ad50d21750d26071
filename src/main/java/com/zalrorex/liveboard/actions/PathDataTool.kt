/*
 * Shape tool for path-shape actions with an optional template; copy keeps all three values.
 */
package com.zalrorex.liveboard.actions

class PathDataTool(
    action: DrawingActionPathShape? = null,
    val template: PathDataTemplate? = null,
    isCopy: Boolean = false
) : ShapeTool<DrawingActionPathShape>(action, isCopy) {

    override fun copy() = PathDataTool(action, template, isCopy)
}
