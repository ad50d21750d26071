/*
 * Shows a dialog listing published assessment templates, taken from a view model shared with the
 * parent fragment, and lets the user pick one to pass back to that view model. onViewCreated sets
 * things up in a fixed order: observers (which also request a template sync), then the adapter and
 * list, then the buttons. The binding and adapter exist only between onCreateView and
 * onDestroyView. Tapping a card moves the single selection, and the add button sends the selected
 * template to the view model and closes the dialog.
 */
package com.zalrorex.liveboard.pages.fragments.assessments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogAssessmentTemplatesBinding
import com.zalrorex.liveboard.databinding.ItemCardInfoBinding
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.TemplateStatus
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.setDialogSize
import com.zalrorex.liveboard.pages.extensions.setDialogStyle
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.widget.PaddingItemDecoration
import kotlinx.coroutines.flow.filterNotNull

class AssessmentTemplatesDialog : DialogFragment() {

    private var binding: DialogAssessmentTemplatesBinding? = null
    private var assessmentTemplatesAdapter: SingleSelectableAdapter<AssessmentTemplateModel, AssessmentTemplatesViewHolder>? =
        null

    // The view model is shared with the parent fragment
    private val viewModel: AssessmentTemplatesViewModel by viewModels(ownerProducer = { requireParentFragment() })

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The root is not attached here because the fragment manager attaches the returned view
        // itself.
        binding = DialogAssessmentTemplatesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dialog is null when this fragment is shown without its own dialog window, so dialog
        // styling and sizing are applied only when a window exists.
        if (dialog != null) setDialogStyle()
        // A non-null local copy is passed to each init method so none of them has to unwrap the
        // nullable field.
        val binding = binding ?: return
        initObservers(binding)
        initViews(binding)
        initListeners(binding)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) setDialogSize()
    }

    /**
     * Both references point into the destroyed view hierarchy, so they are dropped here, and every
     * later access must handle null.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        assessmentTemplatesAdapter = null
    }

    private fun initViews(binding: DialogAssessmentTemplatesBinding) {
        assessmentTemplatesAdapter =
            SingleSelectableAdapter<AssessmentTemplateModel, AssessmentTemplatesViewHolder>(
                onItemClick = ::onItemClick,
                createViewHolder = {
                    val binding = ItemCardInfoBinding.inflate(layoutInflater, it, false)
                    AssessmentTemplatesViewHolder(binding.root)
                },
            )

        binding.assessmentRecyclerView.apply {
            adapter = assessmentTemplatesAdapter
            addItemDecoration(PaddingItemDecoration(dpToPixel(4f, requireContext())))
        }
    }

    private fun initListeners(binding: DialogAssessmentTemplatesBinding) {
        binding.closeButton.setOnClickListener {
            navigateUp(parentFragmentManager)
        }
        binding.cancelButton.setOnClickListener {
            navigateUp(parentFragmentManager)
        }
        // The first selected template is used. If nothing is selected, a retry toast is shown
        // instead, and the dialog closes in both cases.
        binding.addButton.setOnClickListener {
            LogUtils.log(binding, "addButton click")
            val adapter = assessmentTemplatesAdapter ?: return@setOnClickListener
            val template = adapter.selectedItems.firstOrNull()
            if (template != null){
                MixpanelAssessment.logCreateAssessmentClick(template.id)
                viewModel.onActionButtonClick(template)
            } else {
                showToast(R.string.please_try_again)
            }
            navigateUp(parentFragmentManager)
        }
    }

    private fun initObservers(binding: DialogAssessmentTemplatesBinding) {
        // A sync is requested every time the view is created. Null values from the flow are
        // skipped, so only real responses reach the handler.
        viewModel.syncAssessmentTemplates()
        viewModel.assessmentTemplates
            .filterNotNull()
            .collect(viewLifecycleOwner) { response ->
                if (response is UiResponse.Success) {
                    // Only PUBLISHED templates are listed; for example, three templates with one
                    // unpublished leave two cards.
                    val templates = response.data.filter {
                        it.status == TemplateStatus.PUBLISHED
                    }
                    // With no published templates, the empty card is set up and shown, and adding
                    // is disabled because there is nothing to select.
                    if (templates.isEmpty()) {
                        val emptyItemView = binding.emptyCardItemView
                        emptyItemView.isVisible = true
                        emptyItemView.setTitleImage(R.drawable.ic_checked_dots_burger)
                        emptyItemView.setTitle(getString(R.string.assessment_empty_view_title))
                        emptyItemView.setSubTitle(getString(R.string.assessment_empty_view_description))
                        emptyItemView.hideActionButton()
                        emptyItemView.hideCursors()
                        binding.addButton.isEnable = false
                    } else {
                        // The first template is preselected, so the add button has a selection
                        // before the user taps anything.
                        assessmentTemplatesAdapter!!.submitListAndSelectFirst(templates)
                    }
                } else if (response is UiResponse.Failure) {
                    // A failure without its own string resource falls back to the generic
                    // unknown-error text.
                    val errorMessage = response.errorStringRes?.let {
                        getString(it)
                    } ?: getString(R.string.error_unknown)
                    showToast(errorMessage)
                }
            }
    }

    /**
     * Selection is tracked by adapter position; the clicked item itself is not used.
     */
    private fun onItemClick(position: Int, item: AssessmentTemplateModel) {
        assessmentTemplatesAdapter?.setSelectedItem(position)
    }
}
