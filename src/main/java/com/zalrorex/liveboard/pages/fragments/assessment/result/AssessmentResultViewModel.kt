/*
 * Polls the repository for one assessment's papers and writes each result into a state flow. Only
 * one polling job runs at a time, because starting the endless loop or the short burst after a
 * paper finishes first cancels the current job. If assessmentId is unset, each poll writes null.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.result

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.manager.AssessmentRepository
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AssessmentResultViewModel(application: Application): AndroidViewModel(application) {
    var assessmentId: String? = null

    private var onGoingPollingJob: Job? = null

    private val repository = AssessmentRepository(application)
    /**
     * Pause between polls in the endless loop, in milliseconds (30 seconds).
     */
    private var pollingTime: Long = 30000
    /**
     * Holds the latest poll result, and is null before the first poll.
     */
    val onGoingAssessmentResponse: MutableStateFlow<UiResponse<List<AssessmentPaperModel>>?> = MutableStateFlow(null)

    fun getAssessmentPapers(){
        onGoingPollingJob?.cancel()
        onGoingPollingJob =  viewModelScope.launch {

            // Only cancellation ends this loop, since delay also stops there when the job is
            // cancelled.
            while (isActive) {
                    LogUtils.log(this, "polling infinite")
                    ensureActive()
                    onGoingAssessmentResponse.value = assessmentId?.let { repository.getAssessmentPapers(it) }
                    delay(pollingTime)
            }
        }
    }

    fun onFinishedPaperEvent(){
        onGoingPollingJob?.cancel()

        onGoingPollingJob = viewModelScope.launch {
            // Polls at 0, 2 and 6 seconds, then waits 8 more and ends at 14 seconds without
            // polling again.
            for (delayInMillis in COMPLETED_PAPER_POLLING_RANGE.indices) {
                LogUtils.log(this, "polling. index = $delayInMillis")
                ensureActive()
                onGoingAssessmentResponse.value = assessmentId?.let { repository.getAssessmentPapers(it) }
                delay(COMPLETED_PAPER_POLLING_RANGE[delayInMillis])
            }
        }

    }

    /**
     * Makes a single fetch that leaves both the flow and the polling job unchanged.
     */
    suspend fun getAssessmentCurrentState(): UiResponse<out List<AssessmentPaperModel>>? {
        if (assessmentId != null)
            return repository.getAssessmentPapers(assessmentId!!)
        return null
    }

    fun terminateOnGoingPolling(){
        LogUtils.log(this, "terminateOnGoingPolling")
        onGoingPollingJob?.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        onGoingPollingJob?.cancel()
    }

    companion object {
        // Delays between the polls made after a paper is finished
        val COMPLETED_PAPER_POLLING_RANGE = arrayListOf(2000L, 4000L, 8000L)
    }

}
