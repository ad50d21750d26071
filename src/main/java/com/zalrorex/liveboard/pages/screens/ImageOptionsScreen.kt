/*
 * Adds the take-photo, pick-image and pick-PDF buttons to the board's swipe-collapsible options
 * layout and passes their taps to a Listener. onAddView inflates the panel, applies the stored
 * isVisible, wires the buttons and hides the PDF button for non-owners; onRemoveView drops the
 * view reference, after which isVisible is only remembered until the next onAddView.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class ImageOptionsScreen(private val isOwner: Boolean) : BoardScreen() {

    private var imageOptionsLayout: View? = null

    var listener: Listener? = null

    /**
     * Kept even when no view is attached, so a value set early is applied when onAddView inflates
     * the panel.
     */
    var isVisible = false
        set(value) {
            field = value
            imageOptionsLayout?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }

    override fun onAddView(fragment: BoardFragment) {
        val optionsLayout: ViewGroup = fragment.requireView().findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        // Inflated with attachToRoot false and then added by hand, so optionsLayout supplies the
        // layout params without the view being attached during inflation.
        imageOptionsLayout =
            LayoutInflater.from(fragment.requireActivity()).inflate(
                R.layout.screen_image_options, optionsLayout, false
            )
        imageOptionsLayout!!.visibility = if (isVisible) View.VISIBLE else View.GONE
        optionsLayout.addView(imageOptionsLayout)

        initListeners(imageOptionsLayout!!)
        updateImportPDFButtonVisibility()
    }

    override fun onRemoveView() {
        imageOptionsLayout = null
    }

    fun updateImportPDFButtonVisibility() {
        // Show import PDF button if the user is board owner only
        imageOptionsLayout?.let {
            // Non-owners lose the PDF button; for owners the button keeps the visibility the
            // layout gives it.
            if (!isOwner) {
                it.findViewById<View>(R.id.pickPdfButton).visibility = View.GONE
            }
        }
    }

    private fun initListeners(parent: View) {
        parent.findViewById<View>(R.id.takePhotoButton).setOnClickListener {
            listener?.onTakePhoto()
        }
        parent.findViewById<View>(R.id.pickImageButton).setOnClickListener {
            listener?.onPickImage()
        }
        parent.findViewById<View>(R.id.pickPdfButton).setOnClickListener {
            listener?.onPickPdf()
        }
    }

    interface Listener {
        fun onTakePhoto()
        fun onPickImage()
        fun onPickPdf()
    }
}
