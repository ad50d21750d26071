/*
 * Loads the template for one assessment and exposes the repository's response as a read-only state
 * flow that starts as null. setParametersFromArguments must run before getTemplate, because the
 * lateinit id is read inside the launched coroutine.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.dashboard

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.data.TemplateModel
import com.zalrorex.liveboard.domain.manager.AssessmentRepository
import com.zalrorex.liveboard.domain.manager.UiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class AssessmentDashBoardViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AssessmentRepository(getApplication())
    private val _templateResponse = MutableStateFlow<UiResponse<TemplateModel>?>(null)
    val templateResponse = _templateResponse.asStateFlow()
    private lateinit var assessmentId: String

    fun setParametersFromArguments(arguments: Bundle){
        // The non-null assertion throws if the bundle has no string under this key.
        assessmentId = arguments.getString("arg.assessment_id")!!
    }

    fun getTemplate() {
        // The repository call runs on the IO dispatcher, and the flow value is set from that
        // coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            val response = repository.getTemplate(assessmentId)
            _templateResponse.value = response
        }
    }
}
