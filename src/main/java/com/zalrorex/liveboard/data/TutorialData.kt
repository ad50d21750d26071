/*
 * Mutable pair of a video id and its title.
 */
package com.zalrorex.liveboard.data

class TutorialData(
    var videoId: String,
    var videoTitle: String
) {
}
