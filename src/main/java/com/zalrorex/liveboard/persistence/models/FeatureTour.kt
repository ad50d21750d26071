/*
 * Serializable tour record of an ordered step list, a version number and a type; hasUpdates is its
 * only mutable field.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class FeatureTour(
    val steps: List<Step>,
    var hasUpdates: Boolean,
    val version: Int,
    val type: FeatureTourType
)
