package com.zalrorex.liveboard.pages.extensions

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setViewBackground

/**
 * Sets the dialog's width to match a predefined dimension from resources
 * Keeps height as WRAP_CONTENT
 */
fun DialogFragment.setDialogSize() {
    // Does nothing without an attached context or a created dialog window, so call it once the
    // dialog exists.
    context?.let { context ->
        dialog?.window?.setLayout(
            getDimenValue(context, R.dimen.DIALOG_width),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }
}

/**
 * Applies transparent window background and custom styling to dialog
 * Uses theme-based colors and dimensions for consistent appearance
 */
fun DialogFragment.setDialogStyle() {
    val fillColorAttr = R.attr.colorBG2
    val strokeColorAttr = R.attr.colorBG5
    val strokeDimenId = R.dimen.thin_stroke_width
    val cornerRadiusDimenId = R.dimen.DIALOG_corner_radius

    // A transparent window lets only the view's own rounded, stroked background show beyond its
    // corners.
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // The view is null before it is created; the window background still changes.
    view?.let { view ->
        view.setViewBackground(
            fillColorAttr = fillColorAttr,
            strokeColorAttr = strokeColorAttr,
            strokeWidthDimen = strokeDimenId
        )
        view.setBackgroundByAttr(
            fillColorAttr = fillColorAttr,
            radiusDimen = cornerRadiusDimenId
        )
    }
}
