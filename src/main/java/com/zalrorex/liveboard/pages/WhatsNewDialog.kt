package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.GeneralPreferences

/**
 * A [DialogFragment] used to display a message to the user after the app was updated. The content of the dialog
 * changes depending on the actual changes made in the newer versions, this is done based on the last stored
 * version code.
 */
class WhatsNewDialog : DialogFragment() {
    private var listener: Listener? = null

    companion object {

        @JvmStatic
        fun hasMessageToShow(context: Context) : Boolean {
            val versionFeaturesCode: IntArray = context.resources.getIntArray(R.array.version_features_code)
            val lastVersionCode = GeneralPreferences.WHATS_NEW_VERSION_CODE.get(context)
            for (versionCode in versionFeaturesCode) {
                if (versionCode > lastVersionCode) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun newInstance() : WhatsNewDialog {
            return WhatsNewDialog()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val versionFeaturesCode: IntArray = resources.getIntArray(R.array.version_features_code)
        // Entries are matched to version_features_code by index, so both arrays need the same
        // order, and this one needs at least as many entries.
        val versionFeatures: Array<String> = resources.getStringArray(R.array.version_features)
        val lastVersionCode = GeneralPreferences.WHATS_NEW_VERSION_CODE.get(requireContext())
        var sb : StringBuilder? = null
        versionFeaturesCode.forEachIndexed { index, versionCode ->
            if (versionCode > lastVersionCode) {
                sb?.let {
                    it.append("\n\n")
                    it.append(versionFeatures[index])
                } ?: run {
                    // The first newer entry starts the text and later ones follow after a blank
                    // line. For example, codes [10, 20, 30] with 15 stored show the 20 and 30
                    // texts. If nothing is newer, the message is "".
                    sb = StringBuilder(versionFeatures[index])
                }
            }
        }
        // Not cancelable, so OK is the only exit, and it always runs the store and the callback.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.whats_new_dialog_title)
            .setMessage(sb?.toString() ?: "")
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // This stores the highest array code, and at least 5100.
                    // hasMessageToShow then stays false until a newer entry is added.
                    GeneralPreferences.WHATS_NEW_VERSION_CODE.set(requireContext(), versionFeaturesCode.maxOrNull()?.coerceAtLeast(5100) ?: 5100)
                    listener?.onWhatsNewDialogDismissed()
                }
            })
            .create()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface Listener {
        fun onWhatsNewDialogDismissed()
    }

}
