/*
 * Lets a tool return a copy typed as its own tool type.
 */
package com.zalrorex.liveboard.actions

interface CopyableTool<T: Tool> {
    fun copy(): T
}
