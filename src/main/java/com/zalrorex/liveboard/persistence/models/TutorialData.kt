package com.zalrorex.liveboard.persistence.models

import com.zalrorex.liveboard.R

/**
 * Callers passing only videoId get the collection thumbnail; both fields stay mutable afterwards.
 */
data class TutorialData(var videoId: String, var drawableId: Int = R.drawable.collection_thumbnail)
