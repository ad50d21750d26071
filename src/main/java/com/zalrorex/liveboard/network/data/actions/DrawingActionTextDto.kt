/*
 * Text drawing action in serialized form, tagged as "text", holding the text, its anchor point and
 * box size under short keys.
 */
package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("text")
class DrawingActionTextDto : DrawingActionDto() {

    /**
     * Defaults to null and the floats to 0, so absent keys still decode.
     */
    @SerialName("t")
    var text: String? = null

    @Serializable(with = FloatSerializer::class)
    @SerialName("x1")
    var x: Float = 0f

    @Serializable(with = FloatSerializer::class)
    @SerialName("y1")
    var y: Float = 0f

    @Serializable(with = FloatSerializer::class)
    @SerialName("tw")
    var boxWidth: Float = 0f

    @Serializable(with = FloatSerializer::class)
    @SerialName("th")
    var boxHeight: Float = 0f
}
