/*
 * Defines a tutorial entry type and a fixed list of entries.
 */
package com.zalrorex.liveboard.persistence.models

import com.zalrorex.liveboard.R

/**
 * Without an explicit drawableId, the collection thumbnail resource is used.
 */
data class TutorialData(var videoId: String, var drawableId: Int = R.drawable.collection_thumbnail)

/**
 * A reassignable top-level list, currently holding one entry.
 */
var tutorialsListData = listOf(
    TutorialData(
        videoId = "https://www.youtube.com/watch?v=j77gA1ltWrs",
        drawableId = R.drawable.tutorial_get_started
    )
)
