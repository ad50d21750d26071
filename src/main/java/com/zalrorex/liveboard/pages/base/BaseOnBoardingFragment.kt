/*
 * Shows the steps of a FeatureTour either as a dialog or embedded in the screen, and picks its
 * behaviour by whether `dialog` is null. Embedded, it builds a horizontal snapping pager with a
 * page indicator row. As a dialog, it moves through steps with previous and next buttons and loads
 * each step's image with Coil into one image view. currentPageIndex and shouldSendCompletedEvent
 * survive recreation through the saved state, and featureTour must be set before onViewCreated for
 * any step to appear. Reaching the last step, by swipe or by next, calls the subclass's
 * sendCompletedEvent.
 */
package com.zalrorex.liveboard.pages.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.OriginalSize

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentFeatureOnBoardingBinding
import com.zalrorex.liveboard.databinding.ItemFeatureOnBoardingBinding
import com.zalrorex.liveboard.databinding.ItemPageIndicatorBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.adapters.SimpleAdapter
import com.zalrorex.liveboard.pages.adapters.SimpleSelectableAdapter
import com.zalrorex.liveboard.pages.extensions.lockOnPortraitOrientation
import com.zalrorex.liveboard.pages.extensions.setTransparentStatusBar
import com.zalrorex.liveboard.pages.viewHolders.FeatureOnBoardingItemHolder
import com.zalrorex.liveboard.pages.viewHolders.PageIndicatorViewHolder
import com.zalrorex.liveboard.persistence.models.FeatureTour
import com.zalrorex.liveboard.persistence.models.Step
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.SnapOnScrollListener

abstract class BaseOnBoardingFragment : BaseDialogFragment() {

    companion object {

        private const val STATE_PAGE_INDEX = "state.page_index"
        private const val STATE_SHOULD_SEND_COMPLETED_EVENT = "state.should_send_completed_event"

    }

    /**
     * Index of the shown step. It is restored in onViewCreated, moved by swipes and buttons, and
     * the button guards keep it within 0 to steps.size - 1.
     */
    var currentPageIndex = 0
        protected set

    protected lateinit var accountsPreferences: AccountPreferences
    protected lateinit var accountTaskExecutor: AccountTaskExecutor

    /**
     * The base class only saves and restores this flag; subclasses decide what it means.
     */
    protected var shouldSendCompletedEvent = true
    protected var featureTour: FeatureTour? = null

    protected var binding: FragmentFeatureOnBoardingBinding? = null

