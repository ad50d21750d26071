/*
 * Asks the user to stop an ongoing screen recording before a call starts. onAttach casts the
 * parent fragment, or else the host context, to Listener. The stop button notifies that listener
 * and then dismisses, while cancel only dismisses. The dialog is created with a transparent window
 * background, so only the inflated layout is visible.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.databinding.DialogStopScreenRecordingForCallBinding
import com.zalrorex.liveboard.pages.base.BaseDialogFragment

class StopRecordingForCallDialog : BaseDialogFragment() {

    interface Listener {
        fun onStopRecordingToStartCall()
    }

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // The class simple name serves as the fragment tag.
            StopRecordingForCallDialog().show(
                fragmentManager,
                StopRecordingForCallDialog::class.simpleName
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is the listener when present, otherwise the host
        listener = (parentFragment ?: context) as Listener
    }

    private var listener: Listener? = null

    private var binding: DialogStopScreenRecordingForCallBinding? by setNullOnDestroyView()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(
            requireActivity(),
            theme
        ).apply {
            // A newly created Dialog has a window, so the assertion holds.
            window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogStopScreenRecordingForCallBinding.inflate(inflater, container, false)
        // The assertion holds because binding was assigned on the line before.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initClickListeners()
    }

    /**
     * Returns null and sets no listeners if the binding is absent.
     */
    private fun initClickListeners() = binding?.apply {
        stopRecordingButton.setOnClickListener {
            // The listener is called before dismissing, so it still runs while the dialog is
            // attached.
            listener?.onStopRecordingToStartCall()
            dismiss()
        }
        cancelButton.setOnClickListener {
            dismiss()
        }
    }

}
