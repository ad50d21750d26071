package com.zalrorex.liveboard.pages.fragments

import android.annotation.SuppressLint
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.InviteDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.contains
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.screens.EndCallNotification
import com.zalrorex.liveboard.pages.screens.NotificationScreen
import com.zalrorex.liveboard.pages.screens.ParticipantJoinedNotification
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayWidth
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.showToast
import org.koin.android.ext.android.get

class BoardFragment : Fragment() , ColorPickerDialog.Listener, StopRecordingDialog.Listener, InputDialog.Listener,
    StartCallPreviewDialog.Listener, WarningDialog.Listener, PDFViewerDialog.Listener, ImportPdfInBoardDialog.Listener,
    PagePickerFragment.Listener, ExportPdfDialog.Listener, EditFormulaFragment.Listener, EditGraphFragment.Listener,
    StopRecordingForCallDialog.Listener, DeleteDialog.Listener {

    companion object {
        fun newInstance(): BoardFragment {
            return BoardFragment()
        }
        private const val SYNC_PROGRESS_ANIMATION_DURATION = 700L
    }

    enum class CallUIState {
        HIDDEN,
        IDLE,
        LIVEKIT_CALL_STARTED,
        IN_LIVEKIT_CALL
    }

    enum class ToolOption {
        CURSOR,
        FREE_LINE,
        SHAPE,
        TEXT,
        ERASE,
        MATH,
        IMAGE
    }

    private val accountPreferences: AccountPreferences = get()
    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    private var binding: FragmentBoardBinding? = null
    private lateinit var drawingFragment: DrawingFragment

    private var progressHandler: ProgressHandler? = null
    private val notificationScreen = NotificationScreen()
    private var pageModified = false

    private fun savePageThumbnail() {
        val context = context ?: return
        val boardId = viewModel.board.id
        val pageNumber = drawingFragment.currentPageNumber

        val file = FileManager.getInstance(context).getPageThumbnail(boardId, pageNumber)
        var lastChangeTime = ActionManager.getLatestCreatedActionTime(boardId, pageNumber)
        // A latest action time of 0 falls back to the current time, so the age check below still
        // has a real timestamp to compare against.
        if (lastChangeTime == 0L) {
            lastChangeTime = System.currentTimeMillis()
        }
        // Regenerate only when the stored thumbnail is missing, outdated or the page was modified
        if (!file.exists() || file.lastModified() < lastChangeTime || pageModified) {
            // If no drawing image can be produced, nothing is saved and the old thumbnail, if any,
            // stays.
            val bitmap = drawingFragment.createDrawingImage() ?: return
            val pageOrder = drawingFragment.currentPageOrder
            // The time passed is one second past the latest action, e.g. an action at 5000 ms
            // gives 6000 ms.
            sessionTaskExecutor.savePageThumbnail(boardId, pageNumber, pageOrder, bitmap, lastChangeTime + 1000)
        }
    }

    private fun jumpToPage(pageNumber: Int) {
        // While the board is unfinished and page navigation is disabled, a page change goes
        // through the session as an active-page action that only the owner adds. Other users just
        // get the options collapsed. Otherwise the page is selected locally.
        if (!viewModel.board.isFinished && !viewModel.isPageNavigationEnabled.value) {
            binding?.optionsLayout?.collapse()
            if (viewModel.isOwner) {
                sessionTaskExecutor.addActivePageAction(viewModel.board.id, pageNumber)
            }
        } else {
            onSelectPage(pageNumber)
        }
    }

    private fun showParticipantJoinMessage(participant: ParticipantEntity) {
        val name = participant.name ?: return
        val notification = ParticipantJoinedNotification(name)
        notificationScreen.addNotification(notification)
    }

    private fun showEndCallMessage() {
        val notification = EndCallNotification
        notificationScreen.addNotification(notification)
    }

    private fun isLiveSessionConnected(): Boolean {
        // Being connected is not enough: the session must belong to this board, so a live session
        // on another board returns false.
        return sessionTaskExecutor.isSessionConnected &&
                sessionTaskExecutor.sessionBoardId == viewModel.board.id
    }

    private fun showProgress() {
        progressHandler?.showProgress()
    }

    private fun dismissProgress() {
        progressHandler?.dismissProgress()
    }

    private fun showSyncProgress(): FragmentBoardBinding? {
        return binding?.apply {
            // The visibility check stops repeated calls from restarting the animation.
            if (syncProgress.visibility != View.VISIBLE) {
                syncProgress.visibility = View.VISIBLE
                // Rotates about the view's own centre (0.5 on both axes) at a constant speed, one
                // full turn per 700 ms, until cleared.
                val animation = RotateAnimation(
                    0f,
                    360f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f
                )
                animation.interpolator = LinearInterpolator()
                animation.duration = SYNC_PROGRESS_ANIMATION_DURATION
                animation.repeatCount = Animation.INFINITE
                syncProgress.startAnimation(animation)
            }
        }
    }

    private fun hideSyncProgress(): FragmentBoardBinding? {
        return binding?.apply {
            if (syncProgress.visibility != View.GONE) {
                // The animation repeats forever, so it must be cleared explicitly and not just
                // hidden.
                syncProgress.clearAnimation()
                syncProgress.visibility = View.GONE
            }
        }
    }

    private fun openLiveKit(options: LiveKitOptions) {
        val context = context ?: return
        // With no connection this returns before showing progress, so no spinner is left behind.
        // Once navigation starts, the progress shown here is not dismissed in this method.
        if (!context.hasNetworkConnection()) {
            showToast(R.string.error_no_connection)
            return
        }
        showProgress()
        val fragment = LiveKitFragment.newInstance()
        navigate(
            R.id.livekitContainer,
            fragment,
            childFragmentManager,
            bundleOf(
                "arg.call_options" to options,
                "arg.owner" to viewModel.isOwner
            )
        )
    }

    private fun navigateToUpgradeDialog(source: SubscriptionDialog.Source) {
        navigate(R.id.board_fragment_container, UpgradeDialog.newInstance(source))
    }

    private fun navigateToInviteDialog() {
        navigate(
            R.id.invite_container,
            InviteDialog.newInstance(viewModel.board.id),
            childFragmentManager
        )
    }

    internal fun onInviteButtonClick() {
        LogUtils.log(this, "onInviteClick")
        MixpanelBoardTrack.logInviteButtonClick("Header", viewModel.board.serverId)
        navigateToInviteDialog()
    }

    private fun openAssessmentPicker(binding: FragmentBoardBinding) {
        val role = accountPreferences.currentAccount?.role
        // The tab click is logged even when the picker is already expanded and nothing else
        // happens.
        MixpanelAssessment.logOpenAssessmentsTabButtonClick(role)

        if (binding.assessmentPickerContainer.isExpanded) {
            return
        }
        // The picker fragment is added only once. Later opens just expand the existing container.
        if (!childFragmentManager.contains(AssessmentPickerFragment::class)) {
            val fragment = AssessmentPickerFragment()
            navigate(
                R.id.assessment_picker_container, fragment, childFragmentManager
            )
        }
        binding.assessmentPickerContainer.expand()
    }

    private fun closeAssessmentPicker() {
        binding?.assessmentPickerContainer?.collapse()
    }

    private fun pagePickerClicked() {
        if (isPagePickerOpen()) {
            LogUtils.log(this, "on close page picker")
            closePagePicker()
        } else {
            LogUtils.log(this, "on open page picker")
            MixpanelBoardTrack.logOpenPageListClick()
            openPagePicker()
        }
    }

    internal fun setNextAndPreviousPageButtonsVisibility(binding: FragmentBoardBinding, isVisible: Boolean) {
        setNextPageButtonVisible(binding, isVisible)
        setPreviousPageButtonVisible(binding, isVisible)
    }

    internal fun getConstWidth(): Float {
        val context = requireContext()
        val margin = dpToPixel(8f, context)
        // Falls back to 0 when the toolbar or drawing tool is absent, and the width is also 0
        // before layout.
        val drawingToolWidth = binding?.toolsToolbar?.drawingTool?.width ?: 0
        // Example: picker end at 300 px, 8 dp margin at 24 px, tool width 120 px gives 444 px.
        val constWidth = pagePickerEndPosition + margin + drawingToolWidth
        return constWidth
    }

    private fun showCollaborationBar() {
        val fragment = CollaborationBarFragment()
        navigate(R.id.collaboration_fragment_container, fragment, childFragmentManager)
    }

    private fun setNextPageButtonEnabled(binding: FragmentBoardBinding, isEnabled: Boolean) {
        binding.toolsToolbar.nextPageButton?.apply {
            setEnabled(isEnabled)
        }
    }

    private fun setPreviousPageButtonEnabled(binding: FragmentBoardBinding, isEnabled: Boolean) {
        binding.toolsToolbar.previousPageButton?.apply {
            setEnabled(isEnabled)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setNextPageButtonIcon(binding: FragmentBoardBinding, iconResId: Int) {
        context?.let {
            it.getDrawable(iconResId)?.let { drawable ->
                binding.toolsToolbar.nextPageButton?.setIconImage(drawable)
            }
        }
    }

    private fun setPagePickerButtonText(binding: FragmentBoardBinding, text: CharSequence) {
        // Both toolbars carry a page picker button. Either may be absent, and both are kept
        // showing the same text.
        binding.toolsToolbar.pagePickerButton?.text = text
        binding.toolbar?.pagePickerButton?.text = text
    }

    private fun updateToolbarWidth(binding: FragmentBoardBinding, collaborationBarWidth: Int) {
        val decorViewWidth = getDisplayWidth(requireContext())
        // The guideline takes the share of the display left after the collaboration bar. For
        // example, a 1080 px display with a 270 px bar gives 0.75.
        val toolbarWidthPercentage = 1f - (collaborationBarWidth.toFloat() / decorViewWidth.toFloat())
        binding.leftCollaboration?.setGuidelinePercent(toolbarWidthPercentage)
    }
}
