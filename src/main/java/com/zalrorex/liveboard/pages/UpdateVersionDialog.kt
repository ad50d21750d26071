/*
 * Shows a non-cancelable update prompt for a SupportedVersionData passed in the argument bundle by
 * newInstance and read back in onCreate, before onCreateDialog builds the dialog. Comparing
 * minVersion.code with a fixed threshold picks the required form or the optional form. Only the
 * optional form records a "not now" click in settings and tells the hosting Listener.
 */
package com.zalrorex.liveboard.pages

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.SupportedVersionData
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

@StabilityInferred(parameters = 0)
class UpdateVersionDialog : DialogFragment() {

    /**
     * The hosting context must implement this, because onAttach casts to it and throws
     * ClassCastException if it does not.
     */
    interface Listener {
        fun onUpdateVersionDialogNotNow()
    }

    private var listener: Listener? = null
    private lateinit var mVersionDetails: SupportedVersionData

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when the fragment has no bundle, so instances must come from
        // newInstance.
        mVersionDetails = requireArguments().getSerializable(ARG_APP_VERSION) as SupportedVersionData
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false

        val dialogBuilder = AlertDialog.Builder(context)
                .setCancelable(false)

        val alertDialog: AlertDialog
        // Passing a null listener here and attaching the real one in the show listener below
        // bypasses AlertDialog's dismiss-on-click, so tapping update leaves the dialog open.
        dialogBuilder.setPositiveButton(R.string.button_update, null)

        // The "not now" option is only offered when the update is not required
        alertDialog = if (mVersionDetails.minVersion.code > 5253) {
            // For example, a minVersion.code of 5300 takes this branch and gets no negative
            // button, while 5253 takes the else branch.
            dialogBuilder.setTitle(R.string.update_app_dialog_title_required)
                    .setMessage(R.string.update_app_dialog_msg_required)
                    .create()
        } else {
            dialogBuilder.setTitle(R.string.update_app_dialog_title)
                    .setMessage(R.string.update_app_dialog_msg)
                    .setNegativeButton(R.string.not_now) { dialog, which: Int ->
                        if (this.context != null) {
                            SettingsPreferencesFactory.settings.updateRecommendationNotNowClickDate = System.currentTimeMillis()
                            listener?.onUpdateVersionDialogNotNow()
                        }
                    }.create()
        }
        alertDialog.setOnShowListener { dialog: DialogInterface ->
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                val activity: Context = activity ?: return@setOnClickListener
                val appPackageName = activity.packageName
                // The market scheme is tried first, and the same package id is opened as a web URL
                // if no app handles it.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
        }
        return alertDialog
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener keeps a detached dialog from calling back into its former host.
        listener = null
    }

    companion object {
        private const val ARG_APP_VERSION = "arg.app_version"
        fun newInstance(supportedVersionData: SupportedVersionData): UpdateVersionDialog {
            val args = Bundle()
            args.putSerializable(ARG_APP_VERSION, supportedVersionData)
            val fragment = UpdateVersionDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
