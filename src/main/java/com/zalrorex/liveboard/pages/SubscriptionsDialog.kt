/*
 * Shows the available subscription plans in a horizontal list and runs the purchase flow behind
 * them. onCreate subscribes to BillingViewModel and AccountTaskExecutor and asks for the plans,
 * which come back through subscriptionsObs and are drawn by updateList. Tapping a plan calls
 * makePurchase, which checks the connection and starts an account sync. accountObs then either
 * opens VerificationDialog for an unverified account or passes the purchase to the view model,
 * whose result returns through subscriptionsObs. The fragment can run as a dialog or inside an
 * activity, and isDialog decides how exit and a successful purchase close it.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.SubscriptionsAdapter
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.data.Subscription
import com.zalrorex.liveboard.pages.activities.DialogActivity
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.NetworkUtil
import com.zalrorex.liveboard.viewmodel.BillingViewModel
import com.zalrorex.liveboard.widget.PaddingItemDecoration

/**
 * Implements VerificationDialog.Listener so the child verification dialog can ask, through
 * onVerify, for a code to be sent.
 */
class SubscriptionsDialog : DialogFragment(), VerificationDialog.Listener {
    companion object {
        /**
         * Passed to syncAccountData and matched again in accountObs, so only syncs started by
         * makePurchase go on to a purchase.
         */
        private const val TASK_REQUEST_MAKE_PURCHASE = 100

        /**
         * Argument key for a string resource id; onViewCreated reads it with -1 as the default
         * when the key is absent.
         */
        private const val ARG_MESSAGE_RESOURCE = "arg.message_res"

        @JvmStatic
        fun newInstance(): SubscriptionsDialog {
            return SubscriptionsDialog()
        }

        @JvmStatic
        fun showSubscriptionScreen(fragment: Fragment, requestCode: Int) {
            // The screen is hosted by DialogActivity, and the result is delivered to this fragment
            // under requestCode.
            val intent = DialogActivity.makeIntent(fragment.requireContext(), 1)
            fragment.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun showSubscriptionScreen(activity: FragmentActivity, requestCode: Int) {
            val intent = DialogActivity.makeIntent(activity, 1)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Works like the overload above, but puts messageRes into a Bundle that travels with the
         * intent under the "extra.bundle" extra.
         */
        fun showSubscriptionScreen(activity: FragmentActivity, requestCode: Int, @StringRes messageRes: Int) {
            val arg = Bundle()
            arg.putInt(ARG_MESSAGE_RESOURCE, messageRes)
            val intent = DialogActivity.makeIntent(activity, 1).apply {
                putExtra("extra.bundle", arg)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Set only when the host context implements Listener, and cleared in onDetach, so success
     * callbacks never reach a detached host.
     */
    private var listener: Listener? = null
    /**
     * Becomes true only in onCreateDialog, which the framework calls only when the fragment is
     * shown as a dialog.
     */
    private var isDialog: Boolean = false
    private lateinit var billingViewModel: BillingViewModel
    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var adapter: SubscriptionsAdapter
    /**
     * Last plan list received; kept so onViewCreated can redraw it when the view is rebuilt while
     * this retained instance lives on.
     */
    private var subscriptions: List<Subscription> = emptyList()
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.listener = context as? Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are registered with this fragment as lifecycle owner, and the plan list is
        // then requested; the reply arrives in subscriptionsObs as task 3.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        billingViewModel.addObserver(this, subscriptionsObs)
        billingViewModel.getAvailableSubscriptions()
        accountTaskExecutor = AccountTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication).apply {
            addObserver(this@SubscriptionsDialog, accountObs, 16)
        }
        // Keeps this instance, with its fields and cached subscriptions, across configuration
        // changes instead of recreating it.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_subscriptions, container, false)
    }

    /**
     * Skipped when the fragment is embedded in an activity, which leaves isDialog false so exit()
     * falls back to onBackPressed.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isDialog = true
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the dialog title bar on API 22 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initList()
        // The empty listener consumes taps on the shadow, so the list under the progress overlay
        // can't be clicked while it shows.
        requireView().findViewById<View>(R.id.progressShadow).setOnClickListener {  }
        val args = arguments
        if (args != null) {
            val messageRes = args.getInt(ARG_MESSAGE_RESOURCE, -1)
        }
        requireView().findViewById<TextView>(R.id.exitButton)?.setOnClickListener {
            exit()
        }
        // Draws the cached list, which is empty on first creation until subscriptionsObs delivers
        // the plans.
        updateList(subscriptions)
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        AnalyticsUtils.logEvent("premium_cancel")
    }

    override fun onVerify() {
        accountTaskExecutor.sendVerificationCode()
    }

    /**
     * Sets up the horizontal plan list. Snapping and syncing the list with the tabs are added only
     * when the layout contains pageIndicator.
     */
    private fun initList() {
        adapter = SubscriptionsAdapter(requireContext()).apply {
            listener = object : SubscriptionsAdapter.Listener {
                override fun onPurchaseClick(subscription: Subscription) {
                    makePurchase(subscription)
                }

                override fun onExitClick() {
                    exit()
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).isNestedScrollingEnabled = false
        val manager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).setHasFixedSize(true)
        val pageIndicator = requireView().findViewById<TabLayout>(R.id.pageIndicator)
        if (pageIndicator != null) {
            PagerSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler))
            // True from a drag until the list is idle again, so programmatic scrolls such as
            // scrollToPosition in updateList don't change the selected tab.
            var isUserScrolling = false
            requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            isUserScrolling = true
                        }
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            isUserScrolling = false
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The tab whose index equals the first visible item is selected, keeping the
                    // indicator in step with the page the user swiped to.
                    val position = manager.findFirstVisibleItemPosition()
                    if (isUserScrolling) {
                        pageIndicator.getTabAt(position)?.select()
                    }
                }
            })
        }
    }

    /**
     * Rebuilds one indicator tab per plan, hands the list to the adapter, and then either spreads
     * the cards out or moves to the second card.
     */
    private fun updateList(list: List<Subscription>) {
        // Force tabs to be created whenever the data set changes
        requireView().findViewById<TabLayout>(R.id.pageIndicator)?.apply {
            removeAllTabs()
            for (i in list.indices) {
                addTab(newTab())
            }

            // 4 dp of margin is applied on both sides of every tab dot.
            val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
            for (i in 0 until tabCount) {
                // Relies on the TabLayout's first child holding one view per tab, in tab order.
                val tab = (getChildAt(0) as ViewGroup).getChildAt(i)
                val lp = tab.layoutParams as ViewGroup.MarginLayoutParams
                lp.setMargins(horizontalPadding, 0, horizontalPadding, 0)
                tab.requestLayout()
            }
        }
        adapter.setList(list)
        if (requireView().findViewById<TabLayout>(R.id.pageIndicator) == null) {
            // Without a page indicator, spread the items across the screen width
            for (i in requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).itemDecorationCount - 1 downTo 0) {
                requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).removeItemDecorationAt(i)
            }
            requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).addItemDecoration(PaddingItemDecoration(calculateMargin(list.size)))
        } else if (adapter.itemCount > 1) {
            // With a page indicator, start on the second item
            requireView().findViewById<RecyclerView>(R.id.subscriptionsRecycler).scrollToPosition(1)
            // The tab is selected by hand because the scroll listener ignores programmatic
            // scrolls.
            requireView().findViewById<TabLayout>(R.id.pageIndicator)?.let {tabLayout->
                tabLayout.getTabAt(1)?.select()
            }
        }
    }

    /**
     * Splits the screen width minus 48 dp evenly between the items and halves what is left after
     * each 348 dp card. At density 1 with a 1080 px screen and 2 items: (1032 / 2 - 348) / 2 = 84.
     * With 3 items, 344 - 348 gives -2, which is clamped to 0.
     */
    private fun calculateMargin(itemsCount: Int): Int {
        if (itemsCount == 0) {
            return 0
        }
        // Returns 0 when the fragment has no context.
        val context = context ?: return 0
        val cardWidth = dpToPixel(context, 348f)
        val horizontalPadding = dpToPixel(context, 48f)
        val screenWidth = context.resources.displayMetrics.widthPixels
        val margin = ((screenWidth - horizontalPadding) / itemsCount - cardWidth) / 2
        return if (margin < 0) { 0 } else { margin }
    }

    /**
     * Does nothing when the fragment isn't attached to an activity.
     */
    private fun makePurchase(subscription: Subscription) {
        activity?.also { activity ->
            AnalyticsUtils.logEvent("premium_ok")
            if (!NetworkUtil.hasConnection(activity)) {
                AnalyticsUtils.logEvent("premium_activation_failed", "reason", "no_internet")
                Toast.makeText(context, R.string.error_no_connection, Toast.LENGTH_SHORT).show()
                return
            }
            // The purchase itself isn't started here. The sync result reaches accountObs with
            // TASK_REQUEST_MAKE_PURCHASE, and the purchase continues from there.
            accountTaskExecutor.syncAccountData(TASK_REQUEST_MAKE_PURCHASE, subscription)
        }
    }

    /**
     * Closes the screen the way it was opened: it dismisses a dialog, or sends back to a hosting
     * activity.
     */
    private fun exit() {
        if (isDialog) {
            dismiss()
        } else {
            activity?.onBackPressed()
        }
    }

    private var showProgressCounter: Int = 0
        private set

    /**
     * The overlay is changed only when the layout has progressBar, and progressShadow is expected
     * to be present with it.
     */
    private fun showProgress() {
        showProgressCounter++
        if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.progressShadow).visibility = View.VISIBLE
        }
    }

    private fun dismissProgress() {
        showProgressCounter--
        if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<View>(R.id.progressShadow).visibility = View.GONE
        }
    }

    // Task ids: 1 = purchase, 3 = available subscriptions; results: 1 = succeeded, 2 = failed
    private val subscriptionsObs = Observer<BillingViewModel.Task> { task ->
        when (task.task) {
            // Purchase results. On success the event name depends on whether the trial has
            // expired, the user data in analytics is reset, and the listener receives the
            // subscription. The screen closes only in dialog mode.
            1 -> {
                when (task.result) {
                    1 -> {
                        dismissProgress()
                        AnalyticsUtils.logEvent(if (AccountPreferences.current(requireContext())!!.trialExpired.get(requireContext())) {
                            "premium_activated"
                        } else {
                            "premium_trial_activated"
                        })
                        AnalyticsUtils.resetUserData(requireContext())
                        listener?.onSubscriptionActivated(task.returnData as Subscription)
                        if (isDialog) {
                            dismiss()
                        }
                    }

                    // Logs the error's resolved string, or "other" when there is none, and shows a
                    // toast only if an error resource is given.
                    2 -> {
                        dismissProgress()
                        AnalyticsUtils.logEvent("premium_activation_failed", "reason",
                                task.errorMsgRes?.let { getString(it) } ?: "other")
                        task.errorMsgRes?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
                    }

                    else -> {
                        // Every result other than 1 or 2 counts as still running and shows the
                        // overlay.
                        showProgress()
                    }
                }
            }

            3 -> {
                when (task.result) {
                    1 -> {
                        dismissProgress()
                        requireView().findViewById<TextView>(R.id.errorMsg).visibility = View.GONE
                        // Cached before drawing so a rebuilt view can show the same list again.
                        subscriptions = task.data as List<Subscription>
                        updateList(subscriptions)
                    }

                    2 -> {
                        dismissProgress()
                        // A billing-service connection error is shown inline in errorMsg. Other
                        // errors appear as a toast, or not at all when the resource is null.
                        if (task.errorMsgRes == R.string.error_connect_to_billing_service) {
                            requireView().findViewById<TextView>(R.id.errorMsg).apply {
                                visibility = View.VISIBLE
                                setText(R.string.error_connect_to_billing_service)
                            }
                        } else {
                            task.errorMsgRes?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
                        }
                    }

                    else -> {
                        showProgress()
                    }
                }
            }
        }
    }

    // Task ids: 12 = account sync, 13 = verification code; results: 0 = started, 1 = succeeded, 2 = failed
    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {
            // Result of the sendVerificationCode call made from onVerify; other result codes are
            // ignored.
            13 -> when (task.result) {
                1 -> {
                    Toast.makeText(requireContext(), R.string.msg_email_sent, Toast.LENGTH_SHORT).show()
                }

                2 -> {
                    task.errorMsgRes?.let {
                        Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Syncs carrying other request codes fall through without effect, so only syncs from
            // makePurchase can start a purchase.
            12 -> {
                when (task.requestCode) {
                    TASK_REQUEST_MAKE_PURCHASE -> {
                        when (task.result) {
                            0 -> {
                                showProgress()
                            }

                            2 -> {
                                dismissProgress()
                                task.errorMsgRes?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
                            }

                            1 -> {
                                dismissProgress()
                                // An unverified account gets VerificationDialog as a child dialog
                                // instead of a purchase. Its onVerify callback then asks for a
                                // code to be sent.
                                if (!AccountPreferences.current(requireActivity())!!.verified.get(requireActivity())) {
                                    AnalyticsUtils.logEvent("premium_verification_open")
                                    VerificationDialog.newInstance().show(childFragmentManager, VerificationDialog::class.java.simpleName)
                                } else {
                                    val subscription = task.returnData as Subscription
                                    // Passes the plan's sku along with the original task data. The
                                    // purchase outcome returns through subscriptionsObs as task 1.
                                    billingViewModel.makePurchase(requireActivity(), subscription.sku, task.returnData!!)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity to learn which subscription was activated.
     */
    interface Listener {
        fun onSubscriptionActivated(subscription: Subscription)
    }
}
