/*
 * Shows a dialog announcing that a named subscription is active, with a single button that closes
 * it. newInstance stores the name in the arguments. onCreateDialog builds a plain Dialog whose
 * window background is transparent, so only the inflated layout is drawn. onViewCreated then fills
 * the message and wires the button.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R

class SubscriptionActivatedDialog : DialogFragment() {

    companion object {
        private const val ARG_SUBSCRIPTION_NAME = "arg.subscription_name"
        
        @JvmStatic
        fun newInstance(subscriptionName: String) = SubscriptionActivatedDialog().apply {
            arguments = bundleOf(
                ARG_SUBSCRIPTION_NAME to subscriptionName
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_premium_activated, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This requires the fragment to be attached to an activity when the dialog is created.
        val dialog = Dialog(activity!!, theme)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the argument is missing, getString yields null, and the same value is passed as both
        // format arguments.
        val subscriptionName = arguments!!.getString(ARG_SUBSCRIPTION_NAME)
        view.findViewById<TextView>(R.id.message).text =
            getString(R.string.premium_activated_dialog_msg, subscriptionName, subscriptionName)
        view.findViewById<Button>(R.id.button).setOnClickListener {
            dismiss()
        }
    }
}
