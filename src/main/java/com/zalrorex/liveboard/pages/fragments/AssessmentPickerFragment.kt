/*
 * Lists the assessment papers for the current board and opens the chosen one in an
 * AssessmentBoardFragment through the parent fragment manager. onViewCreated first needs the
 * board's server id: it copies it into the picker view model, then sets up views, click listeners
 * and observers; if the id is null the host activity is finished instead. Owners observe the
 * assessments list, template choices from the parent-scoped template view model and attach
 * results, which refresh the list and open the new paper. Other users observe only solved papers.
 * Each open event from the board view model asks the picker view model to reload the list.
 */
package com.zalrorex.liveboard.pages.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentAssignmentPickerBinding
import com.zalrorex.liveboard.databinding.ListItemLayoutRecyclerItemBinding
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.contains
import com.zalrorex.liveboard.pages.extensions.isTablet
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.navigateWithoutAddStack
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.pages.fragments.assessments.AssessmentTemplatesDialog
import com.zalrorex.liveboard.pages.fragments.assessments.AssessmentTemplatesViewModel
import com.zalrorex.liveboard.pages.viewHolders.AssignmentHolder
import com.zalrorex.liveboard.pages.viewModels.AssessmentPickerViewModel
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import kotlinx.coroutines.flow.filterNotNull

class AssessmentPickerFragment : Fragment() {

    /**
     * Activity-scoped, so every fragment in the activity sees the same board; its isOwner() result
     * picks the role-specific branch in most methods below.
     */
    private val boardViewModel: BoardViewModel by activityViewModels()

    // Shared with the parent fragment so the selected template reaches this picker
    private val templateViewModel: AssessmentTemplatesViewModel by viewModels(
        ownerProducer = {
            requireParentFragment()
        }
    )
    private val viewModel: AssessmentPickerViewModel by viewModels()
    /**
     * Set in onCreateView and cleared in onDestroyView. The init methods receive it as a non-null
     * parameter, which their collector lambdas capture.
     */
    private var binding: FragmentAssignmentPickerBinding? = null
    /**
     * Created in initViews, which runs before initObservers in the same call, so the !! uses in
     * the collectors find it set.
     */
    private var assignmentAdapter: SingleSelectableAdapter<AssessmentPaperModel, AssignmentHolder>? =
        null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mBinding = FragmentAssignmentPickerBinding.inflate(inflater, container, false)
        binding = mBinding
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The session id is assigned before any observer is registered, so refreshes and template
        // attaches triggered later use this board's session.
        boardViewModel.board.serverId?.run {
            viewModel.sessionId = this
            binding?.let {
                initViews(it)
                initListeners(it)
                initObservers(it)
            }
        } ?: run {
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the view binding must not be held after the view
        // is gone.
        binding = null
    }


    private fun initViews(binding: FragmentAssignmentPickerBinding) {
        // Selection is turned off here, and clicks from both the adapter and each holder go to
        // onItemClick.
        assignmentAdapter = SingleSelectableAdapter(
            onItemClick = ::onItemClick,
            isSelectable = false,
            createViewHolder = { parent ->
                AssignmentHolder(
                    ListItemLayoutRecyclerItemBinding.inflate(layoutInflater, parent, false),
                    ::onItemClick
                )
            }
        )
        binding.assignmentRecyclerView.adapter = assignmentAdapter
        // Non-owners see only the bare empty view, with no description and no way to start the
        // template flow from it.
        if (!boardViewModel.isOwner()) {
            binding.emptyView.description.isGone = true
            binding.emptyView.actionButton.isGone = true
        }
    }

    private fun initListeners(binding: FragmentAssignmentPickerBinding) {
        binding.closeButton.setOnClickListener {
            LogUtils.log(binding, "Close button click")
            // The picker does not remove itself; hiding it is left to whoever observes this board
            // event.
            boardViewModel.assessmentPickerStateVisibilityEvent(false)
        }
        binding.addAssignmentButton.setOnClickListener {
            LogUtils.log(binding, "addAssignmentButton click")
            MixpanelAssessment.logAddAssessmentClick()
            showAssessmentTemplatesDialog()
        }
        binding.emptyView.actionButton.setOnClickListener {
            LogUtils.log(binding, "emptyView add button click")
            MixpanelAssessment.logAddAssessmentClick()
            showAssessmentTemplatesDialog()
        }
    }

