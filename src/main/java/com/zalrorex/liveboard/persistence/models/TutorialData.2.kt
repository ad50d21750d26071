package com.zalrorex.liveboard.persistence.models

import com.zalrorex.liveboard.R

/**
 * Reassignable var holding a read-only list; replace the whole list to change entries.
 */
var tutorialsListData = listOf(
    TutorialData(
        videoURL = "https://www.youtube.com/watch?v=j77gA1ltWrs",
        imageResourcePath = R.drawable.tutorial_get_started
    )
)
