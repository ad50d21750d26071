/*
 * Formula action tagged formula: DrawingActionRectangleDto's fields plus an optional latex string
 * stored under the key tex, which defaults to null when missing.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("formula")
@Serializable
class DrawingActionFormulaDto(@SerialName("tex") val latex: String? = null) :
    DrawingActionRectangleDto()
