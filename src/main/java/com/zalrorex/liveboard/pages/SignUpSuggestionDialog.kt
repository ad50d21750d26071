/*
 * Shows a dialog that offers to create an account and cannot be dismissed with back or an outside
 * tap. Create account calls the host activity's onSignUp() and then closes the dialog, while Later
 * only closes it.
 */
package com.zalrorex.liveboard.pages

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R

class SignUpSuggestionDialog : DialogFragment() {

    private var listener: Listener? = null

    interface Listener {
        fun onSignUp()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the activity is consulted, so it must implement Listener or the cast throws
        // ClassCastException.
        listener = context as Listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_sign_up_suggestion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        isCancelable = false

        requireView().findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            listener?.onSignUp()
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.laterButton).setOnClickListener { dismiss() }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops a detached dialog from holding its former activity.
        listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance() = SignUpSuggestionDialog()
    }

}
