/*
 * Loads assessment papers for a session and attaches templates to its board, running each
 * repository call on the IO dispatcher in viewModelScope. Every repository result passes through
 * initResponse, which sends success data to the matching shared flow and failure string resources
 * to errorResourceState. The owner flag picks which list loads, and attaching a template reloads
 * the assessments list too. sessionId must be set before any of these calls.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.domain.manager.AssessmentRepository
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.AttachTemplateDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

class AssessmentPickerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read by every repository call; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionId: String

    private val assessmentRepository = AssessmentRepository(application)

    /**
     * With no replay, a value emitted while nothing collects is dropped.
     */
    val assessmentsResponse = MutableSharedFlow<List<AssessmentPaperModel>?>()
    val solvedPapersResponse = MutableSharedFlow<List<AssessmentPaperModel>?>()

    val assessmentAttachResponse = MutableSharedFlow<AssessmentPaperModel>()

    val errorResourceState = MutableSharedFlow<Int?>()

    fun onListRefresh(owner: Boolean) {
        updateList(owner)
    }

    private fun updateList(owner: Boolean) {
        // True fills assessmentsResponse, false fills solvedPapersResponse.
        if (owner) getAssessments() else getSolvedAssessmentPapers()
    }

    /**
     * Attach and reload run in one coroutine, so the reload starts after the attach finishes.
     */
    fun onSelectedTemplate(it: AssessmentTemplateModel) {
        attachTemplateToBoard(it)
    }

    private fun getAssessments() {
        viewModelScope.launch(Dispatchers.IO) {
            initResponse(assessmentsResponse, assessmentRepository.getAssessments(sessionId))
        }
    }

    private fun getSolvedAssessmentPapers() {
        viewModelScope.launch(Dispatchers.IO) {
            initResponse(
                solvedPapersResponse,
                assessmentRepository.getSolvedAssessmentPapers(sessionId)
            )
        }
    }

    private fun attachTemplateToBoard(templateModel: AssessmentTemplateModel) {
        val attachDto =
            AttachTemplateDto(
                templateId = templateModel.id,
                sessionId = sessionId,
            )
        viewModelScope.launch(Dispatchers.IO) {
            initResponse(
                assessmentAttachResponse,
                assessmentRepository.attachTemplateToBoard(attachDto)
            )
            // Runs even after a failed attach, because initResponse reports failures without
            // throwing.
            initResponse(assessmentsResponse, assessmentRepository.getAssessments(sessionId))
        }
    }

    private suspend fun <T> initResponse(
        property: MutableSharedFlow<T>,
        result: UiResponse<T>
    ) {
        // Any other result type emits nothing.
        if (result is UiResponse.Success) {
            property.emit(result.data)
        } else if (result is UiResponse.Failure) {
            errorResourceState.emit(result.errorStringRes)
        }
    }
}
