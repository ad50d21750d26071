/*
 * Image action carrying a nullable raw JSON graph state, tagged graph for polymorphic decoding.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("graph")
class DrawingActionGraphDto : DrawingActionImageDto() {
    @SerialName("graphState")
    var graph: JsonObject? = null
}
