/*
 * Shows the assessment templates in a grid that reloads from the view model on every resume and on
 * pull-to-refresh, and opens a dashboard for the tapped template. In onViewCreated the observer,
 * the refresh listener and the grid with its adapter are set up. Each response from the view
 * model's template flow reaches onAssessmentTemplatesResponse, which stops the refresh spinner and
 * then fills the adapter, shows the empty view or toasts the failure. The binding is kept in a
 * nullable field, so callbacks check that the view still exists.
 */
package com.zalrorex.liveboard.pages.fragments.assessments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentAssessmentTemplatesBinding
import com.zalrorex.liveboard.databinding.ItemCardInfoBinding
import com.zalrorex.liveboard.domain.data.AssessmentTemplateModel
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.isLandscape
import com.zalrorex.liveboard.pages.extensions.isTablet
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.assessment.dashboard.AssessmentDashboardFragment
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder
import com.zalrorex.liveboard.widget.PaddingItemDecoration
import kotlinx.coroutines.flow.filterNotNull

class AssessmentTemplatesFragment : Fragment() {

    private val viewModel: AssessmentTemplatesViewModel by viewModels()

    /**
     * Set in onCreateView; later callbacks reach it through safe calls, so a missing view makes
     * them do nothing.
     */
    private var binding: FragmentAssessmentTemplatesBinding? = null

    /**
     * Created in initViews; the non-empty success branch dereferences it with !!, so it must exist
     * before such a response is handled.
     */
    private var adapter: SimpleAdapter<AssessmentTemplateModel, SimpleViewHolder<AssessmentTemplateModel>>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAssessmentTemplatesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The three setup steps run only when the binding is present, which it is after
        // onCreateView.
        binding?.let {
            initObservers()
            initListeners(it)
            initViews(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Syncing here reloads the templates each time the fragment comes back to the foreground,
        // for example when returning from the dashboard.
        viewModel.syncAssessmentTemplates()
    }

    private fun initObservers() {
        // filterNotNull drops null values, so the handler only sees real responses; collecting
        // with viewLifecycleOwner ties the collection to the view's lifetime.
        viewModel.assessmentTemplates.filterNotNull().collect(viewLifecycleOwner, ::onAssessmentTemplatesResponse)
    }

    private fun initListeners(binding: FragmentAssessmentTemplatesBinding) {
        with(binding) {
            refreshLayout.setOnRefreshListener {
                context?.apply {
                    // When offline the sync is skipped, so the spinner must be stopped here,
                    // because no response will arrive to stop it in onAssessmentTemplatesResponse.
                    if (hasNetworkConnection(this)) {
                        viewModel.syncAssessmentTemplates()
                    } else {
                        showDashboardSnackBar(this@AssessmentTemplatesFragment, R.string.error_no_connection)
                        refreshLayout.isRefreshing = false
                    }
                }
            }
        }
    }

    private fun initViews(binding: FragmentAssessmentTemplatesBinding) {
        // Gives 1 column on a phone in portrait, 2 on a phone in landscape, 2 on a tablet in
        // portrait and 3 on a tablet in landscape.
        var spanCount = if (isLandscape) 2 else 1
        if (isTablet) {
            spanCount += 1
        }
        val layoutManager = GridLayoutManager(context, spanCount)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter?.getItemViewType(position) == 0) {
                    // Items of view type 0 take a single column, all others the full row
                    1
                } else {
                    // Returning the whole span count makes the item fill the row, e.g. all 3
                    // columns on a landscape tablet.
                    layoutManager.spanCount
                }
            }
        }
        adapter = SimpleAdapter(
            items = mutableListOf(),
            onItemClick = ::onItemClick
        ) { parent ->
            AssessmentTemplatesViewHolder(ItemCardInfoBinding.inflate(layoutInflater, parent, false).root)
        }
        binding.assessmentList.let {
            it.adapter = adapter
            it.layoutManager = layoutManager
            it.addItemDecoration(PaddingItemDecoration(dpToPixel(4f, requireContext())))
        }
    }

    private fun onAssessmentTemplatesResponse(response: UiResponse<List<AssessmentTemplateModel>>) {
        // The spinner is stopped before the branch, so it stops whatever the outcome.
        binding?.refreshLayout?.isRefreshing = false
        when (response) {
            is UiResponse.Success -> {
                if (response.data.isNotEmpty()) {
                    binding?.emptyView?.visibility = View.GONE
                    adapter!!.submitList(response.data)
                } else {
                    // Submitting the empty list clears earlier items before the empty view
                    // appears; the elvis return leaves the handler if the view is gone.
                    adapter?.submitList(response.data)
                    showEmptyView(binding ?: return)
                }
            }
            is UiResponse.Failure -> {
                // A failure without a string resource shows nothing to the user.
                response.errorStringRes?.also { showToast(this, it) }
            }
            else -> {}
        }
    }

    private fun showEmptyView(binding: FragmentAssessmentTemplatesBinding) = with(binding.emptyView) {
        visibility = View.VISIBLE
        setTitle(getString(R.string.assessment_empty_view_title_dashboard))
        setSubTitle(getString(R.string.assessment_empty_view_description_dashboard))
        hideActionButton()
        hideCursors()
        setTitleImage(icon = R.drawable.ic_checked_dots_burger)
    }

    private fun onItemClick(position: Int, data: AssessmentTemplateModel) {
        LogUtils.log(this, "onItemClick position = $position")
        MixpanelAssessment.logAssessmentTemplatesItemClick(data.id)
        // Puts the dashboard in the rootView container, passing the template id in its arguments
        // under the key arg.assessment_id.
        navigate(
            containerViewId = R.id.rootView,
            destinationFragment = AssessmentDashboardFragment(),
            args = bundleOf("arg.assessment_id" to data.id)
        )
    }

    companion object {
        fun newInstance() = AssessmentTemplatesFragment()
    }
}
