/*
 * Defines the three paper lifecycle states; toStringData gives each a lowercase hyphenated string,
 * which toAssessmentPaperStatus parses back.
 */
package com.zalrorex.liveboard.domain.data

enum class AssessmentPaperStatus {
    CREATED,
    IN_PROGRESS,
    COMPLETED
}

fun AssessmentPaperStatus.toStringData(): String = when (this) {
    AssessmentPaperStatus.CREATED -> "created"
    AssessmentPaperStatus.IN_PROGRESS -> "in-progress"
    AssessmentPaperStatus.COMPLETED -> "completed"
}
