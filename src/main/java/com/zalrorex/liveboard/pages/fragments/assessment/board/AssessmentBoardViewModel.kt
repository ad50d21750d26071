/*
 * Drives an assessment board screen: it reads the assessment id, paper and content type from
 * fragment arguments, calls the repository to fetch, start, finish or submit, and publishes each
 * result to its own state flow. Each repository call goes through launchWithLoading, which sets
 * loadingEvent to true on the IO dispatcher, and then through initResponse, which either stores
 * the data or emits an ErrorResult and may request exit. Session manager listeners registered in
 * init push status changes into assessmentState and are detached in onCleared. Answers the user
 * picks build up in answersToSend, at most one per question.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.board

import android.app.Application
import android.os.Bundle
import android.os.Parcelable

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.Assessment
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.manager.AssessmentRepository
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.AnswerDto
import com.zalrorex.liveboard.network.data.AnswersDto
import com.zalrorex.liveboard.network.data.OnlineParticipants
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.redesign.item.QuestionType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AssessmentBoardViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AssessmentRepository(application)
    /**
     * Its sessionManager is where init registers both listeners and where onCleared removes them.
     */
    var sessionTaskExecutor: SessionTaskExecutor = SessionTaskExecutor.getInstance(application)

    /**
     * Set by setParametersFromArguments; while it is null, every action that needs it calls
     * performExit instead of running.
     */
    var assessmentId: String? = null
    var assessmentPaperModel: AssessmentPaperModel? = null
    var contentType: ContentType? = null

    /**
     * Each of these flows receives the data of one repository call and stays null until that call
     * first succeeds.
     */
    val assessment = MutableStateFlow<AssessmentPaperModel?>(null)

    val assessmentGetPaperSolved = MutableStateFlow<AssessmentPaperModel?>(null)

    val assessmentSendPaperSolved = MutableStateFlow<AssessmentPaperModel?>(null)

    val assessmentPaperToResolve = MutableStateFlow<AssessmentPaperModel?>(null)

    val assessmentStart = MutableStateFlow<AssessmentPaperModel?>(null)

    val assessmentFinished = MutableStateFlow<AssessmentPaperModel?>(null)

    val assessmentState = MutableStateFlow<AssessmentPaperStatus?>(null)

    /**
     * Has no replay, so an error emitted while nothing collects is dropped.
     */
    val errorResourceState = MutableSharedFlow<ErrorResult>()

    var isOwner = false

    /**
     * exitEvent has no replay either, so an exit requested while no collector is active is not
     * delivered later.
     */
    var exitEvent = MutableSharedFlow<Unit>()

    var loadingEvent = MutableStateFlow(false)

    var areAllSubmitted = false

    var warningDialogPositiveEvent = MutableSharedFlow<Unit>()

    var resetPollingEvent = MutableSharedFlow<Unit>()

    /**
     * onAnswerSelectedEvent keeps at most one entry per question id by removing the old entry
     * before adding the new one.
     */
    var answersToSend = mutableListOf<AnswerDto>()


    /** Initialization  */
    private val sessionEventListener = object : SessionManager.EventListener() {
        override fun onAssessmentStateChanged(assessment: Assessment?) {
            // A null assessment clears assessmentState to null.
            updateAssessmentPaperStatus(assessment?.status)
        }
    }

    private val assessmentRemoveListener = object :
        SessionManager.AssessmentRemoveConsumer {
        override fun onAssessmentRemove(data: Assessment) {
            updateAssessmentPaperStatus(data.status)
        }
    }

    init {
        sessionTaskExecutor.sessionManager.addEventListener(sessionEventListener)
        // This is a single property, not a listener list, so assigning it replaces any consumer
        // set before, and onCleared sets it back to null.
        sessionTaskExecutor.sessionManager.assessmentRemoveConsumer = assessmentRemoveListener
    }


    override fun onCleared() {
        super.onCleared()
        answersToSend.clear()
        sessionTaskExecutor.sessionManager.removeEventListener(sessionEventListener)
        sessionTaskExecutor.sessionManager.assessmentRemoveConsumer = null
    }

    fun setParametersFromArguments(arguments: Bundle) {
        assessmentId = arguments.getString("arg.template")
        assessmentPaperModel = arguments.getParcelable<Parcelable>("arg.paper") as? AssessmentPaperModel
        // Unlike the paper, the content type must be present under this key with a ContentType
        // value, or this cast throws.
        contentType = arguments.getParcelable<Parcelable>("arg.content_type") as ContentType

        LogUtils.log(this, "setParametersFromArguments assessmentId = $assessmentId assessmentPaperModel = $assessmentPaperModel  contentType = $contentType")
    }

    /** Inner actions  */
    fun getAssessment() {
        val assessmentId = assessmentId ?: run {
            performExit()
            return
        }

        launchWithLoading(viewModelScope) {
            // isFinishFragment is true, so a failure here shows a toast and also closes the
            // screen.
            initResponse(assessment, repository.getAssessment(assessmentId), true)
        }
    }

    fun getPaperToResolve() {
        val assessmentId = assessmentId ?: run {
            performExit()
            return
        }

        // A failure closes the screen without a toast, and the ErrorResult then carries a null
        // resId.
        launchWithLoading(viewModelScope) {
            initResponse(
                assessmentPaperToResolve,
                repository.getPaperToResolve(assessmentId),
                isFinishFragment = true,
                showToast = false
            )
        }
    }

    fun startAssessment(allParticipants: List<ParticipantEntity>, onlineParticipants: OnlineParticipants) {
        val assessmentId = assessmentId ?: run {
            performExit()
            return
        }

        // Participants are logged right away, before the start request is sent.
        logBoardParticipants(allParticipants)

        launchWithLoading(viewModelScope) {
            MixpanelAssessment.logStartAssessmentClick(assessmentId)
            // Default flags: a failure shows a toast but leaves the screen open.
            initResponse(assessmentStart, repository.startAssessment(assessmentId, onlineParticipants))
        }
    }

    fun finishAssessment() {
        val assessmentId = assessmentId ?: run {
            performExit()
            return
        }

        launchWithLoading(viewModelScope) {
            MixpanelAssessment.logFinishAssessmentClick(assessmentId)
            initResponse(assessmentFinished, repository.finishAssessment(assessmentId))
        }
    }

    /**
     * Needs no stored assessmentId, because the paper is addressed by the paperId passed in.
     */
    fun sendSolvedPaper(paperId : String, answers: AnswersDto, auto: Boolean) {
        launchWithLoading(viewModelScope) {
            MixpanelAssessment.logSubmitAssessmentPaperClick(paperId, auto)
            initResponse(assessmentSendPaperSolved, repository.sendSolvedPaper(paperId, answers))
        }
    }

    fun getSolvedPaper() {
        val assessmentId = assessmentId ?: run {
            performExit()
            return
        }

        launchWithLoading(viewModelScope) {
            // Like getAssessment, a failure here closes the screen.
            initResponse(assessmentGetPaperSolved, repository.getSolvedAssessmentPaper(assessmentId), true)
        }
    }

    fun onAnswerSelectedEvent(contentType: QuestionType?, questionId: String, answer: AnswerDto) {
        // An earlier answer to the same question is replaced by the new one
        answersToSend.removeAll { it.questionId == questionId }
        // Example: if q1 was answered A and then B, the removeAll above drops A and this branch
        // adds B. With a null or unknown type it returns after the removal, so the question ends
        // up with no answer.
        when (contentType) {
            QuestionType.SINGLE_CHOICE -> onSingleChoiceAnswered(questionId, answer)
            QuestionType.MULTIPLE_CHOICE -> onMultiChoiceAnswered(questionId, answer)
            QuestionType.OPEN_ENDED -> onOpenEndedAnswered(questionId, answer)
            else -> return
        }
    }

    fun performExit() {
        LogUtils.log(this, "performExit")
        viewModelScope.launch {
            // Emitted from a new coroutine, so the caller does not suspend while waiting for a
            // collector.
            exitEvent.emit(Unit)
        }
    }

    fun doOneTimePoll() {
        LogUtils.log(this, "doOneTimePoll")
        viewModelScope.launch {
            resetPollingEvent.emit(Unit)
        }
    }

    /** Private actions  */

    private fun onSingleChoiceAnswered(questionId: String, answer: AnswerDto) {
        // Only the single optionId is copied from the incoming answer.
        answersToSend.add(AnswerDto(questionId, answer.optionId))
    }

    private fun onMultiChoiceAnswered(questionId: String, answer: AnswerDto) {
        // An empty selection stores nothing. Since the earlier entry was already removed, clearing
        // every option leaves the question unanswered. Null optionIds still get an entry.
        if (answer.optionIds?.isEmpty() == true) return
        answersToSend.add(AnswerDto(questionId, optionIds = answer.optionIds))
    }

    private fun onOpenEndedAnswered(questionId: String, answer: AnswerDto) {
        answersToSend.add(AnswerDto(questionId, content = answer.content))
    }

    fun updateAssessmentPaperStatus(status: AssessmentPaperStatus?) {
        assessmentState.value = status
    }

    fun updateLoadingState(start: Boolean) {
        loadingEvent.value = start
    }

    private fun logBoardParticipants(allParticipants: List<ParticipantEntity>) {
        // Only the online list has no "None" fallback, so with no one online it prints an empty
        // string.
        val onlineParticipantsStr = allParticipants.filter { it.isOnline() }.joinToString { it.name.toString() }
        val awayParticipantsStr = allParticipants.filter { it.isAway() }.joinToString { it.name.toString() }.ifEmpty { "None" }
        val offlineParticipantsStr = allParticipants.filter { it.isOffline() }.joinToString { it.name.toString() }.ifEmpty { "None" }
        LogUtils.log(this, "Online: $onlineParticipantsStr\nAway: $awayParticipantsStr\nOffline: $offlineParticipantsStr")
    }

    private fun launchWithLoading(scope: CoroutineScope, function: suspend () -> Unit) {
        // Runs on the IO dispatcher, so both the repository call and the state flow writes happen
        // off the main thread.
        scope.launch(Dispatchers.IO) {
            updateLoadingState(true)
            function.invoke()
        }
    }

    /**
     * Success stores the data in the given flow. Failure emits an ErrorResult and, when
     * isFinishFragment is set, requests exit. Any other UiResponse type changes nothing.
     */
    private suspend fun <T> initResponse(
        liveData: MutableStateFlow<T?>,
        response: UiResponse<T>,
        isFinishFragment: Boolean = false,
        showToast: Boolean = true
    ) {
        if (response is UiResponse.Success) {
            // A StateFlow does not re-notify collectors when the new value equals the current one,
            // so an identical repeated result triggers no new emission.
            liveData.value = response.data
            return
        }

        if (response is UiResponse.Failure) {
            errorResourceState.emit(
                ErrorResult(
                    resId = response.errorStringRes.takeIf { showToast },
                    showToast = showToast,
                    closeFragment = isFinishFragment
                )
            )

            if (isFinishFragment) {
                // The exit request is launched only after emitting the error event has finished.
                performExit()
            }
        }
    }
}
