/*
 * Confirmation DialogFragment for deleting a group, with two outcomes: delete the group with its
 * boards, or delete it and keep the boards. The group id travels in the fragment arguments and is
 * read back in onCreate. It is then passed, with the chosen outcome, to a Listener found on
 * attach. Each choice and each cancel is also logged as an analytics event.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.AnalyticsUtils

class DeleteGroupDialog : DialogFragment() {

    private var listener: Listener? = null

    private lateinit var groupId: String

    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"

        /**
         * Keeping the id in arguments rather than in a field lets it survive the fragment being
         * recreated.
         */
        fun newInstance(groupId: String): DeleteGroupDialog {
            bundleOf(
                ARG_GROUP_ID to groupId
            ).also {
                return DeleteGroupDialog().apply {
                    arguments = it
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment, if there is one, takes priority over the host activity; the cast
        // throws ClassCastException if that host does not implement Listener.
        val parent = parentFragment ?: context
        listener = parent as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().apply {
            // Throws if the fragment was created without newInstance and so has no group id.
            getString(ARG_GROUP_ID)!!.let {
                groupId = it
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_group_dialog_title)
            .setMessage(R.string.delete_group_dialog_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                AnalyticsUtils.getEventBuilder("group_delete_ok")
                    .addParam("delete_boards", "yes")
                    .addParam("group_id", groupId)
                    .post()
                // The positive button reports deleteBoards true, so the group's boards are removed
                // with it.
                listener?.onDeleteGroup(groupId, true)
            }
            .setNegativeButton(R.string.delete_group_dialog_button_move) { _, _ ->
                AnalyticsUtils.getEventBuilder("group_delete_ok")
                    .addParam("delete_boards", "no")
                    .addParam("group_id", groupId)
                    .post()
                // The negative button, labelled as a move, reports deleteBoards false, so the
                // boards are kept.
                listener?.onDeleteGroup(groupId, false)
            }
            .setNeutralButton(R.string.cancel) { dialog, _ ->
                onCancel(dialog)
            }
            .create()
    }

    override fun onDetach() {
        super.onDetach()

        // Cleared so that a button press after detaching does not reach the old host.
        listener = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        // Runs for the neutral button, which calls it directly, and for framework cancellation
        // such as a back press.
        AnalyticsUtils.logEvent("group_delete_cancel")
    }

    interface Listener {
        fun onDeleteGroup(groupId: String, deleteBoards: Boolean)
    }

}
