/*
 * Holds an icon, a text and two boolean flags; serializable with kotlinx.serialization.
 */
package com.zalrorex.liveboard.domain.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanFeature(
    val icon: String,
    val text: String,
    val showNew: Boolean,
    val showComingSoon: Boolean
)
