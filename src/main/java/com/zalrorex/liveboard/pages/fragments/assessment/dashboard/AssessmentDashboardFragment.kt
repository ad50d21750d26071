/*
 * Shows one assessment template as a title, a question-count subtitle and a list of questions.
 * onCreate hands the fragment arguments to the view model and leaves the screen if that fails.
 * onViewCreated builds the question adapter, wires the click listeners, asks the view model for
 * the template and collects its non-null responses against the view lifecycle. A success fills the
 * adapter and both texts, while a failure may show a toast. The binding and the adapter live in
 * nullable fields that onDestroy clears.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentAssessmentDashboardBinding
import com.zalrorex.liveboard.databinding.ItemQuestionBinding
import com.zalrorex.liveboard.domain.data.QuestionModel
import com.zalrorex.liveboard.domain.data.TemplateModel
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.fragments.assessment.AssessmentViewHolder
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.showToast
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull

class AssessmentDashboardFragment : Fragment() {

    private val viewModel: AssessmentDashBoardViewModel by viewModels()

    /**
     * Set in onCreateView and cleared in onDestroy, so code after that point reaches it through
     * ?.let.
     */
    private var binding: FragmentAssessmentDashboardBinding? = null

    /**
     * Created in initViews; updateUi dereferences it with !!, so it must exist before any template
     * response arrives.
     */
    private var questionsAdapter: SimpleAdapter<QuestionModel, SimpleViewHolder<QuestionModel>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // requireArguments throws when no arguments bundle is attached, and any exception from
            // parsing is caught below.
            viewModel.setParametersFromArguments(requireArguments())
        } catch (ignored: Exception) {
            // Invalid or missing arguments: stop pending work and leave the screen
            viewModel.viewModelScope.cancel()
            exit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAssessmentDashboardBinding.inflate(inflater, container, false)
        // The field was assigned on the line above, so the !! cannot fail here.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initViews creates the adapter before initObservers can deliver a response
        // into updateUi.
        binding?.let {
            initViews(it)
            initListeners(it)
            initObservers()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
        questionsAdapter = null
    }

    private fun initViews(binding: FragmentAssessmentDashboardBinding) {
        questionsAdapter = SimpleAdapter(
            mutableListOf(),
            createViewHolder = {
                AssessmentViewHolder(
                    binding = ItemQuestionBinding.inflate(layoutInflater, it, false),
                    contentType = ContentType.Dashboard
                )
            }
        )

        binding.questionsRecyclerView.adapter = questionsAdapter
    }

    private fun initListeners(binding: FragmentAssessmentDashboardBinding) {
        binding.root.setOnClickListener { hideKeyboard() }
        binding.backButton.setOnClickListener { exit() }
    }

    private fun initObservers() {
        viewModel.getTemplate()
        // filterNotNull drops null values from the flow, so onTemplateResponse only ever sees a
        // Failure or a Success.
        viewModel.templateResponse.filterNotNull().collect(viewLifecycleOwner, ::onTemplateResponse)
    }

    private fun setName(binding: FragmentAssessmentDashboardBinding, name: String) {
        binding.title.text = name
    }

    private fun setSubtitle(binding: FragmentAssessmentDashboardBinding, questions: Int) {
        // Formats the string resource with the count; for example, 5 questions passes 5 as its
        // argument.
        binding.subtitle.text = resources.getString(R.string.question_with_number, questions)
    }

    private fun onTemplateResponse(response: UiResponse<TemplateModel>) {
        when (response) {
            is UiResponse.Failure -> {
                // A failure with no string resource is dropped silently.
                response.errorStringRes?.let { showToast(it) }
            }
            is UiResponse.Success -> updateUi(response.data)
        }
    }

    private fun updateUi(templateModel: TemplateModel) {
        // The list is submitted before the texts; this throws if the adapter has already been
        // cleared.
        questionsAdapter!!.submitList(templateModel.questions)
        binding?.let { setName(it, templateModel.name) }
        binding?.let { setSubtitle(it, templateModel.questionCount) }
    }

    private fun exit() {
        // Used by the back button and by the argument-failure path in onCreate.
        navigateUp(parentFragmentManager)
    }

    companion object {
        const val ARG_ASSESSMENT_ID = "arg.assessment_id"
    }
}
