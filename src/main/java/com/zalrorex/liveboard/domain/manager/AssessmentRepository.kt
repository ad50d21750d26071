/*
 * Wraps the network calls for assessment templates, assessments and assessment papers, and turns
 * their results into UiResponse values that carry domain models. Every method logs the attempt and
 * calls the matching AssessmentClient method. It then branches on Success or Failure, converts the
 * DTO with the converter extensions, or reduces the error to a string resource id. The methods
 * share only the one client instance, keep no other state and need no call order. All are suspend
 * functions, and only getAssessmentPapers switches dispatcher itself.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.toAssessmentPaperModel
import com.zalrorex.liveboard.domain.converters.toAssessmentTemplateModel
import com.zalrorex.liveboard.domain.converters.toTemplateModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.domain.data.TemplateModel
import com.zalrorex.liveboard.network.data.AnswersDto
import com.zalrorex.liveboard.network.data.AttachTemplateDto
import com.zalrorex.liveboard.network.data.OnlineParticipants
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.AssessmentClient
import com.zalrorex.liveboard.util.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssessmentRepository (
    context: Context
) : Manager(context) {
    /**
     * One client is created per repository and reused by every method below, so all requests from
     * this repository go through the same instance.
     */
    private var assessmentClient = AssessmentClient()

    suspend fun getAssessmentTemplates(): UiResponse<List<AssessmentTemplateModel>> {
        LogUtils.log(this, "Trying to get assessment templates")

        return when (val response = assessmentClient.getAssessmentTemplates()) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Assessment templates got successfully"
                )
                // mapNotNull drops both null entries and entries whose converter returns null, and
                // a missing data list becomes an empty list. Success therefore always holds a
                // non-null list: a payload of [a, null, b] yields two models, and a null payload
                // yields an empty list.
                UiResponse.Success(
                    response.data.data?.mapNotNull { it?.toAssessmentTemplateModel() }
                        ?: listOf()
                )
            }
            is Failure -> {
                LogUtils.log(
                    this,
                    "Get assessments templates failed.  ${response.error}"
                )
                // The error's msgRes is optional, so a failure without its own message resource
                // falls back to R.string.error_unknown. Most methods below use this same fallback.
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    suspend fun getTemplate(id: String): UiResponse<TemplateModel> {
        LogUtils.log(this, "Trying to get assessment template with id = $id")

        return when (val response = assessmentClient.getTemplate(id)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Assessment got successfully"
                )
                // The whole response body is converted here, whereas the list endpoints read a
                // nested data field first.
                UiResponse.Success(
                    response.data.toTemplateModel()
                )
            }
            is Failure -> {
                LogUtils.log(
                    this,
                    "Get assessment failed.  ${response.error}"
                )
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * Unlike getAssessmentTemplates, there is no empty-list fallback. When the body's data field
     * is absent, Success carries null, so callers must handle both null and an empty list.
     */
    suspend fun getAssessments(sessionId: String): UiResponse<List<AssessmentPaperModel>?> {
        LogUtils.log(this, "Trying to get assessments")

        return when (val response = assessmentClient.getAssessments(sessionId)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Assessments get successfully"
                )
                // Each element is converted with map, not mapNotNull, so every element of data is
                // passed to the converter and yields one model.
                UiResponse.Success(
                    response.data.data?.map { it.toAssessmentPaperModel() }
                )
            }
            is Failure -> {
                LogUtils.log(this, "Get assessments failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * Fetches a single assessment by its id and converts the whole body into one
     * AssessmentPaperModel.
     */
    suspend fun getAssessment(id: String): UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to get assessments")

        return when (val response = assessmentClient.getAssessment(id)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Assessment get successfully"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "Get assessment failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * Uses the same AssessmentPaperModel converter as getPaperToResolve, but a different client
     * call. The two differ only in which request the client makes for the given id.
     */
    suspend fun getSolvedAssessmentPaper(id: String): UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to get assessment paper")

        return when (val response = assessmentClient.getSolvedAssessmentPaper(id)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Assessment paper get successfully"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "Get assessment paper failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    suspend fun getPaperToResolve(id: String): UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to get paper to resolve")

        return when (val response = assessmentClient.getPaperToResolve(id)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Assessment paper get successfully"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "Get assessment paper failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * Returns a nullable list for the same reason as getAssessments: a missing data field yields
     * Success(null), not an empty list.
     */
    suspend fun getSolvedAssessmentPapers(sessionId: String): UiResponse<List<AssessmentPaperModel>?> {
        LogUtils.log(this, "Trying to get assessment paper")

        return when (val response = assessmentClient.getSolvedAssessmentPapers(sessionId)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Solved assessment papers get successfully"
                )
                UiResponse.Success(
                    response.data.data?.map { it.toAssessmentPaperModel() }
                )
            }
            is Failure -> {
                LogUtils.log(this, "Get solved assessment papers failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * On success, the paper produced by the attach request is returned, converted like the other
     * single-paper responses.
     */
    suspend fun attachTemplateToBoard(body: AttachTemplateDto): UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to attach assessment template to board")

        return when (val response = assessmentClient.attachTemplateToBoard(body)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Attach succeeded"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "Attach failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * Sends the assessment id and the OnlineParticipants value in one request and returns the
     * resulting paper.
     */
    suspend fun startAssessment(assessmentId: String, participants: OnlineParticipants)
    : UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to start assessment")
        return when (val response = assessmentClient.startAssessment(assessmentId, participants)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Start assessment succeeded"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "Start assessment failed")
                // This failure branch ignores msgRes. When apiCode equals the one literal code
                // checked here, error_assessment_session_with_started_assessment is used. Any
                // other failure, including one whose apiCode is null, maps to error_unknown.
                UiResponse.Failure(
                    if (response.error.apiCode == "310004")
                        R.string.error_assessment_session_with_started_assessment
                    else
                        R.string.error_unknown
                )
            }
        }
    }

    /**
     * Ends the assessment with the given id and returns the paper state from the response.
     * Failures fall back to error_unknown when there is no msgRes.
     */
    suspend fun finishAssessment(assessmentId: String)
            : UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to end assessment")
        return when (val response = assessmentClient.finishAssessment(assessmentId)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "End assessment succeeded"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "End assessment failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * Submits the AnswersDto for the paper with the given id and returns the paper from the
     * response.
     */
    suspend fun sendSolvedPaper(paperId: String, answers: AnswersDto)
            : UiResponse<AssessmentPaperModel> {
        LogUtils.log(this, "Trying to send answers")
        return when (val response = assessmentClient.sendSolvedPaper(paperId, answers)) {
            is Success -> {
                LogUtils.log(
                    this,
                    "Send assessment-paper answers succeeded"
                )
                UiResponse.Success(
                    response.data.toAssessmentPaperModel()
                )
            }
            is Failure -> {
                LogUtils.log(this, "Assessment-paper answers send failed")
                UiResponse.Failure(
                    response.error.msgRes ?: R.string.error_unknown
                )
            }
        }
    }

    /**
     * This is the only method that moves its work onto Dispatchers.IO itself. The caller resumes
     * on its own dispatcher once the block returns.
     */
    suspend fun getAssessmentPapers(id: String): UiResponse<List<AssessmentPaperModel>> {
        return withContext(Dispatchers.IO) {
            LogUtils.log(this, "Trying to get assessment papers")
            return@withContext when (val result = assessmentClient.getAssessmentPapers(id)) {
                is Success -> {
                    LogUtils.log(this, "Get assessment papers succeeded")
                    // A missing data field becomes an empty list, so Success here, like
                    // getAssessmentTemplates, never holds null. Each element is converted with
                    // map, unlike the mapNotNull used for templates.
                    UiResponse.Success(
                        result.data.data?.map { it.toAssessmentPaperModel() } ?: listOf()
                    )
                }
                is Failure -> {
                    LogUtils.log(this, "Get assessment papers failed")
                    UiResponse.Failure(
                        result.error.msgRes ?: R.string.error_unknown
                    )
                }
            }
        }
    }
}
