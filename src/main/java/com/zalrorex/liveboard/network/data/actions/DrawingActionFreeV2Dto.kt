package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

//free-hand drawing action whose "pth" property is serialized as a list of FreeLinePoint
@Serializable
@SerialName("free_v2")
open class DrawingActionFreeV2Dto : DrawingActionDto() {
    /**
     * Defaulted, so a payload lacking "pth" decodes with no points.
     */
    @SerialName("pth")
    var points: List<FreeLinePoint> = emptyList()
}
