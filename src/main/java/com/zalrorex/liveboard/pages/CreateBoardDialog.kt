/*
 * Shows a dialog where the user picks a landscape or portrait board, each labelled with the
 * screen's pixel size in that orientation. On apply, it asks SessionTaskExecutor to create a
 * session with that choice and an optional group id. The group id travels through the fragment
 * arguments set by newInstance and is read back in onCreate. The chosen orientation lives in
 * landscapeSelected, which the two toggle buttons update and the apply handler reads. The hosting
 * context must implement Listener, and every dismissal, whether from apply, cancel or any other
 * path, ends in onCreateDialogDismiss.
 */
package com.zalrorex.liveboard.pages

import android.annotation.SuppressLint
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType

class CreateBoardDialog: DialogFragment() {

    /**
     * Set in onAttach from the host context; the cast there throws ClassCastException if the host
     * does not implement Listener.
     */
    private lateinit var listener: Listener
    private var groupId: String? = null
    /**
     * Starts as landscape; the apply handler reads it both for CreateBoardOptions and for choosing
     * the BoardOpenType.
     */
    private var landscapeSelected = true

    companion object {
        private const val ARG_GROUP_ID = "arg.group_id"

        /**
         * Use this rather than the constructor so onCreate finds its arguments, because
         * requireArguments throws when none were set. A null groupId is stored as is and read back
         * as null.
         */
        fun newInstance(groupId: String?): CreateBoardDialog {
            val args = bundleOf(ARG_GROUP_ID to groupId)
            val fragment = CreateBoardDialog()
            fragment.arguments = args
            return fragment
        }
    }

    interface Listener {
        fun onCreateDialogDismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        groupId = args.getString(ARG_GROUP_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = LayoutInflater.from(context).inflate(R.layout.dialog_create_board, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Hide the dialog title on API 22 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val metrics = resources.displayMetrics
        // The larger dimension goes first for landscape and second for portrait, whatever the
        // current orientation: a 1080x2340 display gives landscape (2340x1080) and portrait
        // (1080x2340). With equal sides both labels read the same.
        val landscapeSize = if (metrics.heightPixels > metrics.widthPixels) {
            "(${metrics.heightPixels}x${metrics.widthPixels})"
        } else {
            "(${metrics.widthPixels}x${metrics.heightPixels})"
        }
        val portraitSize = if (metrics.heightPixels > metrics.widthPixels) {
            "(${metrics.widthPixels}x${metrics.heightPixels})"
        } else {
            "(${metrics.heightPixels}x${metrics.widthPixels})"
        }
        requireView().findViewById<TextView>(R.id.landscapeSizeLabel).text = landscapeSize
        requireView().findViewById<TextView>(R.id.portraitSizeLabel).text = portraitSize
        requireView().findViewById<View>(R.id.landscapeButton).isSelected = landscapeSelected
        requireView().findViewById<View>(R.id.portraitButton).isSelected = !landscapeSelected
        requireView().findViewById<View>(R.id.portraitButton).setOnClickListener {
            landscapeSelected = false
            requireView().findViewById<View>(R.id.portraitButton).isSelected = true
            requireView().findViewById<View>(R.id.landscapeButton).isSelected = false
        }
        requireView().findViewById<View>(R.id.landscapeButton).setOnClickListener {
            landscapeSelected = true
            requireView().findViewById<View>(R.id.portraitButton).isSelected = false
            requireView().findViewById<View>(R.id.landscapeButton).isSelected = true
        }
        requireView().findViewById<Button>(R.id.applyButton).setOnClickListener {
            // Runs only while the fragment is attached; if context is null the click does nothing
            // and the dialog stays open.
            context?.let {
                val options = CreateBoardOptions(
                    landscapeSelected,
                    groupId
                )
                SessionTaskExecutor.getInstance(it.applicationContext as Application)
                    .createSession(options, if (landscapeSelected) BoardOpenType.CreateBoardType.Landscape else BoardOpenType.CreateBoardType.Portrait)
                dismiss()
            }
        }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Every way the dialog closes passes through here, so the host hears about cancel and apply
     * alike.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onCreateDialogDismiss()
    }
}
