/*
 * Shows a trial-plan offer and, when the user accepts, drives the purchase through Google Play
 * billing by chaining requests to two shared task executors whose results arrive through the
 * accountObs and billingObs observers. The upgrade path runs as an account sync carrying this
 * dialog's caller data, then an account-source check, then fetching purchases, then either a
 * restore followed by a second fetch, or a product-details request that ends in a subscribe or
 * change-subscription flow. The plan, the cached purchase list and the trialSuggestion fields
 * carry state between these asynchronous steps. A successful activation notifies the Listener and
 * closes the dialog.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogTrialSuggestionBinding
import com.zalrorex.liveboard.databinding.ItemPlanFeatureTrialSuggestionBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.SubscriptionSource
import com.zalrorex.liveboard.network.data.TrialSuggestion
import com.zalrorex.liveboard.pages.adapters.SimpleAdapter
import com.zalrorex.liveboard.pages.base.BaseDialogFragment
import com.zalrorex.liveboard.pages.viewHolders.TrialSuggestionFeaturesViewHolder
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.openUrl
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.util.showToast

class TrialSuggestionDialog : BaseDialogFragment() {

    private val accountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * Set in onCreateView; exit uses it to choose between dismiss() and popping the back stack.
     */
    private var isTablet = false
    /**
     * Cleared by the delegate when the view is destroyed, which is why UI code goes through
     * binding?.run and late observer callbacks leave the UI alone.
     */
    private var binding: DialogTrialSuggestionBinding? by setNullOnDestroyView()
    /**
     * Chosen in setPrice; while it is null the primary button does nothing.
     */
    private var plan: Plan? = null
    private lateinit var billingTaskExecutor: BillingTaskExecutor
    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var featuresAdapter: SimpleAdapter<String, TrialSuggestionFeaturesViewHolder>
    /**
     * Cached from the get-purchases result so launchBillingFlow can find the purchase being
     * replaced.
     */
    private var purchases: List<Purchase>? = null
    private var listener: Listener? = null

    /**
     * Read from the arguments in onCreate; its name is also sent with the trial-activation event.
     */
    internal var trialSuggestion: TrialSuggestion? = null

    // task 12: account data sync; result 1: done, 2: error
    private val accountObs = Observer<AccountTaskExecutor.Task> { state ->
        when (state.task) {
            12 -> {
                // Only syncs started with this dialog's CallerData and TASK_REQUEST_FOR_PURCHASE
                // get through; the sync from onCreate has no caller data and is ignored here.
                state.callerData?.takeIf { it.isCaller(this, TASK_REQUEST_FOR_PURCHASE) }?.let {
                    when (state.result) {
                        1 -> {
                            // returnData is the plan packed into the CallerData by
                            // syncAccountDataAndContinuePurchase.
                            checkAccountValidationAndContinuePurchase(it.returnData as Plan)
                        }
                        2 -> {
                            state.errorMsgRes?.run { showToast(this@TrialSuggestionDialog, this, true) }
                        }
                    }
                }
            }
        }
    }

    // result 1: done, 2 and 4: error, anything else: still in progress
    private val billingObs = Observer<BillingTaskExecutor.Task> { state ->
        when (state.task) {
            // This branch, unlike tasks 4 and 7, does not filter by request code, so it reacts to
            // any product-details result from the shared executor.
            1 -> {
                when (state.result) {
                    1 -> {
                        LogUtils.log("Get product details success.", TrialSuggestionDialog::class)
                        dismissProgress()
                        // data must hold the ProductDetails list and returnData the plan handed to
                        // getProductDetailsList, or the casts throw.
                        launchBillingFlow(state.returnData as Plan, state.data as List<ProductDetails>)
                    }
                    2, 4 -> {
                        dismissProgress()
                        state.errorMsgRes?.run {
                            LogUtils.log("Get product details. msg = $this", TrialSuggestionDialog::class)
                            showToast(this@TrialSuggestionDialog, this, true)
                        }
                    }
                    else -> showProgress()
                }
            }
            4 -> {
                // Only restores started by this dialog are handled; other screens share the
                // executor.
                if (state.requestCode == TASK_REQUEST_RESTORE_FOR_PURCHASE) {
                    when (state.result) {
                        1 -> {
                            LogUtils.log("Restore purchase success.", TrialSuggestionDialog::class)
                            dismissProgress()
                            // After a restore, the purchases are fetched again, so the plan check
                            // runs against the restored list.
                            billingTaskExecutor.getPurchases(state.returnData as Plan, TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE)
                        }
                        2, 4 -> {
                            dismissProgress()
                            state.errorMsgRes?.run {
                                LogUtils.log("Restore purchase failure. msg = $this", TrialSuggestionDialog::class)
                                showToast(this@TrialSuggestionDialog, this, true)
                            }
                        }
                        else -> {
                            showProgress()
                        }
                    }
                }
            }
            7 -> {
                if (state.requestCode == TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE) {
                    when (state.result) {
                        1 -> {
                            LogUtils.log("Get purchases success", TrialSuggestionDialog::class)
                            dismissProgress()
                            // Stored in the field as well, because launchBillingFlow runs later
                            // and needs the same list.
                            purchases = state.data as List<Purchase>
                            checkIfCanChangePlanAndContinuePurchase(state.returnData as Plan, purchases!!)
                        }
                        2, 4 -> {
                            dismissProgress()
                            state.errorMsgRes?.run {
                                LogUtils.log("Get purchases failure. msg = $this", TrialSuggestionDialog::class)
                                showToast(this@TrialSuggestionDialog, this, true)
                            }
                        }
                        else -> {
                            showProgress()
                        }
                    }
                }
            }
            // Tasks 2 and 3 share one outcome branch and are not filtered by request code.
            2, 3 -> {
                when (state.result) {
                    1 -> {
                        LogUtils.log("Plan activate/subscription success", TrialSuggestionDialog::class)
                        dismissProgress()
                        accountPreferences.getCurrentAccount()?.run {
                            // The event name depends on trialExpired: true logs
                            // "premium_activated", false logs "premium_trial_activated".
                            AnalyticsUtils.logEvent(if (trialExpired) "premium_activated" else "premium_trial_activated")
                            AnalyticsUtils.resetUserData()

                            // The Mixpanel event is sent only for a trial subscription with a
                            // known planId.
                            if (isSubscriptionTrial && planId != null) {
                                MixpanelService.logEvent("Trial Activated") {
                                    addParam("planId", planId!!)
                                    addParam("source", "Trial suggestion dialog")
                                    addParam("trialSuggestion", trialSuggestion?.name)
                                }
                            }
                        }

                        // The listener is told before exit, so the host can react while the dialog
                        // is still attached.
                        listener?.onTrialSuggestionClosed()
                        exit()
                    }
                    2, 4 -> {
                        dismissProgress()
                        // The reason is the resolved error string, or "other" when no message
                        // resource was given.
                        AnalyticsUtils.logEvent("premium_activation_failed", "reason", state.errorMsgRes?.let { getString(it) }?: "other")
                        state.errorMsgRes?.run {
                            LogUtils.log("Plan activate/subscription failed. msg = $this", TrialSuggestionDialog::class)
                            showToast(this@TrialSuggestionDialog, this, true)
                        }
                    }
                    else -> {
                        showProgress()
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val managerFragment = parentFragment
        // The parent fragment takes priority over the host context; if the chosen one does not
        // implement Listener, the cast throws.
        listener = (managerFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        billingTaskExecutor = BillingTaskExecutor.getInstance(application)
        billingTaskExecutor.addObserver(this, billingObs)
        accountTaskExecutor = AccountTaskExecutor.getInstance(application)
        accountTaskExecutor.addObserver(this, accountObs, 16)
        // This sync has no caller data, so accountObs ignores its result.
        accountTaskExecutor.syncAccountData()
        // Stays null when newInstance got something other than a TrialSuggestion; setPrice then
        // closes the dialog.
        trialSuggestion = requireArguments().getParcelable(ARG_DIALOG_DATA)
    }

    override fun onStart() {
        super.onStart()
        context?.run {
            // Fixes the width to a dimension resource and lets the height wrap the content,
            // applied once the dialog window exists at start.
            dialog?.window?.setLayout(getDimenValue(this, R.dimen.DIALOG_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MixpanelService.logEvent("Open Trial Suggestion Dialog")
        binding = DialogTrialSuggestionBinding.inflate(inflater, container, false)
        // Starts empty; initUi fills it with the suggestion's features.
        featuresAdapter = SimpleAdapter(listOf()) {
            TrialSuggestionFeaturesViewHolder(ItemPlanFeatureTrialSuggestionBinding.inflate(inflater, it, false))
        }

        isTablet = resources.getBoolean(R.bool.isTablet)
        // With back and outside touches disabled, the dialog closes only through exit().
        isCancelable = false

        // Runs only when a dialog window exists; the window is made transparent and title-less so
        // the rounded rootConstraint background is what shows.
        dialog?.takeIf { it.window != null }?.run {
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Window features have to be requested before the window's content is set, so this
                // happens while the view is being created.
                requestFeature(Window.FEATURE_NO_TITLE)
            }
            setCanceledOnTouchOutside(false)
            binding?.rootConstraint?.run {
                val bgColorAttr = R.attr.colorBG2
                val strokeColorAttr = R.attr.colorBG5
                val strokeWidth = R.dimen.thin_stroke_width
                val cornerRadius = R.dimen.DIALOG_corner_radius
                setViewBackground(this, bgColorAttr, strokeColorAttr, strokeWidth)
                setBackgroundByAttr(this, bgColorAttr, cornerRadius)
            }
        }

        // On phones the status bar is tinted to the dialog's background color.
        if (!isTablet) {
            requireActivity().window.statusBarColor = getColorFromAttribute(requireContext(), R.attr.colorBG1)
        }

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setPrice may call exit(), but initUi and initListeners still run afterwards.
        setPrice()
        initUi()
        initListeners()
    }

    private fun setPrice() = binding?.run {
        LogUtils.log("Try to set price", TrialSuggestionDialog::class)
        // A null suggestion or an empty plan list closes the dialog at once.
        if (trialSuggestion?.plans.isNullOrEmpty()) {
            exit()
            return@run
        }

        // Picks the plan whose productId equals googleProductId; for example, plans A and B with
        // googleProductId B selects B, and no match leaves plan null.
        plan = trialSuggestion?.plans?.find { it.productId == trialSuggestion?.googleProductId }
        if (plan == null) {
            // There is no return here; the price step below is skipped only because plan is null.
            exit()
        }

        plan?.priceWithCode?.run {
            subtitle.text = resources.getString(R.string.trial_suggestion_price, this)
        }

        return@run
    }

    private fun initUi() = binding?.run {
        termsUse.paintFlags = termsUse.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        privacyPolicy.paintFlags = privacyPolicy.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        title.text = trialSuggestion?.title
        secondaryButton.text = trialSuggestion?.skipButtonText
        primaryButton.text = trialSuggestion?.upgradeButtonText

        features.adapter = this@TrialSuggestionDialog.featuresAdapter
        // Null entries are dropped; if features is null, the adapter keeps its empty list.
        trialSuggestion?.features?.filterNotNull()?.run {
            this@TrialSuggestionDialog.featuresAdapter.items = this
        }
    }

    private fun initListeners() = binding?.run {
        primaryButton.setOnClickListener {
            LogUtils.log("Primary button clicked", TrialSuggestionDialog::class)
            MixpanelService.logEvent("Trial Suggestion Dialog Upgrade Tapped")

            // An outside payment link takes precedence over Play billing.
            plan?.run {
                if (outsidePaymentLink != null) {
                    redirectToOutsidePayment(outsidePaymentLink!!)
                } else {
                    syncAccountDataAndContinuePurchase(this)
                }
            }
        }

        secondaryButton.setOnClickListener {
            LogUtils.log("Secondary button clicked", TrialSuggestionDialog::class)
            MixpanelService.logEvent("Trial Suggestion Dialog Skip Tapped")
            accountPreferences.getCurrentAccount()?.run {
                // Marks the current account as having skipped the suggestion before closing.
                isSkippedTrialSuggestion = true
            }
            exit()
        }

        termsUse.setOnClickListener {
            requireActivity().openUrl(resources.getString(R.string.terms_and_condition_url))
        }

        privacyPolicy.setOnClickListener {
            requireActivity().openUrl(resources.getString(R.string.privacy_policy_url))
        }
    }

    /**
     * The link is opened through the activity when one is attached, and the dialog closes either
     * way.
     */
    private fun redirectToOutsidePayment(link: String) {
        activity?.run {
            openUrl(Uri.parse(link))
        }
        exit()
    }

    private fun syncAccountDataAndContinuePurchase(plan: Plan) {
        // Without an attached activity the click does nothing.
        val activity = activity ?: return
        AnalyticsUtils.logEvent("premium_ok")
        // When offline, the click logs the failure, shows a toast and stops before any request or
        // progress overlay.
        if (!hasNetworkConnection(activity)) {
            AnalyticsUtils.logEvent("premium_activation_failed", "reason", "no_internet")
            showToast(this, R.string.error_no_connection)
            return
        }
        // The CallerData routes the sync result back to accountObs and carries the plan to the
        // next step.
        val callerData = AccountTaskExecutor.CallerData(TrialSuggestionDialog::class, TASK_REQUEST_FOR_PURCHASE, plan)
        accountTaskExecutor.syncAccountData(callerData)
    }

    private fun checkAccountValidationAndContinuePurchase(plan: Plan) {
        AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.run {
            // A paid subscription from a source other than Google blocks the purchase; the message
            // names Apple or the website depending on subscriptionSource.
            if (!isSubscriptionFree && subscriptionSource != SubscriptionSource.GOOGLE.value) { // account must be free or have google subscription
                val source = if (subscriptionSource == SubscriptionSource.APPLE.value) {
                    R.string.subscription_other_source_ios
                } else {
                    R.string.subscription_other_source_website
                }
                val context = context ?: return
                AlertDialog.Builder(context)
                    .setTitle(R.string.subscription_other_source_title)
                    .setMessage(getString(R.string.subscription_other_source_message, getString(source)))
                    .setPositiveButton(R.string.ok, null)
                    .show()
                return
            }

            // Continues in billingObs when the purchase list arrives under
            // TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE.
            billingTaskExecutor.getPurchases(plan, TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE)
        }
    }

    /**
     * Chooses the next billing request from the account's subscription state and the purchases on
     * the current Play account.
     */
    private fun checkIfCanChangePlanAndContinuePurchase(planToPurchase: Plan, purchases: List<Purchase>) {
        accountPreferences.getCurrentAccount()?.run {
            if (!isSubscriptionFree) {
                // we cannot upgrade subscription which is bind to non-current google account
                val subscriptionGooglePlanId = subscriptionGooglePlanId
                // A paid account must know its Google plan id; if it does not, the exception is
                // logged and the flow stops without telling the user.
                if (subscriptionGooglePlanId == null) {
                    LogUtils.logException(IllegalStateException("subscriptionGooglePlanId is null"))
                    return
                }

                // If no purchase contains the subscribed product, the subscription belongs to a
                // different Google account and cannot be changed here.
                val purchase = purchases.firstOrNull { it.products.contains(subscriptionGooglePlanId) }
                if (purchase == null) {
                    val context = context ?: return
                    AlertDialog.Builder(context)
                        .setMessage(R.string.subscription_another_google_account_message)
                        .setPositiveButton(R.string.ok, null)
                        .show()
                    return
                }

                // If the existing purchase is already the target product, there is nothing to
                // change and the dialog closes.
                if (purchase.products.first() == planToPurchase.productId) { // if purchase and planToPurchase has same the subscription, so means skip
                    exit()
                    return
                }

                // Both products are requested because the change-subscription flow needs details
                // for the old and the new product; for example, current P1 and target P2 request
                // [P1, P2].
                val productIds = listOf(purchase.products.first(), planToPurchase.productId)
                billingTaskExecutor.getProductDetailsList(productIds, planToPurchase)
            } else {
                // A free account that still has purchases restores them first; the restore result
                // triggers a second fetch and returns here.
                if (purchases.isNotEmpty()) {
                    billingTaskExecutor.restorePurchases(planToPurchase, TASK_REQUEST_RESTORE_FOR_PURCHASE)
                } else {
                    billingTaskExecutor.getProductDetailsList(listOf(planToPurchase.productId), planToPurchase)
                }
            }
        }
    }

    /**
     * Runs on the product-details result: a free account gets a new subscription, a paid one a
     * change flow; any missing details or purchase ends it silently.
     */
    private fun launchBillingFlow(planToPurchase: Plan, productDetailsList: List<ProductDetails>) {
        accountPreferences.getCurrentAccount()?.run {
            val productDetailsToPurchase = productDetailsList.firstOrNull { it.productId == planToPurchase.productId } ?: return

            if (isSubscriptionFree) {
                val activity = requireActivity()
                billingTaskExecutor.launchSubscribeBillingFlow(activity, productDetailsToPurchase, planToPurchase)
            } else {
                val subscribedPlanProductId = subscriptionGooglePlanId
                val subscribedProductDetails = productDetailsList.firstOrNull { it.productId == subscribedPlanProductId } ?: return
                // Relies on the list cached when the purchases arrived; if that list is null,
                // nothing is launched.
                val purchase = this@TrialSuggestionDialog.purchases?.firstOrNull { it.products.contains(subscribedPlanProductId) } ?: return
                billingTaskExecutor.launchChangeSubscriptionBillingFlow(
                    requireActivity(),
                    productDetailsToPurchase,
                    purchase,
                    subscribedProductDetails,
                    planToPurchase
                )
            }
        }
    }

    /**
     * Shows the progress bar and shadow overlay while an executor task is still in progress.
     */
    private fun showProgress() {
        binding?.run {
            progressBar.visibility = View.VISIBLE
            progressShadow.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the overlay; after the view is destroyed, binding is null and this does nothing.
     */
    private fun dismissProgress() {
        binding?.run {
            progressBar.visibility = View.GONE
            progressShadow.visibility = View.GONE
        }
    }

    /**
     * Tablets show a real dialog and dismiss it; on phones the dialog sits in the parent fragment
     * manager's back stack and is popped instead.
     */
    private fun exit() {
        LogUtils.log("try to exit from experimental dialog", TrialSuggestionDialog::class)
        if (isTablet) {
            dismiss()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Implemented by the parent fragment or the host activity, as resolved in onAttach.
     */
    interface Listener {
        fun onTrialSuggestionClosed()
    }

    companion object {
        private const val ARG_DIALOG_DATA = "arg.dialog_data"

        /**
         * These request codes tell this dialog's executor results apart from other observers'; 200
         * is public and is the code checked through CallerData.isCaller.
         */
        private const val TASK_REQUEST_GET_PURCHASES_FOR_PURCHASE = 201
        private const val TASK_REQUEST_RESTORE_FOR_PURCHASE = 202
        const val TASK_REQUEST_FOR_PURCHASE = 200

        /**
         * Data that is not a TrialSuggestion leaves the bundle empty, so the dialog closes itself
         * in setPrice.
         */
        fun newInstance(data: Any?): TrialSuggestionDialog {
            return TrialSuggestionDialog().apply {
                arguments = Bundle().apply {
                    if (data is TrialSuggestion) {
                        putParcelable(ARG_DIALOG_DATA, data)
                    }
                }
            }
        }
    }
}
