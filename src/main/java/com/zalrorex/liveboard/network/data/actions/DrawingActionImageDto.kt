/*
 * Shared position, size, target id and duration fields for image actions; being sealed, its
 * subclasses form a closed polymorphic set.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `@Serializable` annotation enables the serialization
 * of this class.
 */
@Serializable
sealed class DrawingActionImageDto : ActionDto() {
    /**
     * Forced into the output even at its zero default, as is y.
     */
    @EncodeDefault
    var x = 0f
    @EncodeDefault
    var y = 0f
    var width = 0f
    var height = 0f
    @SerialName("tid")
    var targetId: String? = null
    var duration = 0L
}
