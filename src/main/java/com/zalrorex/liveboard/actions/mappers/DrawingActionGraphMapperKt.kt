/*
 * Maps graph drawing actions by converting only the graph object between the two JSON
 * representations, using toJSONObject and toKotlinXJsonObject.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.network.data.actions.DrawingActionGraphDto

fun DrawingActionGraphDto.toDrawingActionGraph(): DrawingActionGraph =
    DrawingActionGraph(false).apply {
        // The safe call keeps a missing graph as null instead of converting it.
        graph = this@toDrawingActionGraph.graph?.toJSONObject()
    }

internal fun DrawingActionGraph.toDrawingActionGraphDto(): DrawingActionGraphDto =
    DrawingActionGraphDto().apply {
        graph = this@toDrawingActionGraphDto.graph?.toKotlinXJsonObject()
    }
