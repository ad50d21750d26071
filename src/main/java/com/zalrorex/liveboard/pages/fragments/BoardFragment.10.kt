package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.pages.BoardMoreMenuDialog
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.contains
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragment
import com.zalrorex.liveboard.pages.fragments.chat.ChatState
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen
import com.zalrorex.liveboard.pages.screens.MathOptionsScreen
import com.zalrorex.liveboard.pages.screens.RecordingControllerScreen
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.pages.viewModels.ActionType
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.widget.BoardMoreMenu
import org.json.JSONObject

class BoardFragment : Fragment(),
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
    DeleteDialog.Listener {

    companion object {
        /**
         * Used as the duration of both the open and the close slide of the chat panel, 150 ms
         * each.
         */
        private const val OPEN_CHAT_DELAY_MILLI_SECOND = 150L
    }

    private var binding: FragmentBoardBinding? = null
    private var boardMoreMenu: BoardMoreMenu? = null

    private var chatOptionEnabled = false

    private lateinit var drawingFragment: DrawingFragment
    private lateinit var imageOptions: ImageOptionsScreen

    private var isChatScreenOpen = false
    internal var isTablet = false
    internal var pagePickerFragment: PagePickerFragment? = null
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var accountPreferences: AccountPreferences

    internal enum class ToolOption {
        CURSOR, FREE_LINE, SHAPE, TEXT, ERASE, MATH, IMAGE
    }

    //manage tools toolbar
    private lateinit var freeLineOptions: FreeLineOptionsScreen
    private lateinit var selectCursorOptions: SelectPointerOptionsScreen
    private lateinit var shapeOptions: ShapeOptionsScreen
    private lateinit var mathOptions: MathOptionsScreen
    private lateinit var eraserOptions: EraseOptionsScreen
    internal lateinit var toolsToolbarScreen: ToolsToolbarScreen

    /**
     * Only states 3 and 4 (recording running) and 1 and 5 (no recording) are handled; any other
     * value leaves the UI unchanged.
     */
    internal fun setScreenRecorderUIState(state: Int) {
        when (state) {
            // Recording is running; state 4 shows the controller as paused
            3,
            4 -> {
                if (isTablet) {
                    collaborationViewModel.updateRecordingActionVisibility(
                        ActionType.HIDE
                    )
                } else {
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingStarted(true)
                    }
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingVisible(true)
                    }
                }
                // The controller screen lives in the view model and is created only when none is
                // stored, so repeated running states reuse one screen instead of stacking new
                // ones.
                var recordingControllerScreen = viewModel.getRecordingControllerScreen()
                if (recordingControllerScreen == null) {
                    recordingControllerScreen = RecordingControllerScreen()
                    viewModel.setRecordingControllerScreen(recordingControllerScreen)
                }

                // Listener and fragment are set again on every call so that a screen reused from
                // the view model points at this fragment instance.
                recordingControllerScreen.setListener(recordingControllerListener)
                recordingControllerScreen.setBoardFragment(this)
                recordingControllerScreen.show()

                recordingControllerScreen.setPaused(state == 4)
            }
            // No recording is running; the recording controller is removed
            1,
            5 -> {
                val currentAccount = accountPreferences.getCurrentAccount()
                val isEnterprise = currentAccount?.isEnterprise ?: false
                val isUpgradable =
                    currentAccount?.isSubscriptionUpgradable ?: false
                val canStartRecording =
                    currentAccount?.canStartScreenRecording ?: false
                // && binds tighter than ||, so this reads owner AND ((not enterprise AND
                // upgradable) OR can record). A non-owner never sees the action, and a null
                // account makes every flag false.
                val newVisible =
                    viewModel.isOwner && (!isEnterprise && isUpgradable || canStartRecording)

                if (isTablet) {
                    val action = if (newVisible) ActionType.SHOW else ActionType.HIDE
                    collaborationViewModel.updateRecordingActionVisibility(action)
                } else {
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingVisible(newVisible)
                    }
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingStarted(false)
                    }
                }

                // The listener is cleared after removal so the removed screen stops calling back,
                // and the stored reference is dropped so the next running state builds a fresh
                // screen.
                viewModel.getRecordingControllerScreen()?.let {
                    it.remove()
                    it.setListener(null)
                    viewModel.setRecordingControllerScreen(null)
                }
            }
        }
    }

    private var shouldShowEndCallDialogOnExit = false

    private lateinit var recordingControllerListener: RecordingControllerListener
    private fun setChatEnabled(enabled: Boolean) {
        chatViewModel.setChatState(if (enabled) ChatState.ENABLED else ChatState.DISABLED)
    }

    private fun updateUndoRedoState() {
        toolsToolbarScreen.updateUndoRedo(
            drawingFragment.getLastActionCursor(),
            drawingFragment.getLockedPosition(),
            drawingFragment.getActionsCount()
        )
    }

    private fun updatePageButtonsState() {
        pagePickerFragment?.let { pagePickerFragment ->
            val currentPageIndex = pagePickerFragment.getSelectedPageOrder()
            val pageCnt = pagePickerFragment.getPagesCount()
            BoardProperties.setPageCount(pageCnt)
            // Order is zero-based while the label is one-based; index 0 of 3 pages shows "1/3".
            val pageNumberText = "${currentPageIndex + 1}/${pageCnt}"
            val isFinished = viewModel.board.isFinished
            val isOwner = viewModel.isOwner
            // On the last page of an unfinished board the owner sees an add icon instead of next;
            // for 3 pages this happens at index 2.
            val nextPageIconId =
                if ((currentPageIndex == pageCnt - 1) && !isFinished && isOwner) R.drawable.ic_add_white else R.drawable.ic_navigate_next
            binding?.apply {
                setPagePickerButtonText(pageNumberText)
                setNextPageButtonIcon(nextPageIconId)
                // On an unfinished board next is always enabled; on a finished one it is enabled
                // only before the last page.
                setNextPageButtonEnabled(!isFinished || (currentPageIndex < pageCnt - 1))
                setPreviousPageButtonEnabled(currentPageIndex > 0)
            }
        }
    }

    private fun enableChatOption() {
        chatOptionEnabled = true
        val fm = childFragmentManager

        // The chat fragment is added only when none is already in childFragmentManager.
        // commitAllowingStateLoss does not throw after state is saved, but the transaction can
        // then be lost.
        if (!fm.contains(ChatFragment::class)) {
            val chatEnabled =
                sessionTaskExecutor.getSessionManager().boardOptions.chatEnabled

            chatViewModel.setBoardId(viewModel.board.id)
            chatViewModel.setOwner(viewModel.isOwner)
            chatViewModel.setChatState(viewModel.board.isFinished, enabled = chatEnabled)
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.chatFragmentContainer,
                    ChatFragment(),
                    ChatFragment::class.simpleName
                ).commitAllowingStateLoss()
        }

        // Reopens the chat panel if it was open before, since isChatScreenOpen is set by openChat
        // and cleared by closeChat.
        if (isChatScreenOpen) openChat()
    }

    /**
     * The !! throws when the view binding is null, so this and closePagePickerIfShown must only
     * run while the view exists.
     */
    private fun isPagePickerOpen() = binding?.pagePickerFragmentContainer!!.isExpanded()

    private fun openPagePicker() {
        // The current page thumbnail is saved before the picker expands.
        savePageThumbnail()
        binding?.pagePickerFragmentContainer?.expand()
    }

    private fun closePagePickerIfShown() {
        if (isPagePickerOpen()) closePagePicker()
    }

    private fun closePagePicker() {
        binding?.pagePickerFragmentContainer?.collapse()
    }

    private fun startExportProcess(id: Long) {
        LogUtils.log(this, "startExportProcess")
        // Without an attached activity neither the export service nor the progress dialog is
        // started.
        val context = activity ?: return
        context.startService(PdfConverterService.getExportPdfIntent(context, id))
        ExportPdfDialog.newInstance()
            .show(childFragmentManager, ExportPdfDialog::class.java.simpleName)
    }

    private fun isFormulaEditorOpen(): Boolean {
        return childFragmentManager.findFragmentByTag(EditFormulaFragment::class.simpleName) != null
    }

    private fun openEditFormula(formula: String, color: Int) {
        val fm = childFragmentManager
        val f = fm.findFragmentByTag(EditFormulaFragment::class.simpleName)
        // A second request is ignored while an editor with this tag is present, even if the
        // formula differs.
        if (f != null) return

        EditFormulaFragment.show(fm, formula, color)
    }

    private fun closeEditFormula() {
        val fm = childFragmentManager
        fm.findFragmentByTag(EditFormulaFragment::class.simpleName)?.let {
            fm.beginTransaction().remove(it).commit()
        }
    }

    private fun openEditGraph(graphState: JSONObject) {
        val fm = childFragmentManager
        val f = fm.findFragmentByTag(EditGraphFragment::class.simpleName)
        if (f != null) return
        // Tablets use EditGraphFragment.show, while phones add it over rootView. Both use the same
        // tag, so the duplicate check above covers either path.
        if (isTablet) {
            EditGraphFragment.show(fm, graphState)
        } else {
            fm.beginTransaction()
                .add(
                    R.id.rootView,
                    EditGraphFragment.newInstance(graphState),
                    EditGraphFragment::class.simpleName
                )
                .commit()
        }
    }

    private fun openChat() = binding?.apply {
        // Skipped while the panel is visible, so a second call does not restart the slide.
        if (!isChatOpen()) {
            LogUtils.log(this, "openChat")
            isChatScreenOpen = true
            val chatFragmentContainer = chatFragmentContainer
            chatFragmentContainer.apply {
                // Measure if the view is not laid out yet
                if (measuredWidth == 0) {
                    measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // Translate position before start animation
                translationX = measuredWidth.toFloat()

                animate()
                    .translationX(0f)
                    .setDuration(OPEN_CHAT_DELAY_MILLI_SECOND)
                    .setListener(object : AnimatorListenerAdapter() {
                        // The container becomes visible only when the slide starts. Since
                        // isChatOpen checks visibility, it turns true at that moment.
                        override fun onAnimationStart(animation: Animator) {
                            chatFragmentContainer.visibility = View.VISIBLE
                        }
                    })
                    .start()
            }
            chatViewModel.scrollToMessagesEnd()
        }
    }

    private fun isChatOpen(): Boolean {
        return binding?.run {
            chatFragmentContainer != null && chatFragmentContainer.visibility == View.VISIBLE
        } ?: false
    }

    private fun closeChat() = binding?.apply {
        MixpanelBoardTrack.logChatCloseButtonClick()
        isChatScreenOpen = false
        chatFragmentContainer.apply {
            // Translate position before close animation
            translationX = 0f

            animate()
                .translationX(measuredWidth.toFloat())
                .setDuration(OPEN_CHAT_DELAY_MILLI_SECOND)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Visibility turns GONE only when the slide ends, so isChatOpen stays true
                        // for the whole close animation.
                        this@apply.visibility = View.GONE
                    }
                })
                .start()
        }
    }



    /**
     * At most one options screen is visible at a time; TEXT matches none of them, so all are
     * hidden.
     */
    private fun switchToDrawingOption(option: ToolOption) {
        selectCursorOptions.setVisible(option == ToolOption.CURSOR)
        freeLineOptions.setVisible(option == ToolOption.FREE_LINE)
        shapeOptions.setVisible(option == ToolOption.SHAPE)
        eraserOptions.setVisible(option == ToolOption.ERASE)
        mathOptions.setVisible(option == ToolOption.MATH)
        imageOptions.setVisible(option == ToolOption.IMAGE)
    }

    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            LogUtils.debug(this, "take photo with camera = $success")
            if (success) {
                // Process the captured photo
                val context = context ?: return@registerForActivityResult
                // Reads the same temp file that openCameraToTakePhoto handed to the camera through
                // FileProvider.
                val imageUri = Uri.fromFile(FileManager.getTempImageActionFile(context))
                drawingFragment.takePhotoImage(imageUri)
            }
        }


    private fun onCallButtonClick() {
        LogUtils.log(this, "on start call click")
        if (liveKitViewModel.isInCall) {
            endLiveKitCall()
        } else {
            // The call dot label is cleared only on the start or join path, not when ending a
            // call.
            accountPreferences.getCurrentAccount()?.setShouldShowCallDotLabel(false)
            startOrJoinCall()
        }
    }

    private fun showEndCallForExitDialog() {
        val context = context ?: return

        val messageResId = if (viewModel.isOwner) {
            R.string.end_call_to_exit_message_as_host
        } else {
            R.string.end_call_to_exit_message_as_guest
        }

        AlertDialog.Builder(context)
            .setTitle(R.string.call_in_process)
            .setMessage(messageResId)
            .setPositiveButton(R.string.end_call_button_exit_board) { _, _ ->
                endLiveKitCall()
                // Cleared before onBackPressed runs, so that call already sees the flag as false.
                shouldShowEndCallDialogOnExit = false
                onBackPressed()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openCameraToTakePhoto() {
        val context = context ?: return
        // The authority must match the FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        val contentUri = FileProvider.getUriForFile(
            context,
            "com.zalrorex.liveboard.fileProvider",
            FileManager.getTempImageActionFile(context)
        )
        val isOpened = launchActivity(takePhotoLauncher, contentUri)

        // A false result means no activity could take the picture, and a snackbar is shown
        // instead.
        if (!isOpened) showSnackbar(R.string.warning_gallery_app_not_found)
    }

    private fun startOrJoinCall() {
        // A running screen recording has to be handled in StopRecordingForCallDialog before a call
        // can be started or joined.
        if (isScreenRecordingStarted())
            StopRecordingForCallDialog.show(childFragmentManager)
        else
            checkAndJoinCall()
    }

}
