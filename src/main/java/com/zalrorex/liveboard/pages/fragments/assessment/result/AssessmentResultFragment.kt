/*
 * Shows the list of participants' papers for an assessment, inside a parent board fragment, and
 * shares a view model scoped to that parent. When the view is created, it copies the parent's
 * assessment id into its own view model, then either switches to the finished state or requests
 * the papers. Responses from the ongoing request fill the adapter, and once every paper is
 * submitted, polling stops and the parent is flagged. A reset-polling event from the parent runs a
 * one-off state check that either finishes the assessment or asks for confirmation. Tapping a
 * participant opens a board fragment in finished-student mode in the parent's container.
 */
package com.zalrorex.liveboard.pages.fragments.assessment.result

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentAssessmentResultBinding
import com.zalrorex.liveboard.databinding.ItemAssessmentParticipantBinding
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.pages.dialogs.AssessmentEndWarningDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.createRoundedDrawable
import com.zalrorex.liveboard.pages.extensions.navigateWithoutAddStack
import com.zalrorex.liveboard.pages.extensions.setRoundedBackground
import com.zalrorex.liveboard.pages.fragments.assessment.AssessmentParticipantHolder
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardViewModel
import com.zalrorex.liveboard.pages.fragments.assessment.dashboard.AssessmentParticipantAdapter
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class AssessmentResultFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the view hierarchy is not held once the
     * view is gone; the non-null assertion in onCreateView relies on the assignment just before
     * it.
     */
    private var binding: FragmentAssessmentResultBinding? = null
    private val viewModel: AssessmentResultViewModel by viewModels()
    /**
     * Scoped to the parent fragment, so this fragment shares the assessment id, paper model,
     * areAllSubmitted flag and events with the parent; requireParentFragment throws if this
     * fragment is not nested in another fragment.
     */
    private val assessmentViewModel: AssessmentBoardViewModel by viewModels(
        ownerProducer = { requireParentFragment() },
    )

    /**
     * Created in initViews and dropped together with the binding in onDestroyView.
     */
    private var participantsAdapter: SimpleAdapter<AssessmentPaperModel, AssessmentParticipantHolder>? =
        null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAssessmentResultBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.let {
            initViews(it)
            initObservers()
        }

        // Fetch only while the fragment-scoped view model has no assessment id yet. A retained
        // view model still holds its earlier state, so the load is not repeated.
        if (viewModel.assessmentId == null) {
            getParticipantsPapers()
        }
    }

    private fun getParticipantsPapers() {
        // Without an id there is nothing to load, so the parent is asked to exit and no request is
        // made.
        viewModel.assessmentId = assessmentViewModel.assessmentId
        if (viewModel.assessmentId == null) {
            assessmentViewModel.performExit()
            return
        }
        // A null paper model makes this comparison false, so in that case the papers are requested
        // rather than treated as finished.
        val isAlreadyFinished = assessmentViewModel.assessmentPaperModel?.status == AssessmentPaperStatus.COMPLETED
        if (isAlreadyFinished) {
            viewModel.onFinishedPaperEvent()
        } else {
            viewModel.getAssessmentPapers()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        participantsAdapter = null
        binding = null
    }

    private fun initViews(binding: FragmentAssessmentResultBinding) {
        setViewBackgrounds(binding)
        initParticipantsAdapter(binding)
    }

    private fun initObservers() {
        // Null values are skipped. Because all() is true for an empty list, an empty successful
        // result also stops polling and marks everyone as submitted. A failure stops polling, and
        // a toast appears only when the failure carries a string resource.
        viewModel.onGoingAssessmentResponse
            .filterNotNull()
            .collect(viewLifecycleOwner) { response ->
                if (response is UiResponse.Success) {
                    participantsAdapter?.submitList(response.data)
                    if (response.data.all { it.isSubmitted }) {
                        viewModel.terminateOnGoingPolling()
                        assessmentViewModel.areAllSubmitted = true
                    }
                } else if (response is UiResponse.Failure) {
                    viewModel.terminateOnGoingPolling()
                    response.errorStringRes?.let {
                        showToast(it)
                    }
                }
            }

        // Finishes the assessment when everyone has submitted, otherwise asks for confirmation
        assessmentViewModel.resetPollingEvent.collect(viewLifecycleOwner) {
            // This runs in the view's lifecycle scope, so the state request is cancelled along
            // with the view. A null response is ignored.
            viewLifecycleOwner.lifecycleScope.launch {
                val response = viewModel.getAssessmentCurrentState() ?: return@launch
                // The dialog is shown through the parent's fragment manager, so it is attached to
                // the parent rather than to this child fragment.
                if (response is UiResponse.Success) {
                    if (response.data.all { it.isSubmitted }) {
                        assessmentViewModel.areAllSubmitted = true
                        viewModel.terminateOnGoingPolling()
                        assessmentViewModel.finishAssessment()
                    } else {
                        AssessmentEndWarningDialog()
                            .show(
                                parentFragmentManager,
                                AssessmentEndWarningDialog::class.java.simpleName
                            )
                    }
                } else if (response is UiResponse.Failure) {
                    response.errorStringRes?.let {
                        showToast(it)
                    }
                }
            }
        }

        // Each non-null emission puts this view model in the finished state, which is the same
        // path taken at load time for a paper that is already completed.
        assessmentViewModel.assessmentFinished
            .filterNotNull()
            .collect(viewLifecycleOwner) {
                viewModel.onFinishedPaperEvent()
            }
    }

    private fun initParticipantsAdapter(binding: FragmentAssessmentResultBinding) {
        // The trailing lambda builds each holder, and its parameter is the parent ViewGroup, which
        // is passed to inflate with attachToRoot set to false.
        participantsAdapter = AssessmentParticipantAdapter(
            itemClickListener = this::onItemClick
        ) {
            AssessmentParticipantHolder(
                ItemAssessmentParticipantBinding.inflate(
                    layoutInflater,
                    it,
                    false
                )
            )
        }
        binding.participantsRecyclerView.adapter = participantsAdapter
    }

    private fun onItemClick(position: Int, model: AssessmentPaperModel) {
        LogUtils.log(this, "onItemClick id = ${model.id}")
        MixpanelAssessment.logOpenAssessmentPaperResultClick(model.id)
        // A paper opens when it is submitted or no longer in progress; for example, an
        // in-progress, unsubmitted paper shows the not-finished toast instead.
        if (model.isSubmitted || !model.isStatusInProgress) {
            // The parent fragment's view id is used as the target container; if there is no parent
            // fragment, nothing happens.
            parentFragment?.let {
                navigateWithoutAddStack(
                    containerViewId = it.id,
                    destinationFragment = AssessmentBoardFragment(),
                    args = bundleOf(
                        "arg.paper" to model,
                        "arg.content_type" to ContentType.Student.Finished
                    )
                )
            }
        } else {
            showToast(R.string.msg_participant_not_finished_assessment)
        }
    }

    private fun setViewBackgrounds(binding: FragmentAssessmentResultBinding) {
        binding.root.setRoundedBackground(
            colorAttribute = R.attr.colorBG4,
            cornerRadiusDimen = R.dimen.participants_result_corner_radius
        )
        // Only the top corners are rounded, with the same radius as the root, so the header's
        // upper edge follows the root's rounded outline.
        binding.topContainer.background = binding.root.context.createRoundedDrawable(
            fillColorAttr = R.attr.colorBG2,
            topLeft = R.dimen.participants_result_corner_radius,
            topRight = R.dimen.participants_result_corner_radius,
        )
    }
}
