/*
 * Serializable holder of three optional feature tours; an absent key decodes as null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class FeatureTourListDto(
    val graph: FeatureTourDto? = null,
    val image: FeatureTourDto? = null,
    val livekit: FeatureTourDto? = null
)
