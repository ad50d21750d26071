/*
 * Holds a tutorial entry whose title and video fields are all optional.
 */
package com.zalrorex.liveboard.domain.data

class TutorialDto(
    val title: String? = null,
    val videoId: String? = null,
    val videoUrl: String? = null
) {
    /**
     * Null fields print literally, e.g. {title:Intro;videoId:null;videoUrl:null}.
     */
    override fun toString(): String {
        return "{title:$title;videoId:$videoId;videoUrl:$videoUrl}"
    }
}
