/*
 * Carries a circle drawing action over the network, with the same fields as a rectangle action but
 * tagged "circle" on the wire.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("circle")
class DrawingActionCircleDto : DrawingActionRectDto()
