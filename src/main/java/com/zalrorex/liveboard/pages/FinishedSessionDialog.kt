/*
 * Builds an alert dialog with view, copy and reshare buttons from a custom layout. Each button
 * logs an analytics event and dismisses the dialog. Copy and reshare then call back into the
 * hosting context through Listener, which onAttach sets and onDetach clears. Before the dialog is
 * built, the current account's preferences can hide the copy and reshare buttons. With no current
 * account, all three buttons stay visible.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils

class FinishedSessionDialog : DialogFragment() {
    interface Listener {
        fun onCopyBoard()
        fun onReshareBoard()
    }

    companion object {
        fun newInstance(): FinishedSessionDialog {
            return FinishedSessionDialog()
        }
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement Listener; otherwise this cast throws ClassCastException
        // when the dialog is attached.
        listener = context as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated with no parent because AlertDialog.Builder.setView places it
        // inside the dialog.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_finished_session, null)
        view.findViewById<View>(R.id.viewButton).setOnClickListener {
            AnalyticsUtils.logEvent("finished_session_open")
            dismiss()
        }
        view.findViewById<View>(R.id.copyButton).setOnClickListener {
            AnalyticsUtils.logEvent("finished_session_copy")
            dismiss()
            // The null-aware call skips the callback once onDetach has cleared the listener.
            listener?.onCopyBoard()
        }
        view.findViewById<View>(R.id.reshareButton).setOnClickListener {
            AnalyticsUtils.logEvent("finished_session_reshare")
            dismiss()
            listener?.onReshareBoard()
        }
        // The block is skipped when there is no current account, so every button stays visible.
        AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.also { accountPreferences ->
            if (!accountPreferences.canCreateSession) {
                // Copying is offered only to accounts that are allowed to create sessions.
                view.findViewById<View>(R.id.copyButton).visibility = View.GONE
            }
            // Reshare stays available while sharing is allowed or an upgrade could unlock it
            if (!accountPreferences.canShareSession
                && !accountPreferences.isSubscriptionUpgradable) {
                view.findViewById<View>(R.id.reshareButton).visibility = View.GONE
            }
        }
        return AlertDialog.Builder(requireContext())
                .setView(view)
                .create()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
