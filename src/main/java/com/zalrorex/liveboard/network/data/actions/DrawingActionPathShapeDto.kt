package com.zalrorex.liveboard.network.data.actions

import com.zalrorex.liveboard.domain.serializers.FloatSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO for path-based shape actions.
 *
 * Inherits startX/Y and endX/Y from DrawingActionRectangleDto.
 *
 * @property pathData      path data defining the shape geometry
 * @property pathWidth     width of the view box the path data refers to
 * @property pathHeight    height of the view box the path data refers to
 */
@Serializable
@SerialName("pathShape")
class DrawingActionPathShapeDto : DrawingActionRectangleDto() {
    /** Path data — defines shape geometry */
    @SerialName("pd")
    var pathData: String? = null

    /** View box width of the path data */
    @SerialName("vbw")
    @Serializable(with = FloatSerializer::class)
    var pathWidth: Float = 0f

    /** View box height of the path data */
    @SerialName("vbh")
    @Serializable(with = FloatSerializer::class)
    var pathHeight: Float = 0f
}
