/*
 * Redo action with no fields of its own, serialized under the name "redo".
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("redo")
class RedoActionDto() : ActionDto()
