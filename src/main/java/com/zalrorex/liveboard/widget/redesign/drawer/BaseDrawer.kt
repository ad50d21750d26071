/*
 * Base for the app's bottom-sheet drawers. It picks a dialog theme by API level and opens the
 * sheet fully expanded at full width with content height. On tablets it narrows the window to a
 * fixed dimension. Subclasses get this by calling super in the lifecycle methods.
 */
package com.zalrorex.liveboard.widget.redesign.drawer

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue

open class BaseDrawer: BottomSheetDialogFragment()  {

    override fun onStart() {
        super.onStart()
        // onStart runs once the dialog window exists, so the width set here is applied. Only
        // tablet configurations set a fixed width; others keep the theme's layout.
        if(resources.getBoolean(R.bool.isTablet)){
            context?.let { ctx ->
                dialog?.window?.apply {
                    setLayout(ctx.getDimenValue(R.dimen.DIALOG_width), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assumes the fragment is shown as a dialog; both !! throw if it is embedded as a plain
        // fragment.
        dialog!!.window!!.apply {
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // API levels below 28 get their own theme.
        val dialog = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            BottomSheetDialog(requireContext(), R.style.DrawerThemeBellow28)
        } else {
            BottomSheetDialog(requireContext(), R.style.DrawerTheme)
        }

        dialog.setOnShowListener { dialogInterface ->
            context?.let {
                val bottomSheet =
                    (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With the sheet expanded and the collapsed state skipped, a downward drag hides
                // it instead of stopping at a peek height.
                behavior.skipCollapsed = true
                val layoutParams = bottomSheet.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // The parent is asked to re-layout so the changed width and height take effect.
                bottomSheet.parent.requestLayout()
            }
        }

        return dialog
    }


}