    private var onBoardingItemsAdapter: SimpleAdapter<Step, FeatureOnBoardingItemHolder>? = null
    private var pageIndicatorAdapter: SimpleSelectableAdapter<Any, PageIndicatorViewHolder>? = null
    /**
     * Pending image request for the dialog. It is disposed before each new request so a late
     * response for an earlier step cannot overwrite the current image.
     */
    private var imageDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accountsPreferences = AccountPreferencesFactory.accountsPreferences
        accountTaskExecutor = AccountTaskExecutor.getInstance(requireActivity().application)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireActivity(), R.style.LargeDialog).also {
            // The transparent background lets the layout draw its own shape inside the large
            // dialog window.
            it.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // With no dialog the fragment is shown embedded, so it sets up the status bar and
        // orientation itself.
        if (dialog == null) {
            setTransparentStatusBar()
            lockOnPortraitOrientation()
        }

        val binding = FragmentFeatureOnBoardingBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring before the first step is shown makes the title, description and buttons match
        // the saved index.
        if (savedInstanceState != null) {
            currentPageIndex = savedInstanceState.getInt(STATE_PAGE_INDEX)
            shouldSendCompletedEvent =
                savedInstanceState.getBoolean(STATE_SHOULD_SEND_COMPLETED_EVENT)
        }

        // Only embedded mode builds the pager and indicator, so in dialog mode both adapters stay
        // null.
        if (dialog == null) {
            initPageIndicator()
            initImagesRecyclerView()
        }

        // A tour with no steps, or one shorter than the saved index, shows no step here.
        featureTour?.steps?.getOrNull(currentPageIndex)?.let { updatePageInfo(it) }

        initClickListeners()
        updateButtonsState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PAGE_INDEX, currentPageIndex)
        outState.putBoolean(STATE_SHOULD_SEND_COMPLETED_EVENT, shouldSendCompletedEvent)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Dismissing the dialog by back press or outside touch reaches the same subclass hook as
        // the cancel button.
        onCancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the binding is cleared, every binding?.apply helper below does nothing.
        binding = null
    }

    abstract fun onCancel()

    abstract fun onActionButtonClick()

    abstract fun sendCompletedEvent()

    /**
     * The indicator gets one placeholder item per step because it only needs a count. Since both
     * adapters are null in dialog mode, this only changes the embedded view.
     */
    fun reloadStepsList(steps: List<Step>) {
        onBoardingItemsAdapter?.items = steps
        pageIndicatorAdapter?.items = steps.map { Any() }
    }

    fun exit() {
        // A non-null dialog means it was shown as a dialog; otherwise the fragment is removed by
        // popping the parent back stack.
        if (dialog != null) {
            dialog?.dismiss()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    private fun initImagesRecyclerView() = binding?.pager?.apply {
        // Prepare adapter
        onBoardingItemsAdapter = SimpleAdapter((featureTour?.steps ?: emptyList())) {
            val itemBinding = ItemFeatureOnBoardingBinding.inflate(
                layoutInflater, it, false
            )
            FeatureOnBoardingItemHolder(itemBinding)
        }

        // Configure recycler view
        setHasFixedSize(true)
        setItemViewCacheSize(3)
        adapter = onBoardingItemsAdapter
        layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        // Add snap behaviour
        val snapHelper = PagerSnapHelper().also { it.attachToRecyclerView(this) }
        // The callback receives the snapped position. For example, with 4 steps, snapping to
        // position 3 updates the text, selects the fourth indicator and sends completion.
        addOnScrollListener(SnapOnScrollListener(snapHelper, RecyclerView.HORIZONTAL) { position ->
            val steps = featureTour?.steps ?: return@SnapOnScrollListener
            currentPageIndex = position
            updatePageInfo(steps[position])
            // The `!!` relies on initPageIndicator having run before this method in onViewCreated.
            pageIndicatorAdapter!!.setSelectedItemPosition(position)

            // Track step completed
            if (currentPageIndex == steps.size - 1) {
                sendCompletedEvent()
            }
        })
    }

    private fun initPageIndicator() = binding?.pagerIndicator?.apply {
        val layoutInflater = LayoutInflater.from(requireContext())
        pageIndicatorAdapter = SimpleSelectableAdapter(
            items = (featureTour?.steps?.map { Any() } ?: emptyList())
        ) {
            PageIndicatorViewHolder(
                ItemPageIndicatorBinding.inflate(layoutInflater, it, false)
            )
        }

        adapter = pageIndicatorAdapter
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
    }

    private fun initClickListeners() = binding?.apply {
        cancelButton.setOnClickListener {
            onCancel()
            exit()
        }
        actionButton.setOnClickListener {
            onActionButtonClick()
        }
        previousButton?.setOnClickListener {
            featureTour?.steps?.let {
                // At index 0 the click is ignored, so the index never goes negative.
                if (currentPageIndex <= 0) {
                    return@let
                }
                currentPageIndex--
                updatePageInfo(it[currentPageIndex])
                updateButtonsState()
            }
        }
        nextButton?.setOnClickListener {
            featureTour?.steps?.let { steps ->
                if (currentPageIndex >= steps.size - 1) {
                    return@let
                }

                currentPageIndex++
                updatePageInfo(steps[currentPageIndex])
                updateButtonsState()

                // Track completion event
                if (currentPageIndex == steps.size - 1) {
                    sendCompletedEvent()
                }
            }
        }
    }

    private fun updatePageInfo(step: Step) = binding?.apply {
        title.text = step.title
        info.text = step.description
        // Embedded, only the text changes, because the pager cells show the images and no fraction
        // is shown.
        if (dialog == null) {
            return@apply
        }

        val steps = featureTour?.steps ?: return@apply
        // For example, index 0 of 5 steps fills the fraction with 1 and 5.
        pageIndicator?.text = getString(R.string.text_and_fraction, currentPageIndex + 1, steps.size)
        imageView?.apply {
            imageDisposable?.dispose()
            val imageUrl = step.imageUrls.androidLarge
            imageDisposable = Coil.imageLoader(context).enqueue(
                (ImageRequest.Builder(context).data(imageUrl).target(this)).apply {
                    // OriginalSize asks Coil for the full-resolution image instead of scaling it
                    // to the view's size.
                    size(OriginalSize)
                    placeholder(R.drawable.av_progress_indeterminate)
                }.build()
            )
        }
    }

    private fun updateButtonsState() = binding?.apply {
        previousButton?.isEnabled = currentPageIndex > 0
        // With no tour the size is 0, so the limit is -1 and next stays disabled. With 3 steps,
        // next is enabled only at indices 0 and 1.
        nextButton?.isEnabled = currentPageIndex < (featureTour?.steps?.size ?: 0) - 1
    }
}