    private fun initObservers(binding: FragmentAssignmentPickerBinding) {

        viewModel.errorResourceState.collect(viewLifecycleOwner) {
            it?.run {
                showToast(this)
            }
        }

        if (boardViewModel.isOwner()) {
            // filterNotNull drops null values, so only real responses reach the UI. An empty list
            // shows the empty view and skips submitList, so the adapter keeps its earlier items
            // behind it.
            viewModel.assessmentsResponse.filterNotNull().collect(viewLifecycleOwner) {
                val empty = it.isEmpty()
                updateAddButtonVisibility(binding, it)
                setEmptyViewVisible(binding, empty)
                if (!empty) {
                    assignmentAdapter!!.submitList(it)
                }
            }
            // Owners feed both lists into the same adapter, so whichever response arrives last
            // decides what is shown.
            viewModel.solvedPapersResponse.filterNotNull().collect(viewLifecycleOwner) {
                val empty = it.isEmpty()
                setEmptyViewVisible(binding, empty)
                if (!empty) {
                    assignmentAdapter!!.submitList(it)
                }
            }
            templateViewModel.selectedTemplate.collect(viewLifecycleOwner) {
                if (it == null) {
                    return@collect
                }
                viewModel.onSelectedTemplate(it)
            }

            // The list is reloaded so the attached paper appears, and the attached paper is then
            // opened at once.
            viewModel.assessmentAttachResponse.collect(viewLifecycleOwner) {
                viewModel.onListRefresh(boardViewModel.isOwner())
                navigateToAssessmentScreen(it)
            }
        } else {
            viewModel.solvedPapersResponse.filterNotNull().collect(viewLifecycleOwner) {
                val empty = it.isEmpty()
                setEmptyViewVisible(binding, empty)
                if (!empty) {
                    assignmentAdapter!!.submitList(it)
                }
            }
        }

        boardViewModel.openCloseAssessmentPickerEvent.collect(viewLifecycleOwner) {
            // Only true (picker opened) does anything; false is ignored.
            if (it) {
                // Clear the selection unless an assessment board is currently shown
                if (!parentFragmentManager.contains(AssessmentBoardFragment::class)) {
                    if (assignmentAdapter?.selectedItems?.isNotEmpty() == true) {
                        assignmentAdapter?.resetSelectedItems()
                    }
                }
                viewModel.onListRefresh(boardViewModel.isOwner())
            }
        }
    }

    private fun updateAddButtonVisibility(
        binding: FragmentAssignmentPickerBinding,
        it: List<AssessmentPaperModel>
    ) {
        // isInvisible keeps the button's space in the layout. For example, an owner with 3 papers
        // gets false, so the button is visible; with 0 papers it is hidden, and the empty view's
        // action button is offered instead.
        binding.addAssignmentButton.isInvisible =
            !(it.isNotEmpty() && boardViewModel.isOwner())
    }

    private fun setEmptyViewVisible(binding: FragmentAssignmentPickerBinding, it: Boolean) {
        binding.emptyView.root.isVisible = it
    }

    /**
     * Logs a different analytics event for owners and for students, then opens the paper the same
     * way for both.
     */
    private fun onItemClick(i: Int, account: AssessmentPaperModel) {
        LogUtils.log(this, "onItemClick  id = ${account.id}")
        if (boardViewModel.isOwner()) {
            MixpanelAssessment.logAssessmentSelect(account.id)
        } else {
            MixpanelAssessment.logAssessmentPaperSelected(account.id)
        }
        navigateToAssessmentScreen(account)
    }


    private fun navigateToAssessmentScreen(model: AssessmentPaperModel) {
        LogUtils.log(this, "navigateToAssessmentScreen")
        // Owners always get Tutor, whatever the status. For a student, a COMPLETED status or
        // isSubmitted == true gives Finished, and anything else gives ToStart.
        val contentType =
            if (boardViewModel.isOwner()) {
                ContentType.Tutor
            } else if (model.status == AssessmentPaperStatus.COMPLETED || model.isSubmitted) {
                ContentType.Student.Finished
            } else {
                ContentType.Student.ToStart
            }
        // The paper id and content type are passed under the keys "arg.template" and
        // "arg.content_type", which the board fragment must use to read them.
        navigateWithoutAddStack(
            R.id.assessment_container,
            AssessmentBoardFragment(),
            parentFragmentManager,
            bundleOf(
                "arg.template" to model.id,
                "arg.content_type" to contentType
            )
        )
    }

    private fun showAssessmentTemplatesDialog() {
        LogUtils.log(this, "showAssessmentTemplatesDialog")
        // On non-tablet devices the picker is hidden before the dialog opens; on tablets both stay
        // on screen.
        if (!isTablet) {
            boardViewModel.assessmentPickerStateVisibilityEvent(false)
        }
        navigate(R.id.rootView, AssessmentTemplatesDialog(), parentFragmentManager)
    }

}
