/*
 * Dashboard host activity that turns results from four shared task executors into progress,
 * snackbars, dialogs and board launches, and runs a startup queue of one-off checks. The executors
 * are fetched in onCreate and observed again on each onStart. Each observer switches on numeric
 * task and result codes, and most branches show the shared progress dialog on result 0 and dismiss
 * it on the others. On a fresh start, TaskScheduler queues the version check, terms dialog, intent
 * handling, product tour and trial suggestion. A step that shows UI stays at the head until its
 * dialog callback calls finishTask, which runs the next step, and later intents go through the
 * same queue via onNewIntent.
 */
package com.zalrorex.liveboard.pages.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.net.toUri
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import com.google.firebase.messaging.FirebaseMessaging
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.BillingTaskExecutor
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.data.PlanGroup
import com.zalrorex.liveboard.domain.data.SupportedVersionData
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.network.data.TrialSuggestion
import com.zalrorex.liveboard.network.data.TrialSuggestionDto
import com.zalrorex.liveboard.network.data.toTrialSuggestion
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.ImportPdfDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.UpdateVersionDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.TermsAndConditionsDialog
import com.zalrorex.liveboard.pages.dialogs.TrialSuggestionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.DashboardFragment
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.UploadRecordingService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.AppReviewClient
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.showDashboardSnackBar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.util.makeSendSupportEmailIntent
import com.zalrorex.liveboard.viewmodel.MainActivityViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.nullable


/**
 * The companion builders, handleIntent and onStart use literal strings equal to these constants,
 * so changing a value here needs the same change in those literals.
 */
const val TASK_REQUEST_OPEN = 1
const val INTENT_ACTION_JOIN_SESSION = "com.zalrorex.liveboard.joinSession"
const val EXTRA_SESSION_ID = "sessionId"
const val INTENT_ACTION_OPEN_URL_FROM_NOTIFICATION = "com.zalrorex.liveboard.open.url.from.notficaiton"
const val EXTRA_URL_FROM_NOTIFICATION = "urlToOpen"
/**
 * Bundle key under which currentGroupId survives re-creation; restoreState reads it back.
 */
private const val STATE_CURRENT_GROUP_ID = "state.current_group_id"
const val EXTRA_IGNORE_CAN_JOIN = "extra.ignore_can_join"
/**
 * Extra set by addRestartUploadRecordingExtra and consumed once in onStart.
 */
const val EXTRA_RESTART_UPLOAD_RECORDING = "extra.restart_upload_recording"
const val INTENT_ACTION_CREATE_BOARD = "com.zalrorex.liveboard.createNewBoard"

class MainActivity : TopActivity(), ProgressHandler, UpdateVersionDialog.Listener, TermsAndConditionsDialog.Listener, PDFViewerDialog.Listener, TrialSuggestionDialog.Listener {
    private val settings = SettingsPreferencesFactory.settings
    private val accountPreferences = AccountPreferencesFactory.accountsPreferences

    private val viewModel: MainActivityViewModel by viewModels()
    /**
     * Replaced with the decoded remote suggestion each time checkAndShowTrialSuggestion gets that
     * far; starts as an empty TrialSuggestion.
     */
    private var trialSuggestionData = TrialSuggestion()

