/*
 * Declares a drawing action subtype, adding no properties, identified by the serial name "delete".
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("delete")
class DeleteActionDto : DrawingActionDto()
