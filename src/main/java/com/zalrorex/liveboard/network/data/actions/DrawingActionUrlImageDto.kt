/*
 * Serializable image action adding an optional image URL and a rotation, encoded under the serial
 * name "imageMeta".
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("imageMeta")
open class DrawingActionUrlImageDto : DrawingActionImageDto() {
    var imageUrl: String? = null
    var rotation: Float = 0F
}
