/*
 * Shows one subscription plan card and drives its purchase. onCreate reads the launch Source,
 * registers observers on the billing and account task executors, and asks the view model for
 * plans; each view lifecycle then collects the current plan, discount and error events to redraw
 * the card. Tapping the action button either opens the plan's outside payment link or starts a
 * chain: account sync tagged 100, an account-source check, a purchases fetch tagged 101, then the
 * view model's plan-change check. The billing observer handles later steps: product details lead
 * to launchBillingFlow, and purchase success dismisses the dialog. A counter pairs showProgress
 * and dismissProgress calls so the host's spinner hides only when every started task has finished.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import coil.Coil
import coil.request.ImageRequest
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.material.tabs.TabLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogSubscriptionBinding
import com.zalrorex.liveboard.databinding.ItemPlanFeaturePlansBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.PlanFeature
import com.zalrorex.liveboard.domain.data.PlanGroup
import com.zalrorex.liveboard.domain.data.SubscriptionSource
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.adapters.SimpleAdapter
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.setDialogStyle
import com.zalrorex.liveboard.pages.models.SubscriptionPeriod
import com.zalrorex.liveboard.pages.viewHolders.PlanFeatureHolder
import com.zalrorex.liveboard.pages.viewModels.SubscriptionViewModel
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.Period
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.openUrl
import com.zalrorex.liveboard.util.showToast
import kotlinx.parcelize.Parcelize
import org.threeten.bp.format.DateTimeParseException

/**
 * Create it through newInstance: when arguments exist, onCreate unwraps the Source argument with
 * !!, so a bundle without it throws.
 */
class SubscriptionDialog : DialogFragment() {

    /**
     * Cleared in onDestroyView; the task observers reach it through binding?.let, so a result that
     * arrives while no view exists skips the UI update.
     */
    private var binding: DialogSubscriptionBinding? = null
    /**
     * Scoped to this fragment by viewModels(), so it outlives configuration changes of the view
     * but not the fragment.
     */
    private val viewModel: SubscriptionViewModel by viewModels()
    /**
     * Set only when the host context implements ProgressHandler; otherwise the progress calls
     * below update the counter but show nothing.
     */
    private var progressHandler: ProgressHandler? = null
    /**
     * Number of outstanding showProgress calls; for example, two running tasks give 2, the first
     * to finish drops it to 1 and the spinner stays, and the second drops it to 0 and hides it.
     */
    private var showProgressCounter = 0

