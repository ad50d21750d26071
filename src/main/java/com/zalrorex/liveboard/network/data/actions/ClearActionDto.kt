/*
 * Action encoded under the tag clear; declared open, so further action classes may extend it.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clear")
open class ClearActionDto : DrawingActionDto()
