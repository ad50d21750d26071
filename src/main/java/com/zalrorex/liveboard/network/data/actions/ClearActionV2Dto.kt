/*
 * Declares a clear action subtype that adds nothing to ClearActionDto except its "clear_v2" serial
 * name.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clear_v2")
class ClearActionV2Dto : ClearActionDto()
