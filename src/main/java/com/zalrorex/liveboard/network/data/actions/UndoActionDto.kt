/*
 * Declares the undo action, an ActionDto subtype with no fields, serialized under the "undo" type
 * name.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("undo")
@Serializable
class UndoActionDto: ActionDto()
