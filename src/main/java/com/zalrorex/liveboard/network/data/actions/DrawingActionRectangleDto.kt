/*
 * Declares the drawing action that kotlinx.serialization tags with the "rectangle" type name; it
 * adds no fields of its own and reuses whatever DrawingActionRectDto declares.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("rectangle")
@Serializable
open class DrawingActionRectangleDto : DrawingActionRectDto()
