/*
 * Shows the current account's subscription: its title, feature list, start date and a billing
 * line, with wording and buttons that depend on whether the plan is free, which source it came
 * from, whether it is a trial and whether it was stopped. Background account task results arrive
 * through one observer, which either redraws through updateData or stores plan details. updateData
 * can itself start those tasks, so each reply feeds a later redraw. Buttons and link spans set up
 * here open the stop-renewal dialog, the pricing screen, the web payment page and the store pages.
 */
package com.zalrorex.liveboard.pages.fragments

import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentSubscriptionBinding
import com.zalrorex.liveboard.databinding.ItemPlanFeatureCurrentSubscriptionBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.SubscriptionSource
import com.zalrorex.liveboard.network.data.PlanDto
import com.zalrorex.liveboard.network.data.PlansDataDto
import com.zalrorex.liveboard.pages.adapters.SimpleAdapter
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.viewHolders.PlanFeaturesViewHolder
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.openUrl
import com.zalrorex.liveboard.util.showToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class SubscriptionFragment : Fragment() {

    companion object {

        fun newInstance() = SubscriptionFragment()
    }

    private val accountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * Raw offset of the device's default zone in milliseconds, without daylight saving. It is
     * added to UTC timestamps before formatting with the GMT formatter, so the printed day is the
     * local day. With a +3h offset (10,800,000 ms), 23:00 UTC on 1 May prints as 2 May.
     */
    private val mGMTOffset = GregorianCalendar().timeZone.rawOffset

    /**
     * Set in onCreateView. While it is null, every redraw and progress helper does nothing.
     */
    var binding: FragmentSubscriptionBinding? = null

    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var featuresAdapter: SimpleAdapter<String, PlanFeaturesViewHolder>

    /**
     * Filled by findAndSetSubscriptionInfo. While it is null, a free account asks for subscription
     * details on each redraw.
     */
    private var currentPlanDto: PlanDto? = null
    /**
     * Read only by the Google branch. When it is null or has an outside payment link, the bill
     * line is hidden.
     */
    private var subscription: Plan? = null
    /**
     * Null means not yet known. The Stripe trial branch requests it, and the task 21 reply sets it
     * to whether data came back.
     */
    private var hasPaymentMethod: Boolean? = null

    private val dateFormatter = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * The observer is tied to the fragment, not its view, so replies can arrive while no view
     * exists. retainInstance keeps the cached fields above across configuration changes.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        accountTaskExecutor = AccountTaskExecutor.getInstance(requireActivity().application)
        accountTaskExecutor.addObserver(this, accountObs)

        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The adapter is created before the binding. A non-null binding therefore means
        // featuresAdapter is initialised, which updateData relies on.
        featuresAdapter = SimpleAdapter(emptyList(), holderFactory = { parent ->
            val binding = ItemPlanFeatureCurrentSubscriptionBinding.inflate(inflater, parent, false)
            PlanFeaturesViewHolder(binding)
        })

        binding = FragmentSubscriptionBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val bin = binding ?: return

        bin.toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // The toolbar is selected whenever the content is scrolled away from the top, because
        // canScrollVertically(-1) is true only then.
        bin.scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            bin.toolbar.isSelected = bin.scrollView.canScrollVertically(-1)
        })

        bin.cancelSubscriptionButton.setOnClickListener {
            showStopSubscriptionDialog()
        }

        bin.upgradeButton.setOnClickListener {
            openSubscriptionsScreen()
        }

        bin.appPaymentButton.setOnClickListener {
            openPaymentMethod()
        }

        bin.featuresListRecycler.adapter = featuresAdapter

        // The first draw happens here. Later draws come from observer replies.
        updateData()
    }

    /**
     * Each branch acts only on the result codes it checks. Other task numbers and results are
     * ignored.
     */
    private val accountObs = Observer<AccountTaskExecutor.Task> {

        when {
            it.task == 21 -> {
                if (it.result == 1) {
                    // Any non-null data counts as a payment method. Because the value is now
                    // non-null, the redraw below does not request it again.
                    hasPaymentMethod = it.data != null
                    updateData()
                }
            }
            it.task == 12 -> {
                if (it.result == 1) {
                    updateData()
                }
            }
            it.task == 22 -> {
                if (it.result == 1) {
                    // The cast assumes task 22 data is a PlansDataDto.
                    findAndSetSubscriptionInfo(it.data as PlansDataDto)
                }
            }

            it.task == 20 -> {

                // Result 0 shows the spinner, 1 reports success and redraws from the updated
                // account, and 2 restores the button and shows the error text if one was given.
                when (it.result) {
                    0 -> {
                        showStopSubscriptionProgress()
                    }
                    1 -> {
                        hideStopSubscriptionProgress()
                        showToast(R.string.subscription_stopped, longDuration = false)
                        updateData()
                    }
                    2 -> {
                        hideStopSubscriptionProgress()

                        it.errorMsgRes?.let { errorMsg ->
                            showToast(errorMsg)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole screen from the stored current account and the cached fields. Every
     * visibility is set again on each call, so the screen does not depend on what an earlier call
     * showed. It returns early when there is no binding, no view or no current account.
     */
    private fun updateData() = binding?.let { bin ->
        view ?: return@let
        val account =
            accountPreferences.getCurrentAccount() ?: return@let

        bin.title.text = account.subscriptionName

        // Hidden first, so only the trial branches that lack a payment method show it.
        bin.appPaymentButton.isVisible = false

        // A null feature list shows as an empty list.
        featuresAdapter.items = account.subscriptionFeatures ?: emptyList()

        // free account
        if (account.isSubscriptionFree) {

            // free now
            bin.cancelSubscriptionButton.isVisible = false
            bin.aboutManageSubscription.isVisible = false
            bin.aboutBill.isVisible = false

            bin.startedDate.isVisible = false
            // Free accounts show only the title, the features and the upgrade button.
            bin.upgradeButton.isVisible = true

            // get info about currentPlan
            if (currentPlanDto == null) {

                // The reply arrives as task 22 and feeds findAndSetSubscriptionInfo, which stores
                // the plan and redraws when the plan is listed.
                accountTaskExecutor.getSubscriptionDetails()
            }
            return@let
        }

        bin.upgradeButton.isVisible = false

        // show started date for paid and trial account not for free accounts
        bin.startedDate.isVisible = true

        // Both dates use the offset-shifted timestamp described at mGMTOffset.
        val startedDate = dateFormatter.format(
            Date(
                account.subscriptionStartDate + mGMTOffset
            )
        )
        val expireDate = dateFormatter.format(
            Date(
                account.subscriptionExpireDate + mGMTOffset
            )
        )

        bin.startedDate.text = resources.getString(R.string.subscription_start_date, startedDate)

        // Branches are chosen by subscription source. Sources other than Google and Apple share
        // the last branch, which also handles stop dates and trials.
        when {

            // set info for Google Play
            account.subscriptionSource == SubscriptionSource.GOOGLE.value -> {

                // Store-managed plans cannot be stopped from here. The linked text points to the
                // store instead.
                bin.cancelSubscriptionButton.isVisible = false
                bin.aboutManageSubscription.isVisible = true

                val details = subscription

                // The price line appears only once plan details are held and they have no outside
                // payment link.
                if (details != null && details.outsidePaymentLink == null) {

                    bin.aboutBill.isVisible = true
                    bin.aboutBill.text = resources.getString(
                        R.string.subscription_period_end_and_price,
                        details.priceWithCode,
                        expireDate
                    )
                } else {

                    bin.aboutBill.isVisible = false
                }

                linkManageSubscriptionText(
                    bin.aboutManageSubscription,
                    resources.getText(R.string.subscription_manage_in_google_play)
                )
            }

            // set info for Apple Store
            account.subscriptionSource == SubscriptionSource.APPLE.value -> {

                bin.cancelSubscriptionButton.isVisible = false
                bin.aboutBill.isVisible = true
                bin.aboutManageSubscription.isVisible = true

                bin.aboutBill.text =
                    resources.getString(R.string.subscription_period_end, expireDate)

                linkManageSubscriptionText(
                    bin.aboutManageSubscription,
                    resources.getText(R.string.subscription_manage_in_play_store)
                )
            }

            // set info for other platforms
            else -> {

                bin.aboutManageSubscription.isVisible = false
                bin.aboutBill.isVisible = true

                // A positive stop date takes precedence over trial and price. Only the end date is
                // shown and cancelling is hidden.
                if (account.subscriptionStopDate > 0) {

                    bin.cancelSubscriptionButton.isVisible = false
                    bin.aboutBill.text =
                        resources.getString(R.string.subscription_stop_date, expireDate)
                    return@let
                }

                val price = account.planPrice

                // Paid non-trial plans get the cancel button and a price line. For a price of
                // 9.99, "$$price" renders as "$9.99".
                if (!account.isSubscriptionTrial) {

                    bin.cancelSubscriptionButton.isVisible = true
                    bin.aboutBill.text = resources.getString(
                        R.string.subscription_period_end_and_price,
                        "$$price",
                        expireDate
                    )
                    return@let
                }

                when {

                    account.subscriptionSource == SubscriptionSource.STRIPE.value -> {

                        when (hasPaymentMethod) {

                            // Unknown payment state hides cancelling and asks for it. The task 21
                            // reply redraws with a known value.
                            null -> {

                                bin.cancelSubscriptionButton.isVisible = false
                                accountTaskExecutor.getPaymentMethod()
                            }
                            true -> {

                                bin.cancelSubscriptionButton.isVisible = true
                                bin.aboutBill.text = resources.getString(
                                    R.string.subscription_period_end_and_price,
                                    "$$price",
                                    expireDate
                                )
                            }
                            else -> {

                                // No payment method during the trial shows the add-payment button
                                // and the trial expiry text.
                                bin.cancelSubscriptionButton.isVisible = false
                                bin.appPaymentButton.isVisible = true
                                bin.aboutBill.text = resources.getString(
                                    R.string.subscription_trial_expires,
                                    expireDate,
                                    "$$price"
                                )
                            }
                        }
                    }

                    account.subscriptionSource == SubscriptionSource.CHECKOUT.value -> {

                        bin.cancelSubscriptionButton.isVisible = false
                        bin.appPaymentButton.isVisible = true
                        bin.aboutBill.text = resources.getString(
                            R.string.subscription_trial_expires,
                            expireDate,
                            "$$price"
                        )
                    }
                }
            }
        }
    }

    /**
     * Stores the current account's plan from the fetched lists and redraws only when one matched.
     */
    private fun findAndSetSubscriptionInfo(plansData: PlansDataDto) = let {
        context ?: return@let
        val account = accountPreferences.getCurrentAccount() ?: return@let

        // Yearly plans are searched before monthly ones and the first id match wins. If nothing
        // matches, currentPlanDto becomes null and nothing is redrawn, as a redraw would ask again.
        val accountPlan =
            (plansData.yearly + plansData.monthly).find { it.id == account.subscriptionPlanId }
        currentPlanDto = accountPlan

        if (accountPlan != null) updateData()
    }

    /**
     * Disables the cancel button and swaps its label for the spinner while the stop request runs.
     * hideStopSubscriptionProgress undoes each step.
     */
    private fun showStopSubscriptionProgress() = binding?.let { bin ->

        bin.cancelSubscriptionButton.isEnabled = false

        bin.cancelSubscriptionText.isVisible = false
        bin.cancelSubscriptionProgress.isVisible = true
    }

    private fun hideStopSubscriptionProgress() = binding?.let { bin ->

        bin.cancelSubscriptionText.isVisible = true
        bin.cancelSubscriptionProgress.isVisible = false
        bin.cancelSubscriptionButton.isEnabled = true
    }

    /**
     * The dialog quotes the same offset-shifted expiry date as the bill line.
     */
    private fun showStopSubscriptionDialog() = let {
        val myContext = context ?: return@let

        val account = accountPreferences.getCurrentAccount() ?: return@let

        LogUtils.log("Open stop subscription dialog", SubscriptionFragment::class)

        val expireDate = dateFormatter.format(
            Date(
                account.subscriptionExpireDate + mGMTOffset
            )
        )

        val message = resources.getString(R.string.stop_subscription_message, expireDate)

        AlertDialog.Builder(myContext)
            .setTitle(R.string.stop_subscription_title)
            .setMessage(message)
            .setPositiveButton(
                R.string.stop_subscription_button
            ) { _, _ ->

                AnalyticsUtils.logEvent("subscription_stop_auto_renewal")
                // The outcome comes back through the task 20 branch of the observer, which shows
                // the progress and result.
                accountTaskExecutor.stopSubscription()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openSubscriptionsScreen() {

        // Navigation needs an attached activity, so a detached fragment ignores the click.
        if (activity == null) {
            return
        }

        LogUtils.log("Open subscriptions screen", SubscriptionFragment::class)
        AnalyticsUtils.logEvent("subscription_open_pricing")
        navigate(
            R.id.settings_fragment_container,
            SubscriptionDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
        )
    }

    private fun openPaymentMethod() = let {
        val myContext = activity ?: return@let

        LogUtils.log("Open pay method in web", SubscriptionFragment::class)
        AnalyticsUtils.logEvent("subscription_open_add_payment_method")

        // The web address is the app_url resource followed by "/profile/plan".
        val link = Uri.parse(resources.getString(R.string.app_url) + "/profile/plan")
        myContext.openUrl(link)
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and flags. Clicks then log an
     * analytics event chosen by a substring of the URL and open the link through the fragment's
     * activity. A click after detaching does nothing.
     */
    private fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {

        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)

        val clickable = object : ClickableSpan() {

            override fun onClick(widget: View) {
                val myContext = activity ?: return
                val url = span.url

                when {
                    url.contains("google.com") -> {
                        AnalyticsUtils.logEvent("subscription_open_google_play")
                    }
                    url.contains("apple.com") -> {
                        AnalyticsUtils.logEvent("subscription_open_app_store")
                    }
                }

                val link = Uri.parse(span.url)

                myContext.openUrl(link)
            }
        }

        strBuilder.setSpan(clickable, start, end, flags)
        // The URLSpan is removed, so only the new span handles the click.
        strBuilder.removeSpan(span)
    }

    /**
     * getText keeps the link spans of the string resource, so each link in it is rewired through
     * makeLinkClickable.
     */
    private fun linkManageSubscriptionText(textView: TextView, sequence: CharSequence) {
        val strBuilder = SpannableStringBuilder(sequence)

        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)

        for (i in urls.indices) {
            makeLinkClickable(strBuilder, urls[i])
        }

        textView.apply {
            text = strBuilder
            // Without LinkMovementMethod the TextView would not pass taps to the clickable spans.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
