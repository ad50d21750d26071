/*
 * Shows a bottom-sheet menu of board actions and turns each tap into one call on the BoardMoreMenu
 * listener. The sheet, its inflated layout and the click wiring are all built in the constructor,
 * so show() only has to display it. updateButtonsState hides every row, then reveals the rows that
 * fit the given board state and the current account's edit rights. updateShareButtonState changes
 * only the reshare and finish-session rows, so a later updateButtonsState call wipes its result.
 * The recording row can also be shown, hidden and relabelled on its own.
 */
package com.zalrorex.liveboard.pages

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.BottomDialogBoardMoreMenuBinding
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu

class BoardMoreMenuDialog constructor(
    private val activity: FragmentActivity
) : BoardMoreMenu {
    override var listener: BoardMoreMenu.Listener? = null
    private val bottomSheetDialog = BottomSheetDialog(activity, R.style.RoundedBottomSheetDialogTheme)
    /**
     * Scoped to the activity, so this is the same BoardViewModel instance the activity itself gets
     * from ViewModelProviders.
     */
    private val viewModel = ViewModelProviders.of(activity).get(BoardViewModel::class.java)
    private val binding = BottomDialogBoardMoreMenuBinding.inflate(LayoutInflater.from(activity))
    private val accountPreferences = AccountPreferencesFactory.accountsPreferences
    init {
        bottomSheetDialog.setContentView(binding.root)
        bottomSheetDialog.setOnShowListener {
            // In landscape, show the whole sheet by setting the peek height to its full height
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val coordinatorLayout = bottomSheet!!.parent as CoordinatorLayout
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                bottomSheetBehavior.peekHeight = bottomSheet.height
                // Asking the coordinator's parent for a new layout lets the new peek height take
                // effect on a sheet that is already showing.
                coordinatorLayout.parent.requestLayout()
            }
        }
        initListeners()
    }

    private fun initListeners() = binding.apply {

        // One listener serves every row, and rows are told apart by comparing the clicked view
        // with the binding's fields. The sheet is dismissed before dispatch, so it closes even
        // when no listener is set.
        val clickListener = View.OnClickListener { view ->
            bottomSheetDialog.dismiss()
            when {
                view == share -> listener?.onShareClick()
                view == reshare -> listener?.onReShareClick()
                view == duplicate -> listener?.onDuplicateClick()
                view == bgAndGrids -> listener?.onChooseBackground()
                view == recording -> listener?.onScreenRecord()
                view == chat -> listener?.onChatClick()
                view == rename -> listener?.onRenameBoard()
                view == exportPDF -> listener?.onExportPdf()
                view == finishSession -> listener?.onFinishSessionClick()
            }
        }

        share.setOnClickListener(clickListener)

        reshare.setOnClickListener(clickListener)

        duplicate.setOnClickListener(clickListener)

        bgAndGrids.setOnClickListener(clickListener)

        recording.setOnClickListener(clickListener)

        chat.setOnClickListener(clickListener)

        rename.setOnClickListener(clickListener)

        exportPDF.setOnClickListener(clickListener)

        finishSession.setOnClickListener(clickListener)

    }

    /**
     * Hides every direct child of the layout root, so each update starts from an empty menu.
     */
    private fun goneAll() = binding.run {
        root.children.forEach { it.visibility = View.GONE }
    }

    override fun show() {
        bottomSheetDialog.show()
    }

    override fun updateButtonsState(boardState: BoardViewModel.BoardState) = binding.run {
        val loggedInAccount = accountPreferences.getCurrentAccount()
        // With no logged-in account, editing is allowed. Otherwise the account needs
        // canEditSession and the user must own the board, so a non-owner with canEditSession gets
        // false.
        val canEdit = loggedInAccount == null || (loggedInAccount.canEditSession && viewModel.isOwner())
        goneAll()
        // Despite its name, gone holds VISIBLE when canEdit is true and GONE when it is false.
        val gone = if (canEdit) View.VISIBLE else View.GONE
        when (boardState) {
            BoardViewModel.BoardState.NOT_SHARED -> {
                share.visibility = View.VISIBLE
                bgAndGrids.visibility = View.VISIBLE
                recording.visibility = View.VISIBLE
                rename.visibility = gone
            }
            BoardViewModel.BoardState.HOST -> {
                bgAndGrids.visibility = View.VISIBLE
                recording.visibility = View.VISIBLE
                rename.visibility = gone
                exportPDF.visibility = View.VISIBLE
                chat.visibility = View.VISIBLE
                finishSession.visibility = View.VISIBLE
            }

            // Joined users get only the chat row, and any state not handled here leaves the menu
            // with every row hidden.
            BoardViewModel.BoardState.JOINED, BoardViewModel.BoardState.JOINED_CAN_DRAW ->  {
                chat.visibility = View.VISIBLE
            }
            BoardViewModel.BoardState.FINISHED -> {
                // Reshare and duplicate are shown only to the owner, and rename also needs
                // canEdit. Export and chat are shown to everyone.
                if (viewModel.isOwner()) {
                    reshare.visibility = View.VISIBLE
                    duplicate.visibility = View.VISIBLE
                    rename.visibility = if (canEdit) View.VISIBLE else View.GONE
                }
                exportPDF.visibility = View.VISIBLE
                chat.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    override fun updateShareButtonState() = binding.run {
        // A live shared board owned by this user offers finishing the session, not resharing it.
        if (viewModel.board.isShared && !viewModel.board.isFinished && viewModel.isOwner()) {
            reshare.visibility = View.GONE
            finishSession.visibility = View.VISIBLE
        } else if (viewModel.isOwner() && !viewModel.board.isShared) {
            // Without an account, both flags stay false, so both rows are hidden. If either flag
            // is true, the rows keep whatever visibility they already had.
            val loggedInAccount = accountPreferences.getCurrentAccount()
            var upgradable = false
            var canShareSession = false
            loggedInAccount?.let {
                canShareSession = loggedInAccount.canShareSession
                upgradable = loggedInAccount.isSubscriptionUpgradable
            }
            if (!canShareSession && !upgradable) {
                reshare.visibility = View.GONE
                finishSession.visibility = View.GONE
            }
        } else {
            // Reached by non-owners and by the owner of a board that was shared and has finished.
            reshare.visibility = View.GONE
            finishSession.visibility = View.GONE
        }
    }

    fun setRecordingVisible(visible: Boolean) {
        // Only the recording row's visibility changes, and the other rows keep their state.
        binding.recording.isVisible = visible
    }

    fun setRecordingStarted(started: Boolean) {
        // Swaps the recording row's title and icon between the start and stop versions.
        binding.recording.apply {
            setTitle(if (started) R.string.board_menu_stop_recording else R.string.board_menu_start_recording)
            setStartIcon(if (started) R.drawable.ic_stop else R.drawable.ic_recording)
        }
    }
}
