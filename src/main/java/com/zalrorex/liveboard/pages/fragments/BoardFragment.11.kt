package com.zalrorex.liveboard.pages.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.media.projection.MediaProjectionManager
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.data.Corner
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.ShareBoardDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.services.conference.CallAction
import com.zalrorex.liveboard.services.conference.CallState
import com.zalrorex.liveboard.util.ContextUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeBitmap
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.makePickImageFromFilesIntent
import com.zalrorex.liveboard.util.makePickLocalPdfIntent
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.R
import org.koin.android.ext.android.get

class BoardFragment :
    Fragment(),
    ColorPickerDialog.Listener,
    StopRecordingDialog.Listener,
    InputDialog.Listener,
    StartCallPreviewDialog.Listener,
    WarningDialog.Listener,
    PDFViewerDialog.Listener,
    ImportPdfInBoardDialog.Listener,
    PagePickerFragment.Listener,
    ExportPdfDialog.Listener,
    EditFormulaFragment.Listener,
    EditGraphFragment.Listener,
    StopRecordingForCallDialog.Listener,
    DeleteDialog.Listener
{

    companion object {
        fun newInstance(): BoardFragment {
            return BoardFragment()
        }
    }

    private lateinit var audioPermissionDelegatorForScreenRecording: PermissionDelegator

    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private var recorderService: RecorderService? = null
    private lateinit var accountTaskExecutor: AccountTaskExecutor

    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // Cancelled picks, a missing uri or a failed decode are all ignored silently.
        val uri = result.data?.data ?: return@registerForActivityResult
        // Decoding is given the real display size.
        val bitmap = decodeBitmap(
            ImageDecoder.createSource(ContextUtils.contentResolver, uri),
            ContextUtils.displayRealSize
        ) ?: return@registerForActivityResult
        getViewModel().addImage(bitmap)
    }

    private val screenRecordingLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            return@registerForActivityResult
        }
        // data was checked for null above, so the assertion holds.
        recorderService?.prepare(result.resultCode, result.data!!)
        recorderService?.start()
    }

    private val pdfImportLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            return@registerForActivityResult
        }
        importPdf(result.data!!.data!!)
    }

    // Reported to the calling activity under "extra.is_new_shared" when the board is exited.
    private var newShared: Boolean = false
    private var newFinished: Boolean = false

    private var pageModified: Boolean = false

    // Baseline for saveBoardChanges; any later created action time makes the thumbnail be saved
    // again.
    private var initialLatestCreatedActionTime: Long = 0

    internal val toolsToolbarScreen = ToolsToolbarScreen(_activity = activity)

    private val accountPreferences: AccountPreferences = get()

    private fun checkAndJoinCall() {
        val conf = sessionTaskExecutor.sessionManager.conference
        // A running call is joined; with no call, only the owner may create one, and only if the
        // plan allows it.
        if (conf != null && conf.isCallStarted) {
            when (conf.provider) {
                // On LIVE_KIT the owner rejoins and others join through the preview dialog; other
                // providers open LiveKit directly with no preview.
                CallProvider.LIVE_KIT -> {
                    val action = when {
                        getViewModel().isOwner() -> CallAction.ACTION_REJOIN_CALL
                        else -> CallAction.ACTION_JOIN_CALL
                    }
                    LiveKitOptions(
                        shouldMute = sessionTaskExecutor.sessionManager.boardOptions.mutedOnJoin,
                        callAction = action
                    ).let { options ->
                        StartCallPreviewDialog.newInstance(options)
                            .show(childFragmentManager, StopRecordingDialog::class.simpleName)
                    }
                }
                else -> {
                    startLiveKitVideoCall(
                        options = LiveKitOptions(
                            shouldMute = sessionTaskExecutor.sessionManager.boardOptions.mutedOnJoin,
                            callAction = CallAction.ACTION_JOIN_CALL
                        )
                    )
                }
            }
        } else if (getViewModel().isOwner() && checkCanStartCall()) {
            LiveKitOptions(
                callAction = CallAction.ACTION_CREATE_CALL
            ).let { options ->
                StartCallPreviewDialog.newInstance(options)
                    .show(childFragmentManager, StopRecordingDialog::class.simpleName)
            }
        }
    }

    private fun checkCanStartCall(): Boolean {
        // A null result from canStartCall means allowed; any error opens the upgrade dialog and
        // returns false.
        val allowed = AccountUIConfigs.canStartCall() == null
        LogUtils.log(this@BoardFragment, "Check can start call $allowed")
        if (!allowed) {
            navigate(
                R.id.board_fragment_container,
                UpgradeDialog.newInstance(SubscriptionDialog.Source.START_CALL)
            )
            return false
        }
        return true
    }

    private fun startLiveKitVideoCall(options: LiveKitOptions) {
        context ?: return
        // An active recording is stopped directly, without the stop dialog, before the call opens.
        if (isScreenRecordingStarted()) stopScreenRecordingNow()
        openLiveKit(options)
    }

    private fun endLiveKitCall() {
        // No-op unless a call is active.
        if (!getLiveKitViewModel().isInCall) return
        getLiveKitViewModel().setState(CallState.IDLE)
    }

    private fun disableFormulaIfNeeded() {
        // When the formula tool is hidden, an active formula tool falls back to the marker.
        if (LatexToSVGService.getInstance(requireActivity().application).state == 2) {
            toolsToolbarScreen.setFormulaToolVisible(false)
            if (getViewModel().activeTool is FormulaTool) {
                getViewModel().activeTool = MarkerTool
                // The reset tool changes too, so a later reset can't bring back the hidden formula
                // tool.
                getViewModel().resetTool = MarkerTool
            }
        }
    }


    //record board
    private fun isScreenRecordingStarted(): Boolean {
        // With no service bound, nothing counts as recording; any state other than 5 or 1 counts
        // as started.
        if (recorderService == null) return false
        return recorderService?.state != 5 &&
                recorderService?.state != 1
    }

    private fun checkAndStartScreenRecording() {
        when {
            // The same action toggles: while recording it goes to the stop flow instead of
            // starting.
            isScreenRecordingStarted() -> stopScreenRecording(exitBoard = false)
            context == null -> { }
            else -> {
                val error = AccountUIConfigs.canCreateRecording()
                if (error != null) {
                    if (error.msg == R.string.error_max_recordings_count_reached) {
                        MixpanelService.logEvent("Create Recording above Limit")
                        navigateToUpgradeDialog(SubscriptionDialog.Source.UPLOAD_RECORDING_LIMIT)
                    } else {
                        navigateToUpgradeDialog(SubscriptionDialog.Source.START_LOCAL_RECORDING)
                    }
                } else {
                    audioPermissionDelegatorForScreenRecording.checkAndRequestPermission()
                }
            }
        }
    }

    private fun requestMediaProjectionToStartScreenRecording() {
        val context: Context = context ?: return
        val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        screenRecordingLauncher.launch(intent)
    }

    private fun pauseScreenRecording() {
        MixpanelBoardTrack.logPauseRecordingButtonClick()
        recorderService?.pause()
    }

    private fun resumeScreenRecording() {
        MixpanelBoardTrack.logResumeRecordingButtonClick()
        recorderService?.resume()
    }

    private fun stopScreenRecording(exitBoard: Boolean) {
        MixpanelBoardTrack.logStopRecordingButtonClick()
        recorderService?.also {
            // state 4 is the paused state
            val paused = it.state != 4
            if (paused) it.pause()
            // The dialog is shown only if the state is 4 after the pause call; otherwise nothing
            // is shown.
            if (it.state == 4) {
                StopRecordingDialog.newInstance(exitBoard, paused)
                    .show(childFragmentManager, StopRecordingDialog::class.simpleName)
            }
        }
    }

    private fun prepareBroadcast(shareOptions: BoardOptions? = null) {
        val context: Context = context ?: return
        val account = accountPreferences.currentAccount ?: return
        // An unnamed board first asks for a name; sharing does not go ahead in this call.
        if (getViewModel().board.name.isNullOrEmpty()) {
            val item = InputDialog.Item.BOARD
            InputDialog.newInstance(getViewModel().board.id, getViewModel().board.name, item, 2)
                .show(childFragmentManager, InputDialog::class.java.simpleName)
        } else if (account.canShareSession) {
            // Given options share at once; without them the share dialog lets the user choose.
            if (shareOptions != null) sessionTaskExecutor.shareSession(
                getViewModel().board.id,
                shareOptions
            )
            else ShareBoardDialog.newInstance(getViewModel().board.id)
                .show(childFragmentManager, ShareBoardDialog::class.simpleName)
        } else if (account.isSubscriptionUpgradable) {
            navigateToUpgradeDialog(SubscriptionDialog.Source.SHARE_BOARD)
        }
    }

    private fun stopScreenRecordingNow() {
        recorderService?.stop()
    }

    //project
    private fun pickImage() {
        val isActivityLaunched =
            pickImageLauncher.launchActivity(makePickImageFromFilesIntent())
        // launchActivity returns false when no app handles the intent.
        if (!isActivityLaunched) showSnackbar(R.string.warning_gallery_app_not_found)
    }

    private fun checkAndStartPickPdf() {
        val context: Context = context ?: return
        val account = accountPreferences.currentAccount
        when {
            account == null -> {
                LogUtils.log(this, "Import PDF failed. reason: isn't signed in")
                AlertDialog.Builder(context)
                    .setTitle(R.string.account_required_dialog_title)
                    .setMessage(R.string.account_required_dialog_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }

            account.canImportPDFUnlimited -> {
                // Rechecks the page limit before opening the picker, so a full board never reaches
                // the file chooser.
                val sessionPagesCount = PageManager.getPages(getViewModel().board.id).size
                val error = AccountUIConfigs.canAddSessionPage(sessionPagesCount, getViewModel().board)
                when {
                    error == null -> {
                        val isActivityLaunched = pdfImportLauncher.launchActivity(makePickLocalPdfIntent())
                        if (!isActivityLaunched) {
                            showSnackbar(R.string.warning_pdf_app_not_found)
                        }
                    }

                    // An error with no message ends here with no feedback.
                    error.msg != null -> {
                        showSnackbar(error.msg!!)
                    }
                }
            }

            else -> if (context.hasNetworkConnection()) {
                // Without unlimited import, online accounts resync their data; offline ones see
                // the upgrade dialog only if upgradable.
                accountTaskExecutor.syncAccountData(
                    AccountTaskExecutor.CallerData(
                        BoardFragment::class,
                        3
                    )
                )
            } else if (account.isSubscriptionUpgradable) {
                navigateToUpgradeDialog(SubscriptionDialog.Source.IMPORT_PDF)
            }
        }
    }

    private fun importPdf(pdfFileUri: Uri) {
        // The page limit is checked again after the file is picked, not only before the picker
        // opens.
        val sessionPagesCount = PageManager.getPages(getViewModel().board.id).size
        val error = AccountUIConfigs.canAddSessionPage(sessionPagesCount, getViewModel().board)
        if (error == null) {
            val configs = PdfConverterService.ImportPdfConfigs(
                pdfFileUri, -1L, null, 0, null, null, Corner.END, 0
            )
            // Remaining page room, e.g. a limit of 50 with 12 pages gives 38; passed on to the
            // viewer dialog.
            val maxPagesCount: Int =
                getViewModel().board.configuration.page.create.limit - sessionPagesCount
            PDFViewerDialog.newInstance(configs, maxPagesCount)
                .show(childFragmentManager, PDFViewerDialog::class.simpleName)
        } else {
            MixpanelService.logEvent("Create Page above Limit")
            if (error.msg != null) {
                showSnackbar(error.msg!!)
            }
        }
    }

    private fun exitBoard() {
        val activity = activity ?: return
        LogUtils.log(this, "exit board")
        // Changes are saved while the pages consumer is still attached; it is cleared only
        // afterwards.
        saveBoardChanges()
        sessionTaskExecutor.sessionManager.setPagesConsumer(null)
        val intent = Intent().apply {
            putExtra("extra.is_new_shared", newShared)
        }
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    private fun saveBoardChanges() {
        val context: Context = context ?: return
        val board = DrawingManager.getBoard(getViewModel().board.id) ?: return
        // Finished boards are left untouched unless they were finished during this visit.
        if (board.isFinished && !newFinished) return
        // Thumbnails can't be drawn from recycled bitmaps, so saving is skipped.
        if (getViewModel().thumbnailBitmapsRecycled) return
        val latestActionTime = ActionManager.getLatestCreatedActionTime(board.id)
        val hasNetworkConnection = context.hasNetworkConnection()
        // && binds tighter than ||, so this reads: a new action since the baseline, or an
        // uninitialized board while online, or a modified page.
        if (initialLatestCreatedActionTime < latestActionTime
            || !board.isInitialized && hasNetworkConnection
            || pageModified
        ) {
            savePageThumbnail()
        }
    }

}
