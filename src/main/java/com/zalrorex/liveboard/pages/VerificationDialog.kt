/*
 * Shows a verification prompt with an OK button and a resend button and reports resend requests to
 * its host. The host is the parent fragment, or the attaching context if there is none, and it
 * must implement Listener. onAttach keeps a reference to the host and onDetach clears it. OK goes
 * through onCancel and logs the same event as back press, while resend logs its own event and
 * calls onVerify.
 */
package com.zalrorex.liveboard.pages

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.AnalyticsUtils

class VerificationDialog : DialogFragment(), DialogInterface.OnClickListener {

    private var listener: Listener? = null

    companion object {
        fun newInstance(): VerificationDialog {
            return VerificationDialog()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host does not implement Listener.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(context)
            .setTitle(getString(R.string.dialog_verify_title))
            .setNeutralButton(getString(R.string.ok), this)
            .setPositiveButton(getString(R.string.dialog_verify_button_resend), this)
            .create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEUTRAL -> {
                onCancel(dialog)
            }
            DialogInterface.BUTTON_POSITIVE -> {
                AnalyticsUtils.logEvent("verification_resend")
                // After onDetach the listener is null, so a late click only logs the event.
                listener?.onVerify()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("verification_cancel")
    }

    interface Listener {
        fun onVerify()
    }

}
