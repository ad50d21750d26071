/*
 * Asks the user to confirm leaving or stopping the current session, and on confirmation tells
 * SessionTaskExecutor to stop it. The wording depends on whether the view model reports the user
 * as the session owner and on the in-call flag passed through newInstance.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.viewmodel.BoardViewModel

class LeaveSessionDialog : DialogFragment() {

    /**
     * Shared with the host activity, so the ownership check reads the board's current state.
     */
    private val viewModel by activityViewModels<BoardViewModel>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val isOwner = viewModel.isOwner()

        // Null when no arguments are set; only an explicit true changes the owner's title.
        val isInCall = arguments?.getBoolean(IS_IN_CALL)
        val titleRes: Int
        val messageRes: Int
        val buttonRes: Int
        // Owners get the stop-session texts, with the title switched to call-in-process during a
        // call; other users always get the leave texts whatever the call flag.
        if (isOwner) {
            titleRes = if (isInCall == true) R.string.call_in_process else R.string.stop_session_title
            messageRes = R.string.stop_session_message
            buttonRes = R.string.stop_session_button
        } else {
            titleRes = R.string.leave_session_title
            messageRes = R.string.leave_session_message
            buttonRes = R.string.leave_session_button
        }
        val contentView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_leave_session, null)
        val tvTitle = contentView.findViewById<TextView>(R.id.title)
        val tvMessage = contentView.findViewById<TextView>(R.id.message)
        val btnYes = contentView.findViewById<TextView>(R.id.positiveButton)
        val btnNo = contentView.findViewById<TextView>(R.id.negativeButton)
        tvTitle.setText(titleRes)
        tvMessage.setText(messageRes)
        btnYes.setText(buttonRes)
        btnYes.setOnClickListener {
            // Ignores the click if the dialog is no longer attached to an activity.
            val activity = activity ?:return@setOnClickListener
            // Owners and other users make the same stopSession call here; only the texts shown
            // before it differ.
            SessionTaskExecutor.getInstance(activity.application)
                .stopSession(-1, null)
            dismiss()
        }
        btnNo.setOnClickListener { dismiss() }

        return AlertDialog.Builder(requireContext()).setView(contentView).create()
    }

    companion object {
        const val IS_IN_CALL = "arg.is_in_call"
        fun newInstance(isInCall: Boolean): LeaveSessionDialog {
            val fragment = LeaveSessionDialog()
            fragment.arguments = bundleOf((IS_IN_CALL to isInCall))
            return fragment
        }
    }
}
