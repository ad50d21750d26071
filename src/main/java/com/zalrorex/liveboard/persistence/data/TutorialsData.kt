/*
 * Holds a fetch timestamp together with a nullable tutorial list; the no-argument constructor
 * leaves them as 0 and null.
 */
package com.zalrorex.liveboard.persistence.data

import androidx.annotation.Keep

import com.zalrorex.liveboard.data.TutorialData

@Keep
class TutorialsData {
    var fetchedTime: Long = 0
    var tutorials: List<TutorialData>? = null

    constructor() : super() {}

    constructor(fetchedTime: Long, tutorials: List<TutorialData>?) : super() {
        this.fetchedTime = fetchedTime
        this.tutorials = tutorials
    }
}
