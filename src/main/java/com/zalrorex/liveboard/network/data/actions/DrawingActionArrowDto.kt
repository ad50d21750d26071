/*
 * Carries an arrow drawing action over the network, with the same fields as a line action but
 * tagged "arrow" on the wire.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("arrow")
class DrawingActionArrowDto : DrawingActionLineDto()
