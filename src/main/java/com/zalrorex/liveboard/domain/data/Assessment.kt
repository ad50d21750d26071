/*
 * Pairs an assessment id with a status that may be null.
 */
package com.zalrorex.liveboard.domain.data

data class Assessment(
    val id: String,
    val status: AssessmentPaperStatus? = null
) {
    /**
     * True only for IN_PROGRESS; a null status counts as not started.
     */
    val isStarted: Boolean
        get() {
            return status == AssessmentPaperStatus.IN_PROGRESS
        }
}
