/*
 * Base for formula and graph tools, holding a mutable action and copy flag.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

sealed class MathTool<T>(
    var action: T? = null,
    var isCopy: Boolean
) : Tool(R.drawable.ic_function),
CopyableTool<MathTool<T>> {

    /**
     * Returns the tool to its unset, non-copy state.
     */
    fun reset() {
        action = null
        isCopy = false
    }
}
