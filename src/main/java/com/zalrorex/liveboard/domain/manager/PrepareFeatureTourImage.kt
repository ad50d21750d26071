/*
 * Passes a feature tour image URL to the project's prepare extension on Coil.
 */
package com.zalrorex.liveboard.domain.manager

import coil.Coil
import com.zalrorex.liveboard.util.image.prepare

suspend fun prepareFeatureTourImage(url: String) {
    Coil.prepare {
        data(url)
    }
}
