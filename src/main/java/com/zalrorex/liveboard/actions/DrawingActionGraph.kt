/*
 * Marks an image action as a graph and carries a JSON object, which copy passes on by reference,
 * so a copy shares the same instance.
 */
package com.zalrorex.liveboard.actions

import androidx.compose.runtime.internal.StabilityInferred

import org.json.JSONObject

@StabilityInferred(parameters = 0)
class DrawingActionGraph(
    deserialized: Boolean
) : DrawingActionImage(deserialized) {
    override val name = NAME
    var graph: JSONObject? = null

    override fun copy(): DrawingActionGraph {
        val action = super.copy() as DrawingActionGraph
        action.graph = graph
        return action
    }

    companion object {
        const val NAME = "graph"
    }
}
