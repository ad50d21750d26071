/*
 * Handles the board list's menu callbacks by showing dialogs, requesting board data downloads or
 * starting a PDF export. The activity is kept in a nullable field that a lifecycle observer clears
 * on destroy, so each handler that needs it does nothing once the activity is gone. Sharing and
 * PDF export first check whether the board's pages are stored locally and, if needed, request a
 * download tagged with a request code. onDelete and onCreateBoard are marked CallSuper, so
 * subclasses that override them must call these versions.
 */
package com.zalrorex.liveboard.util

import android.text.TextUtils
import androidx.annotation.CallSuper
import androidx.annotation.Keep
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.BoardsAdapter
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.GenerateThumbnailsDialog
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.ListDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.TextDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService

open class BoardMenuEventsHandler(
    activity: MainActivity, private val fragmentManager: FragmentManager
) : BoardsAdapter.Listener {
    /**
     * Request codes passed to downloadBoardData, telling a share download apart from a PDF-export
     * download.
     */
    companion object {
        const val TASK_REQUEST_CODE_SHARE_BOARD = 1
        const val TASK_REQUEST_CODE_EXPORT_PDF = 2
    }

    /**
     * Handlers copy this into a local val before use, so the null check holds for the rest of the
     * method.
     */
    private var activity: MainActivity? = activity
    private fun log(text: String) {
        LogUtils.log(text, BoardMenuEventsHandler::class.java)
    }

    private val lifecycleObserver: LifecycleObserver = object : LifecycleObserver {
        // @Keep stops code shrinking from removing or renaming this method, because the lifecycle
        // library finds it through its annotation rather than through a direct call.
        @Keep
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            this@BoardMenuEventsHandler.activity = null
        }
    }

    /**
     * The observer is registered once here and never removed by this class.
     */
    init {
        activity.lifecycle.addObserver(lifecycleObserver)
    }

    override fun onOpen(id: Long) {
        log("On open board")
        // The safe call makes opening a board a silent no-op after the activity is destroyed.
        activity?.openBoard(
            id = id,
            boardOpenType = BoardOpenType.List,
        )
    }

    override fun onRename(id: Long, name: String?) {
        log("On rename board")
        // The local is used only to stop early after destroy; the dialog itself needs just the
        // fragment manager.
        val activity = activity ?: return
        val inputDialog = InputDialog.newInstance(id, name, InputDialog.Item.BOARD)
        inputDialog.show(fragmentManager, InputDialog::class.java.simpleName)
    }

    override fun onCopy(id: Long) {
        log("On copy board")
        val activity = activity ?: return
        SyncTaskExecutor.getInstance(activity.application).copyBoard(id)
    }

    override fun onShareAsJpeg(id: Long) {
        log("On share board")
        val activity = activity ?: return
        val board = DrawingManager.getBoard(id)
        // When the pages are not stored locally, the method returns in both branches: online it
        // queues a download tagged for sharing, offline it shows a toast.
        if (!PageManager.pagesExist(id)) {
            if (activity.hasNetworkConnection()) {
                SyncTaskExecutor.getInstance(activity.application)
                    .downloadBoardData(id, TASK_REQUEST_CODE_SHARE_BOARD)
            } else {
                activity.showToast(R.string.error_board_not_synced)
            }
            return
        }
        // This point is reached only when pages exist; the dialog receives the id taken from the
        // loaded board record.
        val generateThumbnailsDialog = GenerateThumbnailsDialog.newInstance(board!!.id)
        generateThumbnailsDialog.show(
            fragmentManager, GenerateThumbnailsDialog::class.java.simpleName
        )
    }

    override fun onExportAsPdf(id: Long) {
        log("On export board as PDF $id")
        // This records only a log line and an analytics event; no export starts from this
        // callback.
        MixpanelService.logEvent("Export As PDF Menu Item Click")
    }

    override fun onMove(id: Long) {
        log("On move board $id")
        // With no current account, the method returns without showing anything.
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        val boardsConfiguration = account.boardsConfiguration
        // Moving counts as enabled only when the configuration, its move entry and isEnabled are
        // all present and true; any null leads to the upgrade dialog.
        var moveEnabled: Boolean = boardsConfiguration != null &&
                boardsConfiguration.move != null &&
                boardsConfiguration.move!!.isEnabled
        if (moveEnabled) {
            // A missing account id is passed as an empty string.
            val groupsCount = GroupContactManager.getOwnerGroupsCount(account.accountId ?: "")
            // With zero owned groups, a text dialog is shown in place of a list that would have
            // nothing to pick.
            if (groupsCount == 0) {
                val textDialog = TextDialog.newInstance(TextDialog.Item.EMPTY_GROUPS_FOR_BOARDS)
                textDialog.show(fragmentManager, TextDialog::class.simpleName)
            } else {
                val listDialog = ListDialog.newInstance(id, ListDialog.ItemType.BOARD.ordinal)
                listDialog.show(fragmentManager, ListDialog::class.java.simpleName)
            }
        } else {
            val dialog: DialogFragment = UpgradeDialog.newInstance(SubscriptionDialog.Source.SUBSCRIPTION)
            // On tablets the upgrade screen is shown as a dialog; otherwise navigate places it in
            // the main fragment container, and this does nothing if the activity is null.
            if (activity != null && (activity!!.resources != null) && activity!!.resources.getBoolean(
                    R.bool.isTablet
                )
            ) {
                dialog.show(fragmentManager, dialog::class.simpleName)
            } else {
                activity?.navigate(R.id.main_fragment_container, dialog)
            }
        }
    }

    @CallSuper
    override fun onDelete(id: Long) {
        log("On delete dialog  $id")
        MixpanelService.logEvent("Delete Board Button Click")
    }

    @CallSuper
    override fun onCreateBoard() {
        log("On create board")
    }

    override fun onSortComplete() {
        log("On sort complete")
    }

    /**
     * Offline: export the local pages if they exist, otherwise show a toast. Online: an unknown
     * board shows a toast; a board with a non-empty serverId gets a download tagged for export and
     * no export here; a board whose serverId is null or empty is exported at once.
     */
    fun exportBoardAsPdf(drawingId: Long) {
        val activity = activity ?: return
        if (!activity.hasNetworkConnection()) {
            if (!PageManager.pagesExist(drawingId)) {
                activity.showToast(R.string.error_board_not_synced)
            } else {
                startExportProcess(drawingId)
            }
            return
        }
        val board = DrawingManager.getBoard(drawingId)
        if (board == null) {
            activity.showToast(R.string.error_board_not_found)
            return
        }
        if (!TextUtils.isEmpty(board.serverId)) {
            SyncTaskExecutor.getInstance(activity.application)
                .downloadBoardData(drawingId, TASK_REQUEST_CODE_EXPORT_PDF)
            return
        }
        startExportProcess(drawingId)
    }

    fun startExportProcess(id: Long) {
        val activity = activity ?: return
        // The converter service is started first, and then the export dialog is shown over the
        // current screen.
        activity.startService(PdfConverterService.getExportPdfIntent(activity, id))
        val exportPdfDialog = ExportPdfDialog.newInstance()
        exportPdfDialog.show(fragmentManager, ExportPdfDialog::class.java.simpleName)
    }
}
