/*
 * Text tool with a mutable action; its copy flag is fixed once built.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

class TextTool(
    var action: DrawingActionText? = null,
    val isCopy: Boolean = false
) : Tool(R.drawable.ic_text),
CopyableTool<TextTool> {

    override fun copy() = TextTool(action, isCopy)
}
