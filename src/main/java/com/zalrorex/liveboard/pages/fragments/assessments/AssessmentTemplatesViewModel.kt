/*
 * Loads assessment templates from the repository into a state flow on request, and passes clicked
 * templates on as one-off events; both coroutines end when viewModelScope is cancelled.
 */
package com.zalrorex.liveboard.pages.fragments.assessments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.domain.manager.AssessmentRepository
import com.zalrorex.liveboard.domain.manager.UiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AssessmentTemplatesViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AssessmentRepository(getApplication())
    /**
     * Null until the first load finishes, so collectors can tell "not loaded yet" apart from a
     * response.
     */
    private val mutableAssessmentTemplates =
        MutableStateFlow<UiResponse<List<AssessmentTemplateModel>>?>(null)
    val assessmentTemplates = mutableAssessmentTemplates
    /**
     * With no replay or buffer, a selection emitted while nothing collects is lost.
     */
    val selectedTemplate = MutableSharedFlow<AssessmentTemplateModel>()

    fun syncAssessmentTemplates() {
        loadAssessmentTemplates()
    }

    fun onActionButtonClick(selectedItem: AssessmentTemplateModel) {
        viewModelScope.launch {
            selectedTemplate.emit(selectedItem)
        }
    }

    private fun loadAssessmentTemplates() {
        // Each call starts a new coroutine, so with overlapping refreshes the last to finish sets
        // the value.
        viewModelScope.launch(Dispatchers.IO) {
            mutableAssessmentTemplates.value =
                repository.getAssessmentTemplates()
        }
    }
}
