/*
 * Declares a serializable erase action that adds nothing to DrawingActionFreeV2Dto's fields.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized data marks this subtype with the name "erase_v2".
 */
@Serializable
@SerialName(value = "erase_v2")
class DrawingActionEraseV2Dto : DrawingActionFreeV2Dto()