    /**
     * Task codes 2 and 5 pass the resulting drawing to openBoard, while code 1 launches
     * BoardActivity through openBoardLauncher so that a RESULT_OK return can start the review
     * flow.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> {
        when (it.task) {
            2, 5 -> {
                when (it.result) {
                    0 -> showProgress()
                    1 -> {
                        dismissProgress()
                        (it.data as? DrawingEntity)?.let { drawing ->
                            if (it.task == 2) {
                                // Only code 2 logs the open to Mixpanel; both codes log it to
                                // Firebase.
                                viewModel.logBoardOpenMixpanel(drawing)
                            }
                            viewModel.logBoardOpenFirebase(drawing)
                            // returnData must be a BoardOpenType here; any other type makes the
                            // cast throw ClassCastException.
                            openBoard(drawing.id, it.returnData as BoardOpenType)
                        }
                    }
                    2, 4 -> {
                        dismissProgress()

                        // The board-limit error opens the upgrade dialog instead of a snackbar;
                        // any other error shows its message if one is present.
                        if (it.errorMsgRes == R.string.error_max_boards_count_reached) {
                            MixpanelService.logEvent("Create Board above Limit")
                            navigate(R.id.main_fragment_container, UpgradeDialog.newInstance(SubscriptionDialog.Source.CREATE_BOARD_LIMIT))
                        }else it.errorMsgRes?.let { errorRes -> showDashboardSnackBar(errorRes) }
                    }
                }
            }
            1 -> {
                when (it.result) {
                    0 -> showProgress()
                    1 -> {
                        dismissProgress()
                        (it.data as? DrawingEntity)?.let { drawing ->
                            val intent = BoardActivity.makeIntent(this, drawing.id, it.returnData as BoardOpenType)
                            openBoardLauncher.launch(intent)
                        }
                    }
                    2, 4 -> {
                        dismissProgress()
                        // Unlike codes 2 and 5, the limit error here is only logged and then shown
                        // as a snackbar like other errors.
                        if (it.errorMsgRes == R.string.error_max_boards_count_reached) {
                            MixpanelService.logEvent("Create Board above Limit")
                        }
                        it.errorMsgRes?.let { errorRes -> showDashboardSnackBar(errorRes) }
                    }
                }
            }
        }
    }

    private val syncTaskObs = Observer<SyncTaskExecutor.Task> {
        when (it.task) {
            // Codes 16, 17 and 14 share one progress-and-error pattern; a failure without a
            // message falls back to error_unknown.
            16, 17,
            14,
            -> {
                when (it.result) {
                    0 -> showProgress()
                    2 -> {
                        dismissProgress()
                        showDashboardSnackBar(it.errorMsgRes ?: R.string.error_unknown)
                    }
                    1 -> dismissProgress()
                }
            }
            7 -> {
                // Code 7 drives the progress dialog only for request codes 1 and 2; results for
                // other requesters are ignored here.
                if (it.requestCode == 2 ||
                    it.requestCode == 1
                ) {
                    when (it.result) {
                        0 -> showProgress()
                        2 -> {
                            dismissProgress()
                            it.errorMsgRes?.let { errorRes -> showDashboardSnackBar(errorRes) }
                        }
                        1 -> dismissProgress()
                    }
                }
            }
            // Code 19 carries SupportedVersionData and ends the TASK_ID_GET_SUPPORTED_VERSION step
            // of the startup queue: on failure, or when no upgrade dialog is shown, the step
            // finishes here; otherwise onUpdateVersionDialogNotNow finishes it.
            19 -> {
                when (it.result) {
                    0 -> showProgress()
                    1 -> {
                        dismissProgress()
                        if (!checkAndShowUpgradeDialog(it.data as SupportedVersionData)) {
                            viewModel.taskScheduler.finishTask(this, TASK_ID_GET_SUPPORTED_VERSION)
                        }
                    }
                    2 -> {
                        dismissProgress()
                        viewModel.taskScheduler.finishTask(this, TASK_ID_GET_SUPPORTED_VERSION)
                    }
                }
            }
            // Code 35 opens the support email with the File attached on result 1 and with no
            // attachment on result 2.
            35 -> {
                when (it.result) {
                    1 -> startSendSupportEmail(it.data as File)
                    2 -> startSendSupportEmail(null)
                }
            }
        }
    }

    private val accountTaskObs = Observer<AccountTaskExecutor.Task> {
        when (it.task) {
            // Code 13 reports by toast, while code 12 uses a snackbar and the progress dialog.
            13 -> {
                when (it.result) {
                    1 -> showToast(R.string.msg_email_sent)
                    2 -> it.errorMsgRes?.let { msgRes -> showToast(msgRes) }
                }
            }
            // Code 12 errors are always shown, but progress follows code 12 only when this
            // activity is the caller with request 2.
            12 -> {
                when (it.result) {
                    2 -> it.errorMsgRes?.let { msgRes -> showDashboardSnackBar(msgRes) }
                }
                if (it.callerData?.isCaller(this, 2) == true) {
                    when (it.result) {
                        0 -> showProgress()
                        1 -> dismissProgress()
                        2 -> dismissProgress()
                    }
                }
            }
            12 -> {
                if (it.callerData?.isCaller(this, 200) == true) {
                    when (it.result) {
                        0 -> showProgress()
                        1 -> dismissProgress()
                        2 -> dismissProgress()
                    }
                }
            }
        }
    }

    private val billingTaskObs = Observer<BillingTaskExecutor.Task> {
        when (it.task) {
            // Any result of code 6 other than 0 requests the plan list again via getPlans().
            6 -> {
                when (it.result) {
                    0 -> {}
                    else -> {
                        billingTaskExecutor.getPlans()
                    }
                }
            }

            5 -> {
                when (it.result) {
                    1 -> {
                        (it.data as? List<PlanGroup>)?.let { planGroups ->
                            viewModel.setTrialSuggestion(planGroups)
                            // Plans are flattened from all groups in order. The account's
                            // canActivateTrial mirrors the first plan's flag and is false with no
                            // plans, and the trial suggestion is checked again now that plans are
                            // known.
                            val planList = mutableListOf<Plan>()
                            for (planGroup in planGroups) {
                                planList.addAll(planGroup.plans)
                            }
                            plans = planList
                            accountPreferences.getCurrentAccount()?.canActivateTrial = plans?.firstOrNull()?.canActivateTrial == true
                            checkAndShowTrialSuggestion()
                        }
                    }

                    2, 4 -> {
                        // The billing-service connection error shows a plain toast; other errors
                        // call showToast with true.
                        if (it.errorMsgRes == R.string.error_connect_to_billing_service) {
                            showToast(R.string.error_connect_to_billing_service)
                        } else it.errorMsgRes?.let { errorRes -> showToast(errorRes, true) }
                    }
                }
            }
        }
    }

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before it
     * starts; a RESULT_OK return from the board may start the in-app review flow.
     */
    private val openBoardLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                checkAndShowInAppReviewRating()
            }
        }

    /**
     * Assigned in onCreate and reassigned in onStart, where the observers are attached.
     */
    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var billingTaskExecutor: BillingTaskExecutor

    /**
     * Set by openGroup and only saved and restored in this class.
     */
    private var currentGroupId: String? = null

    /**
     * Non-cancelable and transparent; shared by every observer and checked by
     * checkAndShowTrialSuggestion before it shows anything.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Flattened plans from the last successful plan fetch; null until then, and copied into the
     * trial suggestion.
     */
    var plans: List<Plan>? = null

    companion object {
        /**
         * Scheduler step ids; the order of the schedule calls in onCreate, not these numbers,
         * decides the order in which the steps run.
         */
        private const val TASK_ID_GET_SUPPORTED_VERSION = 1
        private const val TASK_ID_HANDLE_INTENT = 2
        private const val TASK_ID_TERMS_AND_CONDITIONS = 5
        const val TASK_ID_PRODUCT_TOUR = 7
        const val TASK_ID_TRIAL_SUGGESTION = 8

        /**
         * A join string of exactly this length is treated as a session code, and any other length
         * as a session id.
         */
        private const val SESSION_CODE_CHARS_COUNT = 5

        fun makeIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)

        /**
         * onStart reads and removes this extra, so the upload restart happens once per intent.
         */
        fun addRestartUploadRecordingExtra(intent: Intent) {
            intent.putExtra("extra.restart_upload_recording", true)
        }

        /**
         * A null sessionId leaves the extra out, and handleIntent then opens the dashboard's
         * join-session view instead of joining.
         */
        fun makeJoinSessionIntent(context: Context, sessionId: String?, ignoreCanJoin: Boolean): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = "com.zalrorex.liveboard.joinSession"
            if (sessionId != null) intent.putExtra("sessionId", sessionId)
            intent.putExtra("extra.ignore_can_join", ignoreCanJoin)
            return intent
        }

        fun makeFromNotificationIntent(context: Context, url: String?): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = "com.zalrorex.liveboard.open.url.from.notficaiton"
            intent.putExtra("urlToOpen", url)
            return intent
        }
    }

    /**
     * Returns true when the intent started an action that should replace the remaining startup
     * steps; TaskScheduler then clears its queue. The action is checked first, and for any action
     * that falls through, the extras are read for a notification URL.
     */
    private fun handleIntent(): Boolean {
        val intent = this.intent ?: return false
        LogUtils.log("Starting to parse intent.", MainActivity::class.java)
        when (intent.action) {
            "com.zalrorex.liveboard.createNewBoard" -> {
                LogUtils.log("Intent parsed, create new board", MainActivity::class.java)
                AnalyticsUtils.logEvent("lunch_app_create_board")
                MixpanelService.logEvent("Create Board Click", "source", "Home")
                // Only an explicit false blocks creation; with no current account the board is
                // still created.
                if (accountPreferences.getCurrentAccount()?.canCreateSession == false) {
                    showDashboardSnackBar(R.string.error_can_not_create_board)
                    return false
                }

                // The orientation at the moment the intent is handled decides whether the new
                // board is landscape.
                sessionTaskExecutor.createSession(
                    CreateBoardOptions(landscape = this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE),
                    BoardOpenType.SystemShortCut
                )
                return true
            }

            "com.zalrorex.liveboard.joinSession" -> {
                // Without a current account this action is dropped and the startup queue
                // continues.
                val currentAccount = accountPreferences.getCurrentAccount() ?: return false
                val ignoreCanJoin: Boolean = intent.getBooleanExtra("extra.ignore_can_join", false)
                if (ignoreCanJoin || currentAccount.canJoinSessionByCode) {
                    val sessionId = intent.getStringExtra("sessionId")
                    if (sessionId != null) {
                        LogUtils.log("Intent join session. session id = $sessionId", MainActivity::class.java)
                        AnalyticsUtils.logEvent("notification_lunch_app_join")
                        joinSession(sessionId, BoardOpenType.JoinBoardTypes.SystemNotification)
                        return true
                    } else {
                        LogUtils.log("Intent parsed, join session", MainActivity::class.java)
                        AnalyticsUtils.logEvent("lunch_app_join")

                        MixpanelService.logEvent("Join Session Button Click", "source", "App Shortcut")
                        // With no session id, the dashboard is replaced by one opened in
                        // join-session shortcut mode.
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.main_fragment_container, DashboardFragment.newInstance("arg.open_from.SHORTCUT_JOIN_SESSION"))
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .commit()
                        return true
                    }
                } else {
                    showDashboardSnackBar(R.string.error_can_not_join_session)
                    return false
                }
            }

            Intent.ACTION_VIEW -> {
                val data = intent.data
                if (data == null) return false

                // Only a two-segment path is taken as a session link, e.g. /x/ABCDE gives ABCDE;
                // other paths fall through to the extras check, and as at 452 a missing account
                // does not block joining.
                if (data.pathSegments.size == 2) {
                    LogUtils.log("Intent parsed, join session from deep link", MainActivity::class.java)
                    AnalyticsUtils.logEvent("email_lunch_app_join")
                    val sessionCode = data.lastPathSegment
                    if (sessionCode == null) return false

                    val currentAccount = accountPreferences.getCurrentAccount()
                    if (currentAccount?.canJoinSessionByCode == false) {
                        showDashboardSnackBar(R.string.error_can_not_join_session)
                        return false
                    }
                    joinSession(sessionCode, BoardOpenType.SessionLink)
                    return true
                }
            }
        }

        // A missing urlToOpen returns false at once, so the sessionId extra is read only when a
        // URL is present and is not the plan page.
        intent.extras?.let { extras ->
            val urlToOpen = extras.getString("urlToOpen") ?: return false
            // A plan-page URL that contains stripePromoCode opens in an external viewer and logs
            // everything after the marker, e.g. ...?stripePromoCode=ABC logs =ABC; without the
            // marker, the in-app subscription dialog opens. Both branches end in return false, so
            // the later startup steps still run.
            if (Uri.parse(urlToOpen).path == "/profile/plan") {
                if (urlToOpen.contains("stripePromoCode")) {
                    val promoCode = urlToOpen.substringAfter(
                        delimiter = "stripePromoCode"
                    )
                    MixpanelService.logEvent("Promo Redirect To Web") {
                        addParam("promoCode", promoCode)
                    }
                    val intent = Intent(Intent.ACTION_VIEW, urlToOpen.toUri())
                    intent.startActivityIfFound(this)
                } else {
                    navigate(
                        R.id.main_fragment_container,
                        SubscriptionDialog.newInstance(source = SubscriptionDialog.Source.SUBSCRIPTION)
                    )
                }
            } else {
                val sessionId = extras.getString("sessionId")

                if (sessionId != null) {
                    LogUtils.log("Intent join session. server id = $sessionId", MainActivity::class.java)
                    AnalyticsUtils.logEvent("notification_lunch_app_join")

                    val currentAccount = accountPreferences.getCurrentAccount()
                    if (currentAccount?.canJoinSessionByCode == false) {
                        showDashboardSnackBar(R.string.error_can_not_join_session)
                        return false

                    }

                    joinSession(sessionId, BoardOpenType.JoinBoardTypes.SystemNotification)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Shows the trial dialog only when no progress is showing, an account is signed in, the view
     * model allows it, the remote variant gives a suggestion marked show, and the account is free,
     * has not skipped the suggestion, was created under 2 days ago, and isFilled() passes once
     * plans are copied in. It returns true only when the dialog is shown, which keeps the
     * scheduler waiting for onTrialSuggestionClosed.
     */
    private fun checkAndShowTrialSuggestion(): Boolean {
        if (progressDialog.isShowing) return false
        if (!isSignedIn()) return false
        val currentAccount = accountPreferences.getCurrentAccount() ?: return false
        if (!viewModel.canOpenTrialSuggestionDialog()) return false

        val variant = UnleashClient.unleashClient.getVariant("android-trial-suggestion")
        val trialSuggestionDto =
            variant.payload?.valueAsString?.let {
                it.decodeToObject(TrialSuggestionDto.serializer().nullable, getDefaultJsonConfiguration())
            }
        // A missing payload or a null decoded value ends the check with false.
        trialSuggestionData = trialSuggestionDto?.toTrialSuggestion() ?: return false
        val trialShow = trialSuggestionData.show == true
        val isSkippedTrial = currentAccount.isSkippedTrialSuggestion
        // Counts whole days since account creation, truncated: 47 hours gives 1 and passes, while
        // 48 hours gives 2 and fails.
        val isCurrentDateInTrialDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - currentAccount.createdAt) < 2
        val isSubscriptionFree = currentAccount.isSubscriptionFree
        trialSuggestionData.plans = plans
        if (trialShow && !isSkippedTrial && isCurrentDateInTrialDays && isSubscriptionFree && trialSuggestionData.isFilled()) {
            navigate(R.id.main_fragment_container, TrialSuggestionDialog.newInstance(trialSuggestionData))
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Tablets may rotate freely; phones are locked to portrait.
        if (resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Only the group id is restored; the view model, and the scheduler queue it holds, survive
        // configuration re-creation on their own.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }

        accountTaskExecutor = AccountTaskExecutor.getInstance(application)
        syncTaskExecutor = SyncTaskExecutor.getInstance(application)
        sessionTaskExecutor = SessionTaskExecutor.getInstance(application)
        billingTaskExecutor = BillingTaskExecutor.getInstance(application)

        progressDialog = ProgressDialog(this, R.style.TransparentDialog).apply { setCancelable(false) }

        setProductTourInitialState()

        // One-time startup work runs only on a fresh creation, not after re-creation.
        if (savedInstanceState == null) {
            syncAccountData()
            accountTaskExecutor.fetchFeatureTour()
            // A step runs at once while the queue is empty and is dropped if it returns false. The
            // first step that returns true stays at the head, and the steps scheduled after it
            // wait. For example, offline the version check returns false, so the terms check runs
            // immediately.
            viewModel.taskScheduler.schedule(this, TASK_ID_GET_SUPPORTED_VERSION)
            viewModel.taskScheduler.schedule(this, TASK_ID_TERMS_AND_CONDITIONS)
            viewModel.taskScheduler.schedule(this, TASK_ID_HANDLE_INTENT)
            viewModel.taskScheduler.schedule(this, TASK_ID_PRODUCT_TOUR)
            viewModel.taskScheduler.schedule(this, TASK_ID_TRIAL_SUGGESTION)
            registerFragmentLifecycleLogger()
            if (isSignedIn()) {
                billingTaskExecutor.checkAndSendPendingPurchases()
            }

            supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, DashboardFragment.newInstance())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()

            // A failed token fetch is ignored; a successful token is passed to
            // AccountManager.sendPushNotification.
            sendToken()
        }

        // Runs on every creation, including re-creation.
        UnleashClient.updateClient(application as LiveBoardApplication)
    }

    override fun onStart() {
        LogUtils.log("activity onStart", MainActivity::class.java)
        super.onStart()

        accountTaskExecutor = AccountTaskExecutor.getInstance(application).apply { addObserver(this@MainActivity, accountTaskObs, 16) }
        syncTaskExecutor = SyncTaskExecutor.getInstance(application).apply { addObserver(this@MainActivity, syncTaskObs, 13) }
        sessionTaskExecutor = SessionTaskExecutor.getInstance(application).apply { addObserver(this@MainActivity, sessionTaskObs) }
        billingTaskExecutor = BillingTaskExecutor.getInstance(application).apply { addObserver(this@MainActivity, billingTaskObs) }
        intent?.let {
            // The flag is removed before the restart, so a later onStart with the same intent does
            // not restart the uploads again.
            if (it.getBooleanExtra("extra.restart_upload_recording", false)) {
                it.removeExtra("extra.restart_upload_recording")
                UploadRecordingService.restartUploads(this)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the group id is saved; restoreState reads it back in onCreate.
        outState.putString("state.current_group_id", currentGroupId)
    }

    override fun onStop() {
        LogUtils.log("activity onStop", MainActivity::class.java)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // If the queue is empty, handleIntent runs now; otherwise the step waits behind the head.
        // If an intent step is already queued, this adds nothing, and that step reads the newer
        // intent when it runs.
        viewModel.taskScheduler.schedule(this, TASK_ID_HANDLE_INTENT)
    }

    override fun onBackPressed() {
        LogUtils.log("On back pressed", MainActivity::class.java)
        super.onBackPressed()
    }

    private fun setProductTourInitialState() {
        // Applies only when the extra is present: a teacher coming from sign-up leaves the tour
        // not passed, and every other case marks it passed.
        val isFromSignUp = intent.extras?.get("extra.is_from_sign_up") as? Boolean
        val currentAccount = accountPreferences.getCurrentAccount()
        if (isFromSignUp != null && currentAccount != null) {
            currentAccount.isPassedProductTour = !isFromSignUp || currentAccount.role != "teacher"
        }
    }

    private fun syncAccountData() {
        // When offline, nothing is synced.
        if (!this.hasNetworkConnection()) return
        syncTaskExecutor.syncGroupsContacts()
        syncTaskExecutor.syncBoardsPreviews()
        syncTaskExecutor.syncRecordings()
    }

    private fun joinSession(sessionInfo: String, boardOpenType: BoardOpenType) {
        if (!this.hasNetworkConnection()) {
            showToast(R.string.error_no_connection)
            return
        }
        // Exactly 5 characters goes to openSessionByCode, e.g. ABCDE; any other length, including
        // an empty string, is opened as a session id.
        if (sessionInfo.length != SESSION_CODE_CHARS_COUNT) {
            sessionTaskExecutor.openSessionBySessionId(sessionInfo, boardOpenType)
        } else {
            sessionTaskExecutor.openSessionByCode(sessionInfo, boardOpenType)
        }
    }

    fun openBoard(id: Long, boardOpenType: BoardOpenType) {
        val currentAccount = accountPreferences.getCurrentAccount() ?: return

        // A product-tour open resets the passed flag to false only while the tour state is
        // STARTED; every other open type marks the tour passed.
        if (boardOpenType == BoardOpenType.ProductTour) {
            if (viewModel.productTourState.value == MainActivityViewModel.ProductTourStates.STARTED) {
                currentAccount.isPassedProductTour = false
            }
        } else {
            currentAccount.isPassedProductTour = true
        }
        AnalyticsUtils.logEvent("board_open")
        sessionTaskExecutor.openSession(id, boardOpenType)
    }

    fun openGroup(groupId: String?) {
        currentGroupId = groupId
    }

    override fun showProgress() {
        progressDialog.show()
    }

    override fun dismissProgress() {
        // Dismissal is skipped once the activity is finishing or destroyed.
        if (!isFinishing && !isDestroyed) progressDialog.dismiss()
    }

    override fun onImportPdfPages(importConfigs: PdfConverterService.ImportPdfConfigs) {
        ImportPdfDialog.newInstance(importConfigs).show(supportFragmentManager, ImportPdfDialog::class.simpleName)
    }

    private fun checkAndGetAppVersion(): Boolean {
        // Offline returns false so the scheduler moves on. Online returns true, and the step stays
        // queued until the code 19 result finishes it.
        if (!this.hasNetworkConnection()) return false
        syncTaskExecutor.getSupportedVersionDetails()
        return true
    }

    private fun checkAndShowTermsAndConditionsDialog(): Boolean {
        val currentAccount = accountPreferences.getCurrentAccount()
        // Any non-null docsToAccept shows the dialog, and the step then waits for
        // onTermsAndConditionsDialogDismissed.
        if (currentAccount?.docsToAccept == null) return false
        TermsAndConditionsDialog.newInstance(recentlySignedUp = false)
            .show(supportFragmentManager, TermsAndConditionsDialog::class.simpleName)
        return true
    }

    private fun checkAndShowUpgradeDialog(versionDetails: SupportedVersionData): Boolean {
        // A minimum version above 5253 always shows the dialog. A target above 5253 shows it only
        // if Not Now was never clicked (-1) or was clicked over a week ago; e.g. min 5253, target
        // 5300 and a click 3 days ago give false.
        if (versionDetails.minVersion.code > 5253) {
            UpdateVersionDialog.newInstance(versionDetails).show(supportFragmentManager, UpdateVersionDialog::class.java.simpleName)
            return true
        } else if (versionDetails.target.code > 5253) {
            val updateLastTimeMs = settings.updateRecommendationNotNowClickDate
            if (!(updateLastTimeMs == -1L || updateLastTimeMs + DateUtils.WEEK_IN_MILLIS < System.currentTimeMillis())) {
                return false
            }
            UpdateVersionDialog.newInstance(versionDetails).show(supportFragmentManager, UpdateVersionDialog::class.java.simpleName)
            return true
        } else {
            return false
        }
    }

    override fun onUpdateVersionDialogNotNow() {
        viewModel.taskScheduler.finishTask(this, TASK_ID_GET_SUPPORTED_VERSION)
    }

    /**
     * Returns true while the tour is not passed, which keeps later steps waiting until something
     * finishes TASK_ID_PRODUCT_TOUR.
     */
    private fun checkAndStartProductTour(): Boolean {
        val currentAccount = accountPreferences.getCurrentAccount() ?: return false

        return !currentAccount.isPassedProductTour
    }

    override fun onTermsAndConditionsDialogDismissed(recentlySignedUp: Boolean) {
        viewModel.taskScheduler.finishTask(this, TASK_ID_TERMS_AND_CONDITIONS)
    }

    private fun startSendSupportEmail(availableLogFile: File?) {
        if (!makeSendSupportEmailIntent(availableLogFile).startActivityIfFound(this)) {
            showDashboardSnackBar(R.string.warning_send_message_app_not_found)
        }
    }

    private fun checkAndShowInAppReviewRating() {
        val currentAccount = accountPreferences.getCurrentAccount() ?: return
        // True once at least one full day has passed since account creation; the review flow also
        // needs more than 4 used boards and the remote flag to be enabled.
        val isCurrentDateInBoardDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - currentAccount.createdAt) > 0
        val usedBoardCount = settings.usedBoardCount
        if (isCurrentDateInBoardDays && usedBoardCount > 4 && UnleashClient.isAppReviewEnabled()) {
            AppReviewClient.startReviewFlow(this)
        }
    }

    private fun restoreState(savedInstanceState: Bundle) = with(savedInstanceState) {
        currentGroupId = getString("state.current_group_id")
    }

    // region TrialSuggestionDialog.Listener
    override fun onTrialSuggestionClosed() {
        viewModel.taskScheduler.finishTask(this, TASK_ID_TRIAL_SUGGESTION)
    }
    // endregion

    // region TaskScheduler
    class TaskScheduler {
        /**
         * Queue of step ids: the head is the step waiting on UI or a result, and the later ids
         * wait behind it.
         */
        val taskList = ArrayList<Int>()

        /**
         * Duplicate ids are ignored. With an empty queue, the step runs at once and is kept only
         * if it returned true; with a non-empty queue, it is appended without running.
         */
        fun schedule(activity: MainActivity, task: Int) {
            if (taskList.contains(task)) return
            if (taskList.isEmpty()) {
                if (!runTask(activity, task)) {
                    return
                }
            }
            taskList.add(task)
        }

        /**
         * Removes the matching id and runs the id that moves into its index; if that run returns
         * false, the method recurses to finish that id too, skipping each step with nothing to
         * show. For example, with [1,5,2,7,8], finishTask(1) runs 5; with no docs it returns
         * false, so 5 is finished and 2 runs next. An id not in the queue is ignored.
         */
        fun finishTask(activity: MainActivity, task: Int) {
            taskList.forEachIndexed { index, it ->
                if (it == task) {
                    taskList.removeAt(index)
                    if (index < taskList.size) {
                        if (!runTask(activity, taskList[index])) {
                            if (taskList.isNotEmpty()) {
                                finishTask(activity, taskList[index])
                            } else {
                                return
                            }
                        }
                    }
                    return
                }
            }
        }

        private fun runTask(activity: MainActivity, taskId: Int): Boolean {
            return when (taskId) {
                TASK_ID_GET_SUPPORTED_VERSION -> activity.checkAndGetAppVersion()
                TASK_ID_TERMS_AND_CONDITIONS -> activity.checkAndShowTermsAndConditionsDialog()
                TASK_ID_PRODUCT_TOUR -> activity.checkAndStartProductTour()
                TASK_ID_HANDLE_INTENT -> {
                    // A handled intent drops every queued step. This step always reports false, so
                    // it never stays waiting in the queue.
                    if (activity.handleIntent()) {
                        taskList.clear()
                    }
                    false
                }
                TASK_ID_TRIAL_SUGGESTION -> activity.checkAndShowTrialSuggestion()
                else -> throw IllegalArgumentException("Unknown task id")
            }
        }
    }
    // endregion

    private fun isSignedIn(): Boolean {
        // Counts as signed in whenever a current account id is stored, whether or not the account
        // object itself loads.
        return settings.currentAccountId != null
    }

    private fun sendToken() {
        // get firebase token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token: String = task.result

            AccountManager(this).sendPushNotification(token)
        }
    }
}
