package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class DrawingActionDto : ActionDto() {

    /**
     * Keys "pnt" and "tid" are the wire format; changing them breaks existing payloads.
     */
    @SerialName("pnt")
    var paintDto: PaintDto? = null

    @SerialName("tid")
    var targetId: String? = null

    // Always written, even when it still has its default value
    @EncodeDefault
    var duration: Long = 0

}
