/*
 * Shows a start-or-join call dialog and hands the chosen call options to the hosting context. The
 * call flags travel from newInstance through the fragment arguments. onAttach casts the context to
 * Listener, so the host must implement it. onCreateDialog combines those flags with the current
 * account's preferences to decide the title, the message, and whether the record checkbox and
 * premium badge appear. The positive button reads both checkboxes into a CallOptions for
 * onStartCall.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.CallOptions
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory

class StartCallDialog : DialogFragment() {
    companion object {
        private const val ARG_START_AS_HOST = "arg.start_as_host"
        private const val ARG_SCREEN_RECORDING_IN_PROCESS = "arg.screen_recording_in_process"

        @JvmStatic
        fun newInstance(startAsHost: Boolean, screenRecordingInProgress: Boolean) =
            StartCallDialog().apply {
                arguments = bundleOf(
                    ARG_START_AS_HOST to startAsHost,
                    ARG_SCREEN_RECORDING_IN_PROCESS to screenRecordingInProgress,
                )
            }
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The attaching Context must implement Listener, or this cast throws ClassCastException
        // before any dialog is built.
        listener = context as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_start_call, null)

        // The arguments exist only when the fragment was made through newInstance; a fragment
        // built any other way fails here on the non-null assertion.
        val isStartAsHost = arguments!!.getBoolean(ARG_START_AS_HOST, false)
        val isScreenRecordingInProcess = arguments!!.getBoolean(ARG_SCREEN_RECORDING_IN_PROCESS, false)

        val title: TextView = view.findViewById(R.id.title)
        val message: TextView = view.findViewById(R.id.message)
        // With no recording in progress, the title and message keep whatever text the layout
        // supplies.
        if (isScreenRecordingInProcess) {
            title.setText(R.string.start_call_dialog_screen_record_on_title)
            message.setText(if (isStartAsHost)
                R.string.start_call_dialog_screen_record_on_message_for_host
            else
                R.string.start_call_dialog_screen_record_on_message_for_joined)
        }

        val recordCheckbox: CheckBox = view.findViewById(R.id.recordCheckbox)
        val premiumBadge: View = view.findViewById(R.id.badge)
        val mutedOnJoinCheckbox: CheckBox = view.findViewById(R.id.mutedOnJoinCheckbox)

        val preferences = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
        // With no current account every preference flag falls back to false, which keeps the
        // record checkbox hidden.
        val isSubscriptionUpgradable = preferences?.isSubscriptionUpgradable ?: false
        val isEnterpriseSubscription = preferences?.isEnterprise ?: false
        val canStartScreenRecording = preferences?.canStartScreenRecording ?: false

        // && binds tighter than ||. The test is therefore (upgradable and not enterprise) or
        // canStartScreenRecording, and only a host passes it. For example, upgradable=true,
        // enterprise=true and canStartScreenRecording=false leaves the checkbox hidden.
        if ((isSubscriptionUpgradable && !isEnterpriseSubscription || canStartScreenRecording) && isStartAsHost) {
            recordCheckbox.visibility = View.VISIBLE
            if (canStartScreenRecording) {
                premiumBadge.visibility = View.GONE
            } else {
                // Recording is not yet available: keep the box unchecked and ask the listener to offer it
                premiumBadge.visibility = View.VISIBLE
                recordCheckbox.setOnClickListener {
                    recordCheckbox.isChecked = !recordCheckbox.isChecked
                    // Dismissing first closes the dialog without onStartCall, so the listener
                    // takes over the upgrade flow.
                    dismiss()
                    listener?.onRecordCallOptionRequest()
                }
            }
        }

        val doneButtonText = if (isStartAsHost) R.string.start_call else R.string.join_call
        return AlertDialog.Builder(context)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(doneButtonText) { _, _ ->
                val callOptions = CallOptions(
                    record = recordCheckbox.isChecked,
                    mutedOnJoin = mutedOnJoinCheckbox.isChecked,
                )
                // The Cancel button has a null click listener, so it only closes the dialog, and
                // onStartCall fires only from this positive button.
                listener?.onStartCall(callOptions)
            }
            .create()
    }

    interface Listener {
        fun onStartCall(options: CallOptions)
        fun onRecordCallOptionRequest()
    }
}
