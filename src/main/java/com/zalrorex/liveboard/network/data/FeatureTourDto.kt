/*
 * Serializable tour payload; absent steps, hasUpdates and version decode as null, false and 0.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class FeatureTourDto(
    val steps: List<StepDto>? = null,
    val hasUpdates: Boolean = false,
    val version: Int = 0
)
