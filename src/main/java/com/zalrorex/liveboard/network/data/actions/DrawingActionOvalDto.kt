/*
 * Declares an oval action that reuses the rectangle action's fields, tagged "oval".
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
@SerialName("oval")
class DrawingActionOvalDto : DrawingActionRectangleDto()
