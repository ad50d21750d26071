/*
 * Defines the serializable triangle drawing action, with serial name "triangle", which adds three
 * vertex arrays and start and end coordinates to DrawingActionShapeDto.
 */
package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatArraySerializer
import com.zalrorex.liveboard.domain.serializers.FloatSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("triangle")
class DrawingActionTriangleDto : DrawingActionShapeDto() {
    /**
     * Each vertex defaults to a two-element array of zeros, and FloatArraySerializer encodes it
     * under its short key.
     */
    @SerialName("t")
    @Serializable(with = FloatArraySerializer::class)
    var vertex1: FloatArray = FloatArray(2)

    @SerialName("l")
    @Serializable(with = FloatArraySerializer::class)
    var vertex2: FloatArray = FloatArray(2)

    @SerialName("r")
    @Serializable(with = FloatArraySerializer::class)
    var vertex3: FloatArray = FloatArray(2)

    // Shape-specific properties
    @SerialName("x1")
    @Serializable(with = FloatSerializer::class)
    var startX: Float = 0f

    @SerialName("y1")
    @Serializable(with = FloatSerializer::class)
    var startY: Float = 0f

    /**
     * These coordinates default to 0f, so a decoded object that lacks these keys keeps them at
     * zero.
     */
    @SerialName("x2")
    @Serializable(with = FloatSerializer::class)
    var endX: Float = 0f

    @SerialName("y2")
    @Serializable(with = FloatSerializer::class)
    var endY: Float = 0f
}
