/*
 * Shows a one-button confirmation dialog after a subscription plan change, in one of two modes:
 * the plan is active now, or it is scheduled to start on a given date. The two companion factory
 * functions put the plan name, the mode and, for the scheduled mode, the date into the fragment
 * arguments, and then show the dialog. Later, onViewCreated reads those arguments back to pick the
 * title and build the message. The arguments are the only link between the factories and the view
 * code, so a new mode needs its own factory and a branch in each when.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogSubscriptionActivatedBinding
import com.zalrorex.liveboard.pages.base.BaseDialogFragment
import java.text.DateFormat

class SubscriptionActivatedDialog : BaseDialogFragment() {

    /**
     * Set in onCreateView and read with !! in onViewCreated, so it is non-null only after the view
     * has been inflated.
     */
    private var binding: DialogSubscriptionActivatedBinding? = null

    companion object {
        /**
         * Stored in the arguments with putSerializable and read back with a cast. Because it is
         * private, only the factories below can choose a mode.
         */
        private enum class DialogType {
            PLAN_SCHEDULED,
            PLAN_ACTIVATED
        }

        private const val ARG_PLAN_NAME = "arg.subscription_name"
        private const val ARG_DIALOG_TYPE = "arg.dialog_type"
        private const val ARG_SCHEDULED_DATE = "arg.scheduled_date"

        fun showPlanScheduledDialog(fragmentManager: FragmentManager,
                                    planName: String, scheduledDate: Long) {
            val dialog = SubscriptionActivatedDialog()
            dialog.arguments = Bundle().apply {
                putString(ARG_PLAN_NAME, planName)
                putSerializable(ARG_DIALOG_TYPE, DialogType.PLAN_SCHEDULED)
                // Only the scheduled mode stores a date. It is read back as a millisecond
                // timestamp and formatted in onViewCreated.
                putLong(ARG_SCHEDULED_DATE, scheduledDate)
            }
            dialog.show(fragmentManager, SubscriptionActivatedDialog::class.simpleName)
        }

        fun showPlanActivatedDialog(fragmentManager: FragmentManager, planName: String) {
            val dialog = SubscriptionActivatedDialog()
            dialog.arguments = Bundle().apply {
                putString(ARG_PLAN_NAME, planName)
                putSerializable(ARG_DIALOG_TYPE, DialogType.PLAN_ACTIVATED)
            }
            dialog.show(fragmentManager, SubscriptionActivatedDialog::class.simpleName)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = DialogSubscriptionActivatedBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Makes the window background transparent, so only the inflated layout's own background
        // shows.
        return Dialog(requireContext(), theme).also {
            it.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = this.binding!!
        val args = requireArguments()
        val planName = args.getString(ARG_PLAN_NAME)
        // The cast throws if the dialog was created without one of the factories, because the type
        // key is then absent.
        val type = args.getSerializable(ARG_DIALOG_TYPE) as DialogType
        val titleResId: Int = when(type) {
            DialogType.PLAN_ACTIVATED -> {
                R.string.plan_activated_title
            }
            DialogType.PLAN_SCHEDULED -> {
                R.string.plan_scheduled_title
            }
        }
        val message: String = when(type) {
            DialogType.PLAN_SCHEDULED -> {
                val date = args.getLong(ARG_SCHEDULED_DATE)
                // The date uses the default locale's default date style, and the plan name is
                // passed as-is, so it may be null if it was never stored.
                getString(R.string.plan_scheduled_msg, planName,
                        DateFormat.getDateInstance().format(date))
            }
            DialogType.PLAN_ACTIVATED -> {
                getString(R.string.plan_activated_msg, planName)
            }
        }
        binding.title.setText(titleResId)
        binding.message.text = message
        // The only button closes the dialog and sends no result back.
        binding.button.setOnClickListener { dismiss() }
    }
}
