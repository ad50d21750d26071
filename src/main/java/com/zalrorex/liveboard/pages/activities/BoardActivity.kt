/*
 * Hosts a single drawing board: it looks up the board by the id in its launch intent, hands it to
 * the view model, and finishes at once with a toast if no board is found. It then observes account
 * and billing task results, fetching plans only for non-temporary accounts, and feeds those plans
 * into the view model for the trial suggestion. The trial suggestion flow is collected from
 * onCreate and shows the dialog in the board container unless the account has skipped it.
 * Lifecycle callbacks move the user's session presence between online, away and offline.
 */
package com.zalrorex.liveboard.pages.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.PlanGroup
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.dialogs.TrialSuggestionDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.ParticipantColorManager
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.viewmodel.BoardViewModel

class BoardActivity : TopActivity(), ProgressHandler, TrialSuggestionDialog.Listener {

    companion object {
        const val EXTRA_IS_NEW_SHARED = "extra.is_new_shared"
        const val EXTRA_DRAWING_ID = "extra.drawing_id"
        const val EXTRA_OPENED_TYPE = "extra.opened_type"
        /**
         * These three style values are distinct powers of two, so they can be combined into one
         * bit mask without overlap.
         */
        const val FONT_STYLE_ITALIC: Int = 1
        const val FONT_STYLE_BOLD: Int = 2
        const val FONT_STYLE_UNDERLINE: Int = 4
        const val FILE_PROVIDER_AUTHORITY: String = "com.zalrorex.liveboard.fileProvider"

        /**
         * Only the drawing id and open type are set here; EXTRA_IS_NEW_SHARED is not written by
         * this factory.
         */
        fun makeIntent(context: Context, drawingId: Long, openedType: BoardOpenType): Intent {
            val intent = Intent(context, BoardActivity::class.java)
            intent.putExtra(EXTRA_DRAWING_ID, drawingId)
            intent.putExtra(EXTRA_OPENED_TYPE, openedType)
            return intent
        }
    }

    private lateinit var progressDialog: ProgressDialog
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var billingTaskExecutor: BillingTaskExecutor
    /**
     * Scoped to this activity, so the view model and its plans survive configuration changes.
     */
    private val viewModel: BoardViewModel by viewModels()

    // Task 5 is the plans request; result 1 is success, 2 and 4 are failures
    private val billingTaskObs: Observer<BillingTaskExecutor.Task> = Observer {
        if (it.task == 5) {
            when (it.result) {
                1 -> {
                    // If data is not a List the safe cast yields null and the plans are left
                    // unchanged; otherwise all groups are flattened into one plan list.
                    val data = (it.data as? List<PlanGroup>)
                    data?.let { planGroups ->
                        val plans = planGroups.flatMap { group -> group.plans }
                            .toCollection(ArrayList())
                        viewModel.setPlansToTrialSuggestion(plans)
                    }
                }

                2, 4 -> {
                    // A null errorMsgRes shows no toast.
                    if (it.errorMsgRes == R.string.error_connect_to_billing_service) {
                        showToast(this, R.string.error_connect_to_billing_service, true)
                    } else {
                        it.errorMsgRes?.let { res -> showToast(this, res, true) }
                    }
                }
            }
        }
    }

