/*
 * Declares what a recording's options menu supports. Callers register click and dismiss listeners,
 * choose which items are visible, set the export item's state and the share-in-group title, and
 * then call show with an activity. The click listener receives the clicked item's id.
 */
package com.zalrorex.liveboard.widget

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

interface DashboardRecordingMenu {

    interface MenuItemClickListener {
        fun onMenuItemClick(id: Int)
    }

    interface DismissListener {
        fun onDismiss()
    }

    fun setMenuItemClickListener(menuItemClickListener: MenuItemClickListener)

    fun setDismissListener(dismissListener: DismissListener)

    fun show(activity: AppCompatActivity)

    fun setRenameButtonVisible(visible: Boolean)

    fun setCopyButtonVisible(visible: Boolean)

    fun setMoveButtonVisible(visible: Boolean)

    fun setDeleteButtonVisible(visible: Boolean)

    fun setShareButtonVisible(visible: Boolean)

    fun setUploadButtonVisible(visible: Boolean)

    fun setShareInGroupVisible(visible: Boolean)

    /**
     * Expects one of the EXPORT_BUTTON_* constants below; the popup implementation ignores any
     * other value.
     */
    fun setExportButtonState(state: Int)

    fun setShareInGroupTitle(@StringRes title: Int)

    companion object {
        // These are separate codes for one item state, not flags to be combined.
        const val EXPORT_BUTTON_HIDDEN = 1
        const val EXPORT_BUTTON_SAVE = 2
        const val EXPORT_BUTTON_DOWNLOAD = 3
    }

}
