/*
 * Groups shape actions under DrawingActionDto; because it is sealed, its direct subclasses must
 * sit in this package and module.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.Serializable

@Serializable
sealed class DrawingActionShapeDto : DrawingActionDto()
