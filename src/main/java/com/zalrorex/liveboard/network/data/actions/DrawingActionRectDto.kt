/*
 * Supplies the start and end corner coordinates, each serialized through FloatSerializer, to
 * rectangle-shaped drawing actions; being sealed, it is only ever serialized as one of its
 * subclasses.
 */
package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed class DrawingActionRectDto : DrawingActionShapeDto() {
    @Serializable(with = FloatSerializer::class)
    var startX: Float = 0f
    @Serializable(with = FloatSerializer::class)
    var startY: Float = 0f
    @Serializable(with = FloatSerializer::class)
    var endX: Float = 0f
    @Serializable(with = FloatSerializer::class)
    var endY: Float = 0f
}
