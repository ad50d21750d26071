/*
 * Models a straight-line drawing action for kotlinx serialization, tagged "line", adding start and
 * end coordinates, each encoded through FloatSerializer, to the inherited shape fields.
 */
package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("line")
open class DrawingActionLineDto : DrawingActionShapeDto() {

    /**
     * Wire keys x1/y1/x2/y2 differ from the property names, so renaming properties keeps the
     * format; absent keys decode as 0.
     */
    @SerialName("x1")
    @Serializable(with = FloatSerializer::class)
    var startX: Float = 0f

    @SerialName("y1")
    @Serializable(with = FloatSerializer::class)
    var startY: Float = 0f

    @SerialName("x2")
    @Serializable(with = FloatSerializer::class)
    var endX: Float = 0f

    @SerialName("y2")
    @Serializable(with = FloatSerializer::class)
    var endY: Float = 0f
}
