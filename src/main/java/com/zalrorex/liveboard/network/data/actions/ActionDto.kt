/*
 * Defines the shared metadata every action message carries, all nullable and defaulting to null,
 * plus a local-only ordering value.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Being sealed, subclasses are encoded polymorphically, each tagged by its SerialName.
 */
@Serializable
sealed class ActionDto {
    var id: String? = null
    var creatorId: String? = null
    var createdTime: Long? = null
    var drawingId: Long? = null
    var pageNumber: Int? = null

    // Kept locally only, never serialized
    @Transient
    var order: Int? = null
}