    // Task 12 with result 1 means the account was updated successfully
    private val accountTaskObs: Observer<AccountTaskExecutor.Task> = Observer {
        if (it.task == 12 && it.result == 1) {
            viewModel.reloadAccountPreferences()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerFragmentLifecycleLogger()
        val settings = SettingsPreferencesFactory.settings
        LogUtils.log(
            this, "Starting BoardActivity " +
                    "palm rejection enabled = ${settings.isPalmRejectionEnabled}, " +
                    "pen smoothing enabled = ${settings.isSimplifyActionsEnabled}, " +
                    "board rotation enabled = ${settings.isBoardRotationEnabled}"
        )
        // A missing extra yields 0, which is still passed to getBoard; a null board takes the
        // early exit below.
        val drawingId = intent.getLongExtra(EXTRA_DRAWING_ID, 0)

        val board = DrawingManager.getBoard(drawingId)
        // The return stops the rest of onCreate, so sessionTaskExecutor, billingTaskExecutor and
        // progressDialog stay uninitialized on this path; Android then goes straight to onDestroy,
        // which guards for this.
        board ?: run {
            viewModel.sendNullDrawingLogs(drawingId)
            showToast(this, R.string.error_board_not_found, true)
            finish()
            return
        }
        viewModel.onActivityCreated(board)
        setBoardSourceProperty()
        sessionTaskExecutor = SessionTaskExecutor.getInstance(application)

        val accountTaskExecutor = AccountTaskExecutor.getInstance(application)
        accountTaskExecutor.addObserver(this, accountTaskObs)
        val accountPreferences = AccountPreferencesFactory.accountsPreferences
        // Requires a current account, otherwise this throws; for temporary accounts
        // billingTaskExecutor is never initialized and no plans are fetched.
        if (!accountPreferences.getCurrentAccount()!!.isTemporary) {
            billingTaskExecutor = BillingTaskExecutor.getInstance(application)
            billingTaskExecutor.addObserver(this, billingTaskObs)
            billingTaskExecutor.getPlans()
        }

        setContentView(R.layout.activity_board)

        progressDialog = ProgressDialog(this, R.style.TransparentDialog).apply {
            setCancelable(false)
        }

        // Runs after setContentView so the board_fragment_container from the layout exists when
        // the flow first emits.
        trialSuggestionFragmentVisibility()
        LogUtils.log("Board opened: id = $drawingId", BoardActivity::class)
    }

    override fun onStart() {
        super.onStart()
        LogUtils.log(this, "activity onStart")
        sessionTaskExecutor.setCurrentUserOnline()
    }

    override fun onStop() {
        super.onStop()
        LogUtils.log(this, "activity onStop")
        // Configuration changes keep the user online across the recreate, and a finishing activity
        // is marked offline in onDestroy instead of away.
        if (!isChangingConfigurations && !isFinishing) {
            sessionTaskExecutor.setCurrentUserAway()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            // Guards the early-finish path in onCreate, where the executor was never assigned.
            if (::sessionTaskExecutor.isInitialized)
                sessionTaskExecutor.setCurrentUserOffline()
            // The participant colour state is reset only when the board is really closed, not on
            // recreation.
            ParticipantColorManager.getInstance().reset()
        }
        LogUtils.log(this, "Destroyed")
    }

    override fun onBackPressed() {
        LogUtils.log(this, "onBackPressed")
        super.onBackPressed()
    }

    override fun showProgress() {
        progressDialog.show()
    }

    override fun dismissProgress() {
        // Dismissing after the activity is finishing or destroyed is skipped, as the window may
        // already be gone.
        if (!isFinishing && !isDestroyed)
            progressDialog.dismiss()
    }

    /**
     * This function adds the trial suggestion fragment to R.id.board_fragment_container
     * based on needToShowTrialSuggestion & isSkippedTrialSuggestion
     */
    private fun trialSuggestionFragmentVisibility() {
        // Collection runs while the lifecycle is at least CREATED; each emission re-reads the
        // current account, so a skip recorded by onTrialSuggestionClosed suppresses any later true
        // emission.
        viewModel.needToShowTrialSuggestion.collectInLifecycle(this, Lifecycle.State.CREATED) {
            val account =
                AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return@collectInLifecycle
            val isSkippedTrialSuggestion = account.isSkippedTrialSuggestion
            if (it && !isSkippedTrialSuggestion) {
                navigate(
                    R.id.board_fragment_container,
                    TrialSuggestionDialog.newInstance(viewModel.trialSuggestionData)
                )
            }
        }
    }

    private fun setBoardSourceProperty() {
        // Yields null when the extra is absent, leaving BoardProperties.source untouched, as does
        // BoardOpenType.Unknown.
        val boardOpenType = intent.getParcelableExtra<BoardOpenType>(EXTRA_OPENED_TYPE)
        boardOpenType?.let {
            if (boardOpenType !is BoardOpenType.Unknown)
                BoardProperties.source = it.value
        }
    }

    /**
     * One of the TrialSuggestionDialog.Listener methods. It sets the
     * *isSkippedTrialSuggestion* property of the current account to *true*
     */
    override fun onTrialSuggestionClosed() {
        val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        // Only this flag is changed on the current account object; with no current account nothing
        // happens.
        currentAccount.isSkippedTrialSuggestion = true
    }
}
