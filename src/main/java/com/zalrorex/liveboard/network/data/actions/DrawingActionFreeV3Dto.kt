package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

//free-hand drawing action whose "pth" property is a flat float list written by FloatListSerializer
@Serializable
@SerialName("free_v3")
open class DrawingActionFreeV3Dto : DrawingActionDto() {
    /**
     * Shares the "pth" key with free_v2; the "free_v3" type name selects this flat float form.
     */
    @Serializable(FloatListSerializer::class)
    @SerialName("pth")
    var points: List<Float> = emptyList()
}
