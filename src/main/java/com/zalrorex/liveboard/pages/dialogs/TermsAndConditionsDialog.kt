/*
 * Shows a terms-and-conditions agreement that the user can leave only by agreeing. The dialog is
 * built in code as an AlertDialog around a TextView with clickable links. Tapping the agree button
 * records acceptance through AccountTaskExecutor and then tells the hosting context, through
 * Listener, whether the user had just signed up. The host context must implement Listener; it is
 * set in onAttach and cleared in onDetach.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import kotlin.math.roundToInt

class TermsAndConditionsDialog : DialogFragment() {

    companion object {
        /**
         * Public so hosts can refer to the same key. In accept it is read back with false as the
         * fallback.
         */
        const val EXTRA_RECENTLY_SIGNED_UP = "extra.recently_signed_up"

        fun newInstance(recentlySignedUp: Boolean) = TermsAndConditionsDialog().apply {
            arguments = Bundle().apply {
                putBoolean(EXTRA_RECENTLY_SIGNED_UP, recentlySignedUp)
            }
        }
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement Listener.
        listener = context as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches cannot cancel the dialog, so the agree button is the
        // only way to close it.
        isCancelable = false

        val textView = TextView(requireContext()).apply {
            // Makes the link spans in the string resource respond to taps, not just render.
            movementMethod = LinkMovementMethod.getInstance()
            setText(R.string.terms_and_conditions_agreement)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.black))

            // Converts dp to pixels for the current screen density; for example, 14dp at density
            // 2.0 gives 28px.
            val vPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).roundToInt()
            val hPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, resources.displayMetrics).roundToInt()
            setPadding(hPadding, vPadding, hPadding, vPadding)

            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.terms_and_conditions)
                .setView(textView)
                .setPositiveButton(R.string.terms_and_conditions_agree) { _, _ ->
                    accept()
                }
                .create()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun accept() {
        // Does nothing if the fragment is no longer attached to a context.
        val context = context ?: run {
            return
        }

        val application = context.applicationContext as Application

        // Acceptance is requested before the listener is notified and the dialog dismissed.
        AccountTaskExecutor.getInstance(application).acceptDocs()

        val recentlySignedUp = arguments?.getBoolean(EXTRA_RECENTLY_SIGNED_UP) ?: false

        listener?.onTermsAndConditionsDialogDismissed(recentlySignedUp)
        dismiss()
    }

    interface Listener {
        fun onTermsAndConditionsDialogDismissed(recentlySignedUp: Boolean)
    }
}
