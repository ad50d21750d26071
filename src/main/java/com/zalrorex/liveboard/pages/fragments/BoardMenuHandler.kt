/*
 * Handles board menu events for BoardsFragment by calling the base handler and then gating paid
 * features on the current account, which it reads from the fragment's home view model. PDF export
 * is handed to an account sync when the account lacks export rights. JPEG sharing opens an upgrade
 * dialog for free subscriptions, and deletion does the same when the board configuration does not
 * enable it. Creating a board opens the fragment's creation drawer, and a finished sort scrolls
 * the list back to the top.
 */
package com.zalrorex.liveboard.pages.fragments

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.MessageDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.util.BoardMenuEventsHandler

/**
 * The context must be a MainActivity and the fragment manager non-null, otherwise construction
 * throws.
 */
class BoardMenuHandler internal constructor(context: Context?, private val fragment: BoardsFragment,
                       fragmentManager: FragmentManager?
) : BoardMenuEventsHandler(context as MainActivity, fragmentManager!!) {

    override fun onExportAsPdf(boardId: Long) {
        super.onExportAsPdf(boardId)
        // Returns early when the fragment has no activity, since the application is needed to get
        // the account executor.
        val ctx = fragment.activity ?: return
        val account = fragment.homeViewModel.accountsPreferences.getCurrentAccount()
        // A null account falls through to the export, so only a known account without PDF rights
        // is routed to the sync.
        if (account != null && !account.canExportPDF) {
            // The fragment class, the code and the board id go to the account sync in place of an
            // immediate export.
            val data = AccountTaskExecutor.CallerData(BoardsFragment::class,
                2, boardId)
            val app = ctx.application
            val accExecutor = AccountTaskExecutor.getInstance(app)
            accExecutor.syncAccountData(data)
            return
        }
        exportBoardAsPdf(boardId)
    }

    override fun onCreateBoard() {
        super.onCreateBoard()
        fragment.openCreateBoardDrawer()
    }

    override fun onSortComplete() {
        super.onSortComplete()
        // The binding is null once the view is gone, and then no scroll happens.
        fragment.binding?.also { binding ->
            binding.boardList.scrollToPosition(0)
        }
    }

    override fun onShareAsJpeg(boardId: Long) {
        // Without a current account the method returns, and the base share is never reached.
        val acc = fragment.homeViewModel.accountsPreferences.getCurrentAccount() ?: return
        if (acc.isSubscriptionFree) {
            val dialog = UpgradeDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
            fragment.navigate(R.id.main_fragment_container,
                dialog)
        } else {
            super.onShareAsJpeg(boardId)
        }
    }

    override fun onDelete(boardId: Long) {
        super.onDelete(boardId)
        val account = fragment.homeViewModel.accountsPreferences.getCurrentAccount()?: return
        // Deletion proceeds only when the configuration explicitly enables it; a missing
        // configuration or delete entry counts as disabled and leads to the upgrade dialog.
        if (account.boardsConfiguration?.delete?.isEnabled == true) {
            super.onDelete(boardId)
            // The confirmation dialog is shown on the child fragment manager, tagged with its
            // simple class name.
            DeleteDialog.newInstance(MessageDialog.Item.BOARD, boardId).show(
                fragment.childFragmentManager, DeleteDialog::class.java.simpleName
            )
        } else {
            val dialog = UpgradeDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
            fragment.navigate(R.id.main_fragment_container,
                dialog)
        }
    }
}