    // Task results: 0 = in progress, 1 = success, 2 and 4 = failure
    private val billingObs = Observer<BillingTaskExecutor.Task> { task ->
        when {
            // plans
            task.task == 5 -> {
                // Any result other than 1, 2 or 4, including 0, counts as in progress.
                when (task.result) {
                    1 -> {
                        LogUtils.log("Get plans success", this::class)
                        dismissProgress()
                        // The element type is not checked at runtime, so the data must really be a
                        // list of PlanGroup for the view model to read it.
                        val groups = task.data as List<PlanGroup>
                        viewModel.onGetPlansResponse(groups)
                    }
                    2, 4 -> {
                        LogUtils.log("Get plans failure. msg = ${task.errorMsgRes}", this::class)
                        dismissProgress()
                        // The billing-connection error uses the one-argument showToast; any other
                        // message uses the two-argument form with true, and a null message shows
                        // nothing.
                        if (task.errorMsgRes == R.string.error_connect_to_billing_service)
                            showToast(R.string.error_connect_to_billing_service)
                        else task.errorMsgRes?.let { showToast(it, true) }
                    }
                    else -> showProgress()
                }
            }
            // single plan
            task.task == 9 -> {
                // Unlike the other branches, only 0 shows progress here; any unlisted result is
                // ignored.
                when (task.result) {
                    0 -> showProgress()
                    1 -> {
                        dismissProgress()
                        // Safe cast, so data that is not a Plan reaches onGetPlanResponse as null.
                        val plan = task.data as? Plan
                        viewModel.onGetPlanResponse(plan)
                    }
                    2, 4 -> dismissProgress()
                }
            }
            // restore purchase
            task.task == 4 -> {
                // Every successful restore refreshes the card, whatever request code started it.
                if (task.result == 1) {
                    LogUtils.log("Restore purchase success.", this::class)
                    binding?.let(::updatePlanUi)
                }
                // Only restores started with request 102 continue the purchase chain below; the
                // constant is not private, so code outside this class can tag a restore with it.
                if (task.requestCode != TASK_REQUEST_RESTORE_FOR_PURCHASE) return@Observer

                when (task.result) {
                    1 -> {
                        dismissProgress()
                        // Re-tagging the purchases fetch with 101 routes its result to the
                        // purchases branch; returnData must hold the Plan being bought.
                        viewModel.billingTaskExecutor.getPurchases(task.returnData as Plan, TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE)
                    }
                    0 -> showProgress()
                    2, 4 -> {
                        dismissProgress()
                        task.errorMsgRes?.let {
                            LogUtils.log("Restore purchase failure. msg = $it", this::class)
                            showToast(it, true)
                        }
                    }
                }
            }
            // product details
            task.task == 1 -> {
                when (task.result) {
                    1 -> {
                        LogUtils.log("Get product details success", this::class)
                        dismissProgress()
                        val products = task.data as List<ProductDetails>
                        val plan = task.returnData as Plan
                        viewModel.launchBillingFlow(activity, plan, products)
                    }
                    4, 2 -> {
                        dismissProgress()
                        task.errorMsgRes?.let {
                            LogUtils.log("Get product details failure. msg = $it", this::class)
                            showToast(it, true)
                        }
                    }
                    else -> showProgress()
                }
            }
            // purchases
            task.task == 7 -> {
                // Purchase lists fetched for other requests are ignored, so only this dialog's
                // chain continues.
                if (task.requestCode != TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE) return@Observer

                when (task.result) {
                    1 -> {
                        dismissProgress()
                        val purchases = task.data as List<Purchase>
                        val plan = task.returnData as Plan
                        // The fetched purchases are stored on the view model before it is asked
                        // whether the plan can be changed.
                        viewModel.purchases = purchases
                        viewModel.checkIfCanChangePlanAndContinuePurchase(plan)
                    }
                    2, 4 -> {
                        dismissProgress()
                        task.errorMsgRes?.let { showToast(it, true) }
                    }
                    else -> showProgress()
                }
            }
            // purchase completion
            task.task == 2 ||
            task.task == 3 -> {
                // Tasks 2 and 3 share one handling.
                when (task.result) {
                    1 -> {
                        dismissProgress()
                        viewModel.logPurchaseSucceededEvent()
                        // dialog is null when the fragment is shown embedded rather than as a
                        // dialog, and then it stays open.
                        if (dialog != null)
                            dismiss()
                    }
                    2, 4 -> {
                        dismissProgress()
                        // The failure reason is the resolved message text, or "other" when the
                        // task has no message.
                        AnalyticsUtils.logEvent(
                            "premium_activation_failed",
                            "reason",
                            task.errorMsgRes?.let { getString(it) } ?: "other"
                        )
                        task.errorMsgRes?.let { showToast(it, true) }
                    }
                    else -> showProgress()
                }
            }
        }
    }

    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        // account data sync
        if (task.task == 12) {
            // Sync results without caller data cannot be matched to a request and are ignored.
            val callerData = task.callerData ?: return@Observer

            // Only the sync started by this fragment's syncAccountDataAndContinuePurchase, tagged
            // 100, continues the purchase.
            if (!callerData.isCaller(this, TASK_REQUEST_FOR_PURCHASE)) return@Observer

            when (task.result) {
                0 -> showProgress()
                1 -> {
                    dismissProgress()
                    // The card is redrawn with the synced account before the account's
                    // subscription source is checked.
                    binding?.let(::updatePlanUi)
                    val plan = callerData.returnData as Plan
                    checkAccountValidationAndContinuePurchase(plan)
                }
                // Only result 2 counts as failure here; other values such as 4 fall into the empty
                // branch.
                2 -> {
                    dismissProgress()
                    task.errorMsgRes?.let { showToast(it) }
                }
                else -> {}
            }
        } else if (task.task == 13) {
            // Not filtered by caller, so any task 13 result seen while this dialog observes shows
            // a toast.
            when (task.result) {
                1 -> {
                    showToast(R.string.msg_email_sent)
                }
                2 -> {
                    task.errorMsgRes?.let { showToast(it) }
                }
                else -> {}
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        progressHandler = context as? ProgressHandler
    }

    /**
     * Runs once per fragment instance, before any view exists, so plans are requested even if the
     * view is later recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { arguments ->
            val source = arguments.getParcelable<Source>(ARG_SOURCE)!!
            viewModel.source = source
        }
        // Both observers use the fragment as lifecycle owner, not the view, which is why their UI
        // work goes through the nullable binding.
        viewModel.billingTaskExecutor.addObserver(this, billingObs)
        viewModel.accountTaskExecutor.addObserver(this, accountObs, 16)
        viewModel.getPlansWithUnleashIds()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent; the dialog style set in onViewCreated handles window layout.
        val binding = DialogSubscriptionBinding.inflate(inflater)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogStyle()
        // Runs before the binding block; it only acts when the fragment has no dialog.
        updateStatusBarColorIdNeeded()

        binding?.let { binding ->
            initObservers(binding)
            initListeners(binding)
            initViews(binding)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun initObservers(binding: DialogSubscriptionBinding) {
        // Collected with viewLifecycleOwner so the collectors stop when the view is destroyed and
        // never touch a stale binding.
        viewModel.currentPlan.collect(viewLifecycleOwner) { updatePlanUi(binding) }
        viewModel.discount.collect(viewLifecycleOwner) { updateDiscount(binding, it.toInt()) }
        viewModel.errorFromOtherAccountEvent.collect(viewLifecycleOwner) {
            // Events arriving after detach have no context and show no alert.
            val context = context ?: return@collect
            AlertDialog.Builder(context)
                .setMessage(R.string.subscription_another_google_account_message)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    private fun initListeners(binding: DialogSubscriptionBinding) {
        binding.closeButton
            .apply { setOnClickListener { navigateUp() } }
        binding.actionButton.setOnClickListener {
            // Taps before any plan is loaded do nothing.
            val plan = viewModel.currentPlan.value ?: return@setOnClickListener
            // An outside payment link takes precedence over billing through the store.
            if (plan.outsidePaymentLink != null) {
                val paymentLink = plan.outsidePaymentLink!!
                redirectToOutsidePayment(paymentLink)
            } else syncAccountDataAndContinuePurchase(plan)
        }
        // Tab changes only notify the view model; the card redraws when currentPlan changes.
        binding.tabLayout.root
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewModel.onTabSelected(tab)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
    }

    private fun initViews(binding: DialogSubscriptionBinding) {
        updateScrollViewTopPadding(binding)
        // The let block returns Unit, never null, so getPlans runs only when unleashOnePlanData is
        // null; that path shows the image, title and message from the view model's configuration
        // instead.
        viewModel.unleashOnePlanData?.let {
            updateThumbnail(binding, it.imageUrl)
            updateTitle(binding, viewModel.dialogConfigs?.title)
            updateDescription(binding, viewModel.dialogConfigs?.message)
        } ?: viewModel.getPlans()
    }

    /**
     * With no current plan the card keeps its previous contents.
     */
    private fun updatePlanUi(binding: DialogSubscriptionBinding) {
        viewModel.currentPlan.value?.let { plan ->
            updatePlanName(binding, plan.name)
            updatePlanPrice(binding, plan.priceWithCode)
            updatePlanPeriod(binding, plan.period)
            updatePlanFeatures(binding, plan.features)
            updateActionButton(binding, plan)
        }
    }

    /**
     * A null value hides the title; a later non-null value sets text but does not make it visible
     * again.
     */
    private fun updateTitle(binding: DialogSubscriptionBinding, value: String?) {
        value?.let {
            binding.title.text = value
        } ?: run {
            binding.title.visibility = View.GONE
        }
    }

    private fun updateDescription(binding: DialogSubscriptionBinding, value: String?) {
        value?.let {
            binding.description.text = value
        } ?: run {
            binding.description.visibility = View.GONE
        }
    }

    /**
     * The thumbnail field is nullable in the binding, so a layout without it skips the image
     * entirely.
     */
    private fun updateThumbnail(binding: DialogSubscriptionBinding, value: String?) {
        value?.let {
            binding.thumbnail?.apply {
                // The rounded background plus clipToOutline clips the loaded image to the rounded
                // shape.
                background = ResourcesCompat.getDrawable(
                    this@SubscriptionDialog.resources,
                    R.drawable.round_rect,
                    this@SubscriptionDialog.context?.theme
                )
                clipToOutline = true
            }?.let {
                // Coil loads the image asynchronously and sets it on the view when done.
                Coil.imageLoader(it.context).enqueue(
                    ImageRequest.Builder(it.context)
                        .data(value)
                        .target(it)
                        .build()
                )
            }
        }
    }

    private fun updatePlanName(binding: DialogSubscriptionBinding, value: String?) {
        binding.planName.text = value
    }

    private fun updatePlanPrice(binding: DialogSubscriptionBinding, value: String?) {
        binding.planPrice.text = value
    }

    private fun updatePlanPeriod(binding: DialogSubscriptionBinding, value: String) {
        // The plan's period string is mapped through SubscriptionPeriod to a string resource for
        // the duration label.
        SubscriptionPeriod.valueFromPeriod(value)
            .toStringResource()
            .let(binding.planDuration::setText)
    }

    private fun updateDiscount(binding: DialogSubscriptionBinding, discountSize: Int) {
        // A zero discount leaves the tab label unchanged.
        if (discountSize == 0) return
        // Only the second tab gets the badge; for example, a discount of 20 turns a tab labelled
        // "A" into "A -20%", with "-20%" colored colorNew.
        val tab = binding.tabLayout.root.getTabAt(1) ?: return
        val tabText = tab.text ?: return
        val discountText = SpannableString("-$discountSize%")
        val color = binding.root.context.getColorFromAttribute(R.attr.colorNew)
        discountText.setSpan(ForegroundColorSpan(color), 0, discountText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        tab.text = SpannableStringBuilder()
            .append("$tabText ")
            .append(discountText)
    }

    private fun updateActionButton(
        binding: DialogSubscriptionBinding,
        plan: Plan
    ) {
        // A trial period that cannot be parsed is logged and shown as "?" inside the trial button
        // text.
        val trialPeriodDurationText = try {
            Period.parse(plan.trialPeriod)
                .toString(binding.root.resources)
        } catch (e: IllegalArgumentException) {
            LogUtils.logException(e)
            "?"
        } catch (e: DateTimeParseException) {
            LogUtils.logException(e)
            "?"
        }
        val isCurrentPlan = plan.id == viewModel.account.subscriptionPlanId
        val hasActivePlan = viewModel.account.subscriptionPlanId != null
        // The pending plan is the account's upcoming plan; it gets the same disabled button as the
        // current plan.
        val isPendingPlan = plan.id == viewModel.account.upcomingPlanId

        // Text priority: current plan, then any active plan, then an outside link, then an
        // available trial, else the configured success text, which can be null. The button is
        // disabled for the current or pending plan.
        binding.actionButton
            .apply {
                text = if (isCurrentPlan)
                    getString(R.string.plans_current_plan)
                else if (hasActivePlan)
                    getString(R.string.plans_change_plan)
                else if (plan.outsidePaymentLink != null)
                    getString(R.string.plans_change_plan)
                else if (plan.canActivateTrial)
                    getString(R.string.subscriptions_start_trial_button, trialPeriodDurationText)
                else
                    viewModel.dialogConfigs?.successBtn
            }
            .isEnable = isCurrentPlan.not() && isPendingPlan.not()
        // Made visible only once a plan has been drawn.
        binding.actionButton.visibility = View.VISIBLE
    }

    private fun updatePlanFeatures(binding: DialogSubscriptionBinding, value: List<PlanFeature>?) {
        // A new adapter is built on every redraw; a null feature list shows an empty list.
        binding.planFeaturesRecyclerView.adapter =
            SimpleAdapter(value.orEmpty(), holderFactory = { parent ->
                ItemPlanFeaturePlansBinding.inflate(layoutInflater, parent, false).let { PlanFeatureHolder(it) }
            })
    }

    private fun updateScrollViewTopPadding(binding: DialogSubscriptionBinding) {
        // Without a thumbnail the scroll view keeps its layout padding.
        if (binding.thumbnail == null) return

        // Posted so layout has run and thumbnail.top is measured; with thumbnail top 120 and root
        // top padding 24, the scroll view gets top padding 96.
        binding.scrollView.post {
            binding.scrollView.setPadding(
                /* left = */ binding.scrollView.paddingLeft,
                /* top = */ binding.thumbnail.top - binding.root.paddingTop,
                /* right = */ binding.scrollView.paddingRight,
                /* bottom = */ binding.scrollView.paddingBottom
            )
        }
    }

    // === Progress bar ===

    private fun showProgress() {
        // Every call increments, even when there is no handler to show anything.
        showProgressCounter++
        progressHandler?.showProgress()
    }

    private fun dismissProgress() {
        // Each finished task decrements; the handler is told to hide only when the count returns
        // to exactly 0.
        showProgressCounter--
        if (showProgressCounter == 0)
            progressHandler?.dismissProgress()
    }

    // === Helpers ===

    private fun updateStatusBarColorIdNeeded() {
        // Only when shown embedded, without a dialog window, does this color the activity's status
        // bar with colorBG2.
        if (dialog == null) {
            activity?.let { activity ->
                context?.let { context ->
                    activity.window.statusBarColor = context.getColorFromAttribute(R.attr.colorBG2)
                }
            }
        }
    }

    /**
     * The link opens only while attached to an activity, but navigateUp runs either way.
     */
    private fun redirectToOutsidePayment(link: String) {
        activity?.let {
            val uri = Uri.parse(link)
            it.openUrl(uri)
        }

        navigateUp()
    }

    private fun checkAccountValidationAndContinuePurchase(plan: Plan) {
        // Without a current account the purchase stops silently.
        val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        // Free or Google-sourced accounts continue to the purchases fetch tagged 101; any other
        // source gets an alert instead.
        if (currentAccount.isSubscriptionFree ||
            currentAccount.subscriptionSource == SubscriptionSource.GOOGLE.value
        ) {
            viewModel.billingTaskExecutor.getPurchases(plan, TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE)
        } else {
            @StringRes
            val source = when (currentAccount.subscriptionSource) {
                // Apple-sourced accounts get the iOS wording; every other source gets the website
                // wording.
                SubscriptionSource.APPLE.value -> R.string.subscription_other_source_ios
                else -> R.string.subscription_other_source_website
            }
            // With no context the alert is skipped and the purchase simply stops.
            val context = context ?: return
            AlertDialog.Builder(context)
                .setTitle(R.string.subscription_other_source_title)
                .setMessage(getString(R.string.subscription_other_source_message, getString(source)))
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    private fun syncAccountDataAndContinuePurchase(plan: Plan) {
        // Without an activity nothing happens, not even the analytics event.
        val activity = activity ?: return
        AnalyticsUtils.logEvent("premium_ok")
        if (activity.hasNetworkConnection()) {
            // The Plan travels as returnData so accountObs can resume the purchase with it after
            // the sync.
            val callerData = AccountTaskExecutor.CallerData(
                this::class,
                TASK_REQUEST_FOR_PURCHASE,
                plan
            )
            viewModel.accountTaskExecutor.syncAccountData(callerData)
        } else {
            AnalyticsUtils.logEvent(
                "premium_activation_failed",
                "reason",
                "no_internet"
            )
            // Offline taps log the failure reason and stop before any sync.
            showToast(R.string.error_no_connection)
        }
    }

    /**
     * Parcelable so newInstance can store it in the arguments bundle; each entry carries a fixed
     * paramValue string.
     */
    @Parcelize
    enum class Source(val paramValue: String) : Parcelable {
        CREATE_GROUP("Create Group"),
        CREATE_BOARD_LIMIT("Board Creation Limit"),
        SHARE_BOARD("Share Board"),
        EXPORT_PDF("Export PDF"),
        IMPORT_PDF("Import PDF"),
        CREATE_PDF_BOARD("Create From PDF"),
        START_LOCAL_RECORDING("Local Recording"),
        START_CALL("Start Call"),
        INVITE_PARTICIPANTS("Invite Participant Limit"),
        SUBSCRIPTION("Settings"),
        UPLOAD_RECORDING_LIMIT("Save Recording Limit"),
        CONTROL_DRAWING_ACCESS("Control Drawing Access");
    }

    companion object {
        /**
         * Bundle key shared by newInstance and onCreate.
         */
        private const val ARG_SOURCE = "arg.source"

        /**
         * Request codes let the observers tell this dialog's tasks from others using the same
         * executors.
         */
        private const val TASK_REQUEST_FOR_PURCHASE = 100
        private const val TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE = 101
        const val TASK_REQUEST_RESTORE_FOR_PURCHASE = 102

        /**
         * Use this instead of the constructor so the required Source argument is always present.
         */
        fun newInstance(source: Source): SubscriptionDialog {
            return SubscriptionDialog().apply {
                arguments = bundleOf(ARG_SOURCE to source)
            }
        }
    }
}
