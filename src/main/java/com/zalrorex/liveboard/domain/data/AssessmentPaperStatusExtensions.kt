/*
 * Maps paper statuses to Android string resource IDs for display and parses status strings into
 * the enum.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.R

fun AssessmentPaperStatus.toStringResource(): Int = when (this) {
    AssessmentPaperStatus.CREATED -> R.string.assessment_status_created
    AssessmentPaperStatus.IN_PROGRESS -> R.string.assessment_status_in_progress
    AssessmentPaperStatus.COMPLETED -> R.string.assessment_status_completed
}

/**
 * Submission outranks status: any submittedAt other than -1 gives submitted, e.g. (COMPLETED,
 * 5000); with -1, only IN_PROGRESS shows in progress, and CREATED or COMPLETED both show not
 * submitted.
 */
fun toStringSubmitStatus(paperStatus: AssessmentPaperStatus, submittedAt: Long): Int = when {
    (submittedAt != AssessmentPaperModel.DV_SUBMITTED_AT) -> R.string.assessment_status_submitted
    (paperStatus == AssessmentPaperStatus.IN_PROGRESS) -> R.string.assessment_status_in_progress
    else -> R.string.assessment_status_not_submitted
}

// Unknown values fall back to IN_PROGRESS
fun String.toAssessmentPaperStatus(): AssessmentPaperStatus = when (this) {
    "created" -> AssessmentPaperStatus.CREATED
    "in-progress" -> AssessmentPaperStatus.IN_PROGRESS
    "completed" -> AssessmentPaperStatus.COMPLETED
    else -> AssessmentPaperStatus.IN_PROGRESS
}
