/*
 * Declares a locked image action carrying exactly the URL image action's fields, tagged
 * "lockedImageMeta".
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("lockedImageMeta")
class DrawingActionLockedImageDto : DrawingActionUrlImageDto()
