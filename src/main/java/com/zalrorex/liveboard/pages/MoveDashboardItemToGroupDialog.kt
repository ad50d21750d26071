/*
 * Shows a dialog for moving a board or a screen recording into another group, and reports the
 * chosen group to a host. newInstance stores the item id and the item type's ordinal in the
 * fragment arguments. onCreate reads them back and looks the item up through DrawingManager or
 * RecordingManager to learn its current group; if the item is missing, it shows a toast and
 * dismisses. onCreateDialog lists the current account's owner groups, and Apply passes the checked
 * group's serverId to the Listener found in onAttach.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.BoardGroupMoveAdapter
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.util.AnalyticsUtils

class MoveDashboardItemToGroupDialog : DialogFragment() {
    companion object {
        private const val ARG_ITEM_ID = "arg.item_id"
        private const val ARG_ITEM_TYPE_ORDINAL = "arg.item_type_ordinal"

        /**
         * The type travels as an ItemType ordinal, so BOARD is passed as 0 and SCREEN_RECORDING as
         * 1. Keeping it in arguments lets it survive fragment recreation.
         */
        @JvmStatic
        fun newInstance(itemId: Long, itemTypeOrder: Int): MoveDashboardItemToGroupDialog {
            val arguments = Bundle().apply {
                putLong(ARG_ITEM_ID, itemId)
                putInt(ARG_ITEM_TYPE_ORDINAL, itemTypeOrder)
            }
            val fragment = MoveDashboardItemToGroupDialog()
            fragment.arguments = arguments

            return fragment
        }
    }

    private var listener: Listener? = null
    private var itemId: Long = 0
    /**
     * Stays null when the ordinal matches neither ItemType value or when the lookup fails, and is
     * handed to the adapter unchanged.
     */
    private var groupId: String? = null
    private var typeOrdinal: Int = 0

    /**
     * The parent fragment takes precedence over the activity, and whichever one is used must
     * implement Listener or the cast throws ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Try to get the listener from the parent fragment or else, from the activity
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails with a NullPointerException unless the fragment was built through newInstance.
        val arguments = arguments!!
        itemId = arguments.getLong(ARG_ITEM_ID)

        typeOrdinal = arguments.getInt(ARG_ITEM_TYPE_ORDINAL)
        // Reordering the ItemType constants would change which branch an already stored ordinal
        // selects.
        if (typeOrdinal == ItemType.BOARD.ordinal) {
            val drawing = DrawingManager.getBoard(itemId)
            if (drawing == null) {
                Toast.makeText(requireContext(), R.string.error_board_not_found, Toast.LENGTH_SHORT).show()
                dismiss()
                // Returning here skips setting groupId.
                return
            } else {
                groupId = drawing.groupId
            }
        } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
            val recording = RecordingManager(requireContext()).getRecording(itemId)
            if (recording == null) {
                Toast.makeText(requireContext(), R.string.error_recording_not_found, Toast.LENGTH_SHORT).show()
                dismiss()
                return
            } else {
                groupId = recording.groupId
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_move_board_to_group, null)

        val account = GeneralPreferences.CURRENT_ACCOUNT[requireContext()]
        // With no current account, the adapter receives an empty list.
        val groups = if (account != null) GroupContactManager.getOwnerGroups(account) else listOf()
        val adapter = BoardGroupMoveAdapter(requireContext(), groups, groupId)

        (view as RecyclerView).let { recyclerView ->
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setHasFixedSize(true)
        }

        // The Cancel button calls onCancel itself because a button click does not trigger
        // onCancel. Back presses and outside taps still reach onCancel on their own, so all three
        // log the cancel event.
        return AlertDialog.Builder(context!!)
                .setTitle(R.string.move_dashboard_item_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.apply
                ) { _, _ ->
                    if (typeOrdinal == ItemType.BOARD.ordinal) {
                        AnalyticsUtils.logEvent("board_move_ok")
                    } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
                        AnalyticsUtils.logEvent("recording_move_ok")
                    }
                    // When no group is checked, Apply only logs and closes. A checked group must
                    // carry a serverId, or the !! throws.
                    adapter.checkedItem?.let { checkedItem ->
                        listener?.onMoveDashboardItem(itemId, checkedItem.serverId!!)
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    onCancel(dialog)
                }
                .create()
    }

    override fun onDetach() {
        super.onDetach()

        // Clearing the reference keeps a detached dialog from calling into its former host. The
        // click handler's ?. then skips the callback.
        listener = null
    }

    /**
     * Logs the cancel event that matches the item type. An unknown ordinal logs nothing.
     */
    override fun onCancel(dialog: DialogInterface) {
        if (typeOrdinal == ItemType.BOARD.ordinal) {
            AnalyticsUtils.logEvent("board_move_cancel")
        } else if (typeOrdinal == ItemType.SCREEN_RECORDING.ordinal) {
            AnalyticsUtils.logEvent("recording_move_cancel")
        }
    }

    enum class ItemType {
        BOARD,
        SCREEN_RECORDING
    }

    interface Listener {
        fun onMoveDashboardItem(itemId: Long, groupId: String)
    }
}
