/*
 * Shows a two-button dialog offering to take a photo or pick an existing image, passing the choice
 * to a Listener and logging an analytics event for each button and for cancellation. The listener
 * is found on attach, from the parent fragment or else from the host context, so the dialog does
 * no camera or file work itself.
 */
package com.zalrorex.liveboard.pages

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.databinding.DialogPickImageBinding
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.util.AnalyticsUtils

class PickImageDialog : DialogFragment() {
    interface Listener {
        fun onTakePhoto()
        fun onPickImage()
    }

    private var binding: DialogPickImageBinding? = null

    private var mListener: Listener? = null

    companion object {
        fun newInstance(): PickImageDialog = PickImageDialog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The as cast throws ClassCastException when the parent fragment or host context does not
        // implement Listener.
        mListener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogPickImageBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.initListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        AnalyticsUtils.logEvent("change_account_img_cancel")
    }

    private fun DialogPickImageBinding.initListeners() {
        // Each button logs its event, notifies the listener, then closes the dialog, in that
        // order.
        takePhotoButton.setOnClickListener {
            AnalyticsUtils.logEvent("change_account_img_camera_open")
            mListener?.onTakePhoto()
            navigateUp()
        }
        pickImageButton.setOnClickListener {
            AnalyticsUtils.logEvent("change_account_img_files_open")
            mListener?.onPickImage()
            navigateUp()
        }

    }

}
