/*
 * Runs a popup menu of board actions. Each item click fades the popup out and forwards the click
 * to the BoardMoreMenu.Listener. Which items are visible comes from the board state, the current
 * account's permissions and ownership, all read from the activity-scoped BoardViewModel. show()
 * fades the popup in and refreshes the labels and icons of the follower-mode and drawing-for-all
 * buttons from the view model's current data. updateButtonsState resets the whole item set.
 * updateShareButtonState only changes the share, reshare and finish items on top of whatever is
 * already visible.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.PopupBoardMoreMenuBinding
import com.zalrorex.liveboard.pages.extensions.goneWithFadeAnimation
import com.zalrorex.liveboard.pages.extensions.showWithFadeAnimation
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.viewmodel.BoardViewModel.BoardState
import com.zalrorex.liveboard.widget.BoardMoreMenu

/**
 * Listeners are registered in init, so clicks work as soon as the popup is constructed, even
 * before any listener is assigned.
 */
class BoardMoreMenuPopup(
    val activity: FragmentActivity,
    private val binding: PopupBoardMoreMenuBinding
) : BoardMoreMenu {

    override var listener: BoardMoreMenu.Listener? = null
    private val accountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * The view model is scoped to the activity, so this popup reads the same BoardViewModel
     * instance as other components that use this activity.
     */
    private val viewModel = ViewModelProvider(activity).get(BoardViewModel::class.java)

    init {
        initListeners()
    }

    /**
     * One listener is shared by every item and by root. A tap on root matches no branch of the
     * when, so it only dismisses the popup.
     */
    private fun initListeners() = binding.apply {
        val clickListener = View.OnClickListener {

            // The popup is hidden before dispatch, so it closes on every click, even when listener
            // is null.
            this@BoardMoreMenuPopup.binding.root.goneWithFadeAnimation()

            when (it) {

                share -> listener?.onShareClick()
                reshare -> listener?.onReShareClick()
                duplicate -> listener?.onDuplicateClick()
                bgAndGrids -> listener?.onChooseBackground()
                rename -> listener?.onRenameBoard()
                exportPDF -> listener?.onExportPdf()
                finishSession -> listener?.onFinishSessionClick()
                pageNavigationButton -> listener?.onFollowerModeClick()
                actionEnableAllDrawing -> listener?.onEnableDrawingClick()
            }
        }

        share.setOnClickListener(clickListener)
        reshare.setOnClickListener(clickListener)
        duplicate.setOnClickListener(clickListener)
        bgAndGrids.setOnClickListener(clickListener)
        rename.setOnClickListener(clickListener)
        exportPDF.setOnClickListener(clickListener)
        finishSession.setOnClickListener(clickListener)
        pageNavigationButton.setOnClickListener(clickListener)
        actionEnableAllDrawing.setOnClickListener(clickListener)
        root.setOnClickListener(clickListener)
    }

    private fun goneAll() = binding.container.children.forEach {
        it.visibility = View.GONE
    }

    override fun show() {
        binding.root.showWithFadeAnimation()
        enableFollowerMode()
        enableDrawingAll()
    }

    override fun updateButtonsState(boardState: BoardViewModel.BoardState) = binding.run {

        val account = accountPreferences.getCurrentAccount()
        // This is true when there is no current account. Otherwise the account needs both
        // canEditSession and ownership of the board. For example, an account with canEditSession
        // that is not the owner sees rename hidden.
        val inviteEditorsEnabled =
            account == null || (account.canEditSession && viewModel.isOwner())

        // Every child of container is hidden first, so items shown for a previous state cannot
        // linger. Only the set for the current state is then made visible.
        goneAll()

        when (boardState) {

            BoardState.NOT_SHARED -> {
                bgAndGrids.visibility = View.VISIBLE
                share.visibility = View.VISIBLE
                rename.visibility = if (inviteEditorsEnabled) View.VISIBLE else View.GONE
                divider1.visibility = View.VISIBLE
                divider3.visibility = View.VISIBLE
            }

            BoardState.HOST -> {
                bgAndGrids.visibility = View.VISIBLE
                rename.visibility = if (inviteEditorsEnabled) View.VISIBLE else View.GONE
                finishSession.visibility = View.VISIBLE
                pageNavigationButton.visibility = View.VISIBLE
                actionEnableAllDrawing.visibility = View.VISIBLE
                divider2.visibility = View.VISIBLE
                divider3.visibility = View.VISIBLE
            }

            // For a non-owner on a finished board, no item in this branch is shown.
            BoardState.FINISHED -> {
                if (viewModel.isOwner()) {
                    reshare.visibility = View.VISIBLE
                    duplicate.visibility = View.VISIBLE
                    rename.visibility = if (inviteEditorsEnabled) View.VISIBLE else View.GONE
                    divider1.visibility = View.VISIBLE
                }
            }

            else -> Unit //do nothing
        }

        // Export is shown after the when, so it is visible in every board state, including states
        // that fall into the else branch.
        exportPDF.visibility = View.VISIBLE
    }

    override fun enableFollowerMode() {
        binding.run {
            // This requires isPageNavigationEnabled to hold a value. When navigation is already
            // enabled, the button offers to disable it.
            val isEnabled = viewModel.isPageNavigationEnabled.value!!
            @DrawableRes val icon =
                if (isEnabled) R.drawable.ic_disable_navigate_pages else R.drawable.ic_enable_navigate_pages
            val title =
                if (isEnabled) R.string.board_menu_disable_change_pages else R.string.board_menu_enable_change_pages
            pageNavigationButton.setTitle(title)
            pageNavigationButton.setStartIcon(icon)
        }
    }

    override fun enableDrawingAll() {
        binding.run {
            // The board owner is excluded, so only other participants decide the label. If the
            // participants value is null, anyEnabled is null and is treated like false. For
            // example, with two non-owners where one can draw, the button offers "disable for
            // all".
            val participants = viewModel.participantsLiveData.value?.filter {
                it.id != viewModel.board.ownerId
            }
            val anyEnabled = participants?.any { it.isDrawingEnabled }
            val icon = if (anyEnabled != true) {
                R.drawable.ic_edit_outline
            } else
                R.drawable.ic_edit_outline_disabled
            val title = if (anyEnabled != true) {
                R.string.invite_dialog_enable_drawing_for_all
            } else
                R.string.invite_dialog_disable_drawing_for_all
            actionEnableAllDrawing.setTitle(title)
            actionEnableAllDrawing.setStartIcon(icon)
        }
    }

    override fun updateShareButtonState() = binding.run {
        // A session counts as active while the board is shared and not finished.
        val isHostOfActiveSession = viewModel.board.isShared && !viewModel.board.isFinished
        when {

            viewModel.isOwner() && isHostOfActiveSession -> {
                reshare.visibility = View.GONE
                finishSession.visibility = View.VISIBLE
            }

            // Here the owner's board is unshared. A null account counts as neither able to share
            // nor upgradable, so reshare and finish are hidden.
            viewModel.isOwner() && !viewModel.board.isShared -> {
                val account = accountPreferences.getCurrentAccount()
                val canShareSession = account?.canShareSession == true
                val isSubscriptionUpgradable = account?.isSubscriptionUpgradable == true

                share.visibility = View.VISIBLE

                // if the account can neither share sessions nor upgrade its subscription, hide "Reshare session"
                // and "Finish session" buttons
                if (!canShareSession && !isSubscriptionUpgradable) {
                    reshare.visibility = View.GONE
                    finishSession.visibility = View.GONE
                }
            }

            else -> {
                // This covers non-owners and owners of a finished shared board.
                reshare.visibility = View.GONE
                finishSession.visibility = View.GONE
            }
        }
    }
}
