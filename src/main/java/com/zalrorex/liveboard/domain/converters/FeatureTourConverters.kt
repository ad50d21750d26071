/*
 * Builds a feature tour model from its network form and keeps the tour only if every step is
 * complete.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.FeatureTourDto
import com.zalrorex.liveboard.persistence.models.FeatureTour
import com.zalrorex.liveboard.persistence.models.FeatureTourType
import com.zalrorex.liveboard.persistence.models.ImageUrls
import com.zalrorex.liveboard.persistence.models.Step

fun FeatureTourDto.toFeatureTour(type: FeatureTourType): FeatureTour? {
    return FeatureTour(
        steps = this.steps?.map {
            Step(
                it.label ?: return null,
                it.description ?: return null,
                ImageUrls(
                    it.imageUrls?.androidSmall ?: return null,
                    it.imageUrls?.androidLarge ?: return null
                )
            )
        } ?: return null,
        hasUpdates = this.hasUpdates,
        version = this.version,
        type = type
    )
}
