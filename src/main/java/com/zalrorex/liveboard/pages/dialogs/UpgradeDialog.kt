/*
 * Shows a plan-upgrade prompt built from the "upgrade-dialog-design" variant of the Unleash
 * client, either as a floating dialog or full-screen when no dialog exists. onCreateView styles
 * the window, then onViewCreated decodes the variant payload into a title, buttons and a paged
 * slide list, wires listeners and logs analytics. The slide list and page indicator are linked
 * through the shared snapHelper and pagesAdapter fields, so initViews must fill them before
 * initListeners reads them. The success button leads on to the subscription dialog with the source
 * given to newInstance.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogUpgradeBinding
import com.zalrorex.liveboard.databinding.ItemPageIndicatorBinding
import com.zalrorex.liveboard.databinding.ItemUpgradeDialogBinding
import com.zalrorex.liveboard.network.data.DialogConfigsDto
import com.zalrorex.liveboard.network.data.UpgradeDialogDto
import com.zalrorex.liveboard.network.data.UpgradeDialogSlideDto
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.activities.BoardActivity
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.adapters.SimpleAdapter
import com.zalrorex.liveboard.pages.adapters.SimpleSelectableAdapter
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.viewHolders.PageIndicatorViewHolder
import com.zalrorex.liveboard.pages.viewHolders.UpgradeDialogSlideHolder
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.SnapOnScrollListener
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import kotlinx.serialization.builtins.nullable

class UpgradeDialog : DialogFragment() {

    companion object {
        private const val ARG_SOURCE = "arg.source"

        /**
         * The source is kept as a Parcelable argument so it survives recreation;
         * navigateToSubscriptionsScreen reads it back to build the subscription dialog.
         */
        fun newInstance(source: SubscriptionDialog.Source): UpgradeDialog {
            return UpgradeDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SOURCE, source)
                }
            }
        }
    }

    private var binding: DialogUpgradeBinding? = null
    /**
     * Set only when slides exist; while null, initListeners adds no scroll listener.
     */
    private var snapHelper: SnapHelper? = null
    /**
     * Stays null when there are fewer than two slides, so scroll callbacks then update no
     * indicator.
     */
    private var pagesAdapter: SimpleSelectableAdapter<Any, PageIndicatorViewHolder>? =
        null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogUpgradeBinding.inflate(inflater).also {


            it.root.apply {
                // The styling runs only when shown as a dialog; full-screen use keeps the layout's
                // own background. Inside this block `it` is the window and `this` is the root
                // view.
                dialog?.window?.let {
                    it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    it.requestFeature(Window.FEATURE_NO_TITLE)
                    setViewBackground(
                        this,
                        R.attr.colorBG2,
                        R.attr.colorBG5,
                        R.dimen.thin_stroke_width
                    )
                    setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DIALOG_corner_radius)

                }
            }
        }

        // Non-null here because it was assigned just above.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs first because it creates snapHelper, which initListeners checks.
        binding?.also {
            initViews(it)
            initListeners(it)
        }

        logScreenEvents()
    }

    private fun initViews(binding: DialogUpgradeBinding) {
        val dialogUpgradeDialogVariant = UnleashClient.unleashClient
            .getVariant("upgrade-dialog-design")

        val dialogSerialized = dialogUpgradeDialogVariant.payload?.valueAsString
        var dialog: UpgradeDialogDto? = null
        // If there is no payload, or it decodes to null, nothing below is filled in: the views
        // keep their layout defaults and no slides or indicator are set.
        if (dialogUpgradeDialogVariant.payload != null && dialogSerialized != null) {
            dialog = decodeToObject<UpgradeDialogDto?>(
                dialogSerialized,
                UpgradeDialogDto.serializer().nullable,
                defaultJsonConfiguration
            )
        }

        if (dialog != null) {
            // Throws if no account is current. The design name is stored on the account before the
            // analytics super properties are refreshed.
            val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!
            currentAccount.apply {
                upgradeDialogDesign = dialog.name
            }
            MixpanelService.updateSuperProperties(binding.root.context)

            // Chooses by trial eligibility: an account that can activate a trial gets
            // dialog.trial, otherwise dialog.purchase. A variant without a dialog section gives
            // null, which hides the title and leaves the buttons unchanged.
            val config = when {
                dialog != null -> dialog.dialog?.let {
                    return@let if (currentAccount.canActivateTrial)
                        it.trial else it.purchase
                }
                else -> null
            }

            updateTitle(binding, config?.title)
            updateButtons(binding, config)

            updateSlidesRecyclerView(binding, dialog.slides)
            updatePagesRecyclerView(binding, dialog.slides)
        }

        // Shown as a full screen rather than a dialog
        if (this.dialog == null) {
            // Matches the status bar to the screen background, since no dialog window covers it.
            requireActivity().window.statusBarColor =
                getColorFromAttribute(requireContext(), R.attr.colorBG1)
        }
    }

    override fun onStart() {
        super.onStart()

        context?.also {
            // Only in dialog mode: width comes from the DIALOG_width dimension and height wraps
            // the content.
            dialog?.window?.setLayout(
                getDimenValue(it, R.dimen.DIALOG_width),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding so the destroyed view is not retained while the fragment lives
        // on.
        binding = null
    }

    private fun initListeners(binding: DialogUpgradeBinding) {
        binding.also {
            it.closeButton.setOnClickListener {
                MixpanelService.logEvent("Plan Upgrade Dialog Close Tapped")
                navigateUp()
            }

            it.cancelButton.setOnClickListener {
                MixpanelService.logEvent("Plan Upgrade Dialog Cancel Tapped")
                navigateUp()
            }

            // Unlike close and cancel, this calls navigateUp before logging, and then opens the
            // subscription dialog.
            it.successButton.setOnClickListener {
                navigateUp()
                MixpanelService.logEvent("Plan Upgrade Dialog Success Tapped")
                navigateToSubscriptionsScreen()
            }

            if (snapHelper != null) {
                it.slidesRecyclerView.addOnScrollListener(
                    SnapOnScrollListener(
                        snapHelper!!,
                        0
                    ) {
                        // The position received from the snap listener becomes the selected dot in
                        // the page indicator.
                        pagesAdapter?.setSelectedItemPosition(it)
                    })
            }
        }
    }

    private fun updateTitle(binding: DialogUpgradeBinding, title: String?) {
        if (title == null) {
            binding.title.visibility = View.GONE
        } else {
            binding.title.apply {
                text = title
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Buttons are only revealed when their text is present; a null text leaves the layout's
     * default visibility and label.
     */
    private fun updateButtons(binding: DialogUpgradeBinding, config: DialogConfigsDto?) {
        config?.also {
            if (it.successBtn != null) {
                binding.successButton.visibility = View.VISIBLE
                binding.successButton.text = it.successBtn
            }

            if (it.cancelBtn != null) {
                binding.cancelButton.visibility = View.VISIBLE
                binding.cancelButton.text = it.cancelBtn
            }
        }
    }

    private fun updateSlidesRecyclerView(
        binding: DialogUpgradeBinding,
        slides: List<UpgradeDialogSlideDto>?
    ) {
        if (slides == null) {
            binding.slidesRecyclerView.visibility = View.GONE
        } else {
            binding.slidesRecyclerView.adapter = SimpleAdapter(items = slides) { parent ->
                UpgradeDialogSlideHolder(ItemUpgradeDialogBinding.inflate(layoutInflater, parent, false))
            }

            // A PagerSnapHelper makes the list stop on one slide at a time, and initListeners uses
            // it to track the current page.
            snapHelper = PagerSnapHelper()
            snapHelper?.attachToRecyclerView(binding.slidesRecyclerView)

            // In dialog mode the list height wraps its slides; full-screen keeps the layout's
            // height.
            dialog?.also {
                binding.slidesRecyclerView.layoutParams =
                    binding.slidesRecyclerView.layoutParams.apply {
                        height = WindowManager.LayoutParams.WRAP_CONTENT
                    }
            }
        }
    }

    private fun updatePagesRecyclerView(
        binding: DialogUpgradeBinding,
        slides: List<UpgradeDialogSlideDto>?
    ) {
        // One dot per slide, shown only for two or more: a single slide hides the indicator.
        if (slides == null || slides.size < 2) {
            binding.pagesRecyclerView.visibility = View.GONE
        } else {
            pagesAdapter =
                SimpleSelectableAdapter(
                    items = slides
                ) { parent ->
                    PageIndicatorViewHolder(
                        binding = ItemPageIndicatorBinding.inflate(layoutInflater, parent, false)
                    )
                }
            binding.pagesRecyclerView.apply {
                visibility = View.VISIBLE
                adapter = pagesAdapter
                setHasFixedSize(true)
            }
        }
    }

    private fun logScreenEvents() {
        MixpanelService.logEvent("Plan Upgrade Dialog Opened")


        // Without a dialog, back presses go to a callback tied to this fragment's lifecycle, which
        // logs and navigates up. With a dialog, cancelling (for example by back press) is only
        // logged, because the dialog dismisses itself.
        if (dialog == null) {
            requireActivity().onBackPressedDispatcher.addCallback(this) {
                MixpanelService.logEvent("Plan Upgrade Dialog Close Tapped")
                navigateUp()
            }
        } else {
            dialog?.setOnCancelListener {
                MixpanelService.logEvent("Plan Upgrade Dialog Close Tapped")
            }
        }
    }

    private fun navigateToSubscriptionsScreen() {
        // Any other host activity has no known container, so the method returns without
        // navigating.
        val containerId = when (val activity = activity) {
            is MainActivity -> R.id.main_fragment_container
            is BoardActivity -> R.id.board_fragment_container
            else -> return
        }

        // Nothing opens if the source argument is missing.
        arguments?.getParcelable<SubscriptionDialog.Source>(ARG_SOURCE)
            ?.let {
                navigate(containerId, SubscriptionDialog.newInstance(it))
            }
    }

}
