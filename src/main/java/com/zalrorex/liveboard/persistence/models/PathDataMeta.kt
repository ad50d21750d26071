package com.zalrorex.liveboard.persistence.models

import com.zalrorex.liveboard.actions.PathDataTemplate
import kotlinx.serialization.Serializable

/**
 * Metadata for a collection of [PathDataTemplate] objects.
 */
@Serializable
data class PathDataMeta(
    val fetchDate: Long,
    val pathDataTemplates: List<PathDataTemplate>,
)
