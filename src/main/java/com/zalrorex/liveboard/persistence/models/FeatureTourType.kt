/*
 * Tour kinds, each carrying a fixed featureName string: graph, image or livekit.
 */
package com.zalrorex.liveboard.persistence.models

enum class FeatureTourType(val featureName: String) {
    GRAPH_TOUR("graph"),
    EDIT_IMAGE_TOUR("image"),
    LIVEKIT_TOUR("livekit")
}
