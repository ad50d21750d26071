/*
 * Shows a dialog where the user types a session code and passes it to the host through
 * Listener.onJoin. The host is the parent fragment if there is one, otherwise the attached
 * context; onAttach casts it and onDetach clears it. A text watcher turns the positive button on
 * and off and shows or hides a check icon as the length changes. The show listener takes the
 * button, sets its starting state and replaces its click handler, so the dialog closes only after
 * a join.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.text.ClearErrorTextWatcher
import com.zalrorex.liveboard.util.AnalyticsUtils
import kotlin.jvm.JvmStatic

class JoinDialog : DialogFragment() {

    private var listener: Listener? = null
    /**
     * Stays null until the dialog is shown, because AlertDialog creates its buttons only then; the
     * watcher uses ?. for that reason.
     */
    private var joinButton: View? = null

    interface Listener {
        fun onJoin(sessionCode: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if neither the parent fragment nor the context implements
        // Listener; the parent fragment wins when both exist.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_join, null)
        val subscriberCodeInputLayout =
            view.findViewById<TextInputLayout>(R.id.subscriber_code_input_layout)
        val code = view.findViewById<EditText>(R.id.code)
        // Starts with no check icon; the watcher sets it again on each text change.
        code.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        code.addTextChangedListener(object : ClearErrorTextWatcher(subscriberCodeInputLayout) {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // Example: with a count of 5, typing the fifth character enables Join and shows
                // the check, and deleting one character disables it again.
                if (s.length == SESSION_CODE_CHARS_COUNT) {
                    joinButton?.isEnabled = true
                    code.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_circle, 0)
                } else {
                    joinButton?.isEnabled = false
                    code.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        })

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.join_session)
            .setView(view)
            .setPositiveButton(R.string.button_join, null)
            .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener
            { dialog, which -> onCancel(dialog) })
            .create()

        dialog.setOnShowListener {
            joinButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // Sets the button from any text already present, such as text restored after
            // recreation.
            joinButton!!.isEnabled = code.length() == SESSION_CODE_CHARS_COUNT;
            joinButton!!.setOnClickListener {
                listener?.let {
                    val s = code.text.toString()
                    if (!s.isEmpty() && s.length >= SESSION_CODE_CHARS_COUNT) {
                        AnalyticsUtils.logEvent("join_session_ok")
                        it.onJoin(s)
                        dismiss()
                    }
                }
            }
        }

        return dialog
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCancel(dialog: DialogInterface) {
        AnalyticsUtils.logEvent("join_session_cancel")
    }

    companion object {

        const val SESSION_CODE_CHARS_COUNT = 5

        @JvmStatic
        fun newInstance(): JoinDialog {
            return JoinDialog()
        }
    }
}
