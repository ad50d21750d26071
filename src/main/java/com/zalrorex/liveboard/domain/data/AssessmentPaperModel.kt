/*
 * Holds one assessment paper with its questions, owner and timestamps as a Parcelable; two derived
 * flags read the status enum and the submittedAt sentinel independently.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AssessmentPaperModel(
    val id: String,
    val name: String,
    val questionCount: Int,
    val questions: List<QuestionModel>,
    val templateId: String,
    val sessionId: String,
    val userId: String,
    val assessmentId: String,
    val createdAt: Long,
    val startedAt: Long,
    val updatedAt: Long,
    val submittedAt: Long,
    val status: AssessmentPaperStatus,
    val user: User?
) : Parcelable {

    val isStatusInProgress: Boolean
        get() = status == AssessmentPaperStatus.IN_PROGRESS

    /**
     * Depends only on submittedAt, so a paper can count as submitted whatever its status.
     */
    val isSubmitted: Boolean
        get() = (submittedAt != DV_SUBMITTED_AT)

    companion object {
        // submittedAt value of a paper that has not been submitted yet
        const val DV_SUBMITTED_AT = -1L
    }
}
