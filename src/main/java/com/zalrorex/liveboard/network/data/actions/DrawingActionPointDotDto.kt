/*
 * Describes a one-point dot drawing action whose x and y coordinates serialize through
 * FloatSerializer.
 */
package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Discriminator written when this is serialized polymorphically as a DrawingActionDto.
 */
@SerialName("pointDot")
@Serializable
class DrawingActionPointDotDto : DrawingActionDto(), Temporary {
    @Serializable(with = FloatSerializer::class)
    var x: Float = 0f

    @Serializable(with = FloatSerializer::class)
    var y: Float = 0f
}
