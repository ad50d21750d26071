/*
 * Erase action tagged erase_v3 that adds no fields to DrawingActionFreeV3Dto.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("erase_v3")
@Serializable
class DrawingActionEraseV3Dto : DrawingActionFreeV3Dto()
