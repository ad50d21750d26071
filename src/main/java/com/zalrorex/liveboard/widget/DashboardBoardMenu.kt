/*
 * Contract for a board's action menu on the dashboard: callers choose which actions are visible,
 * may retitle the copy action from a string resource, register click and dismiss listeners, and
 * show it within an activity.
 */
package com.zalrorex.liveboard.widget

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

interface DashboardBoardMenu {
    fun setDeleteButtonVisible(visible: Boolean)
    fun setRenameButtonVisible(visible: Boolean)
    fun setMoveButtonVisible(visible: Boolean)
    fun setCopyButtonVisible(visible: Boolean)
    fun setCopyButtonTitle(@StringRes title: Int)
    fun setExportPdfVisible(visible: Boolean)
    fun setShareButtonVisible(visible: Boolean)

    fun setMenuItemClickListener(menuItemClickListener: MenuItemClickListener)
    fun setDismissListener(dismissListener: DismissListener)

    fun show(activity: AppCompatActivity)

    interface MenuItemClickListener {
        // Receives the id of the chosen menu item.
        fun onMenuItemClick(id: Int)
    }

    interface DismissListener {
        fun onDismiss()
    }
}
