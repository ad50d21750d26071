/*
 * Contract for a dashboard item's action menu: callers choose which actions appear and set the
 * copy label, then show it and learn of the chosen item id or of dismissal through two listener
 * callbacks.
 */
package com.zalrorex.liveboard.widget

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

interface DashboardItemMenu {

    fun show(activity: AppCompatActivity)

    fun setMenuItemClickListener(menuItemClickListener: MenuItemClickListener)

    fun setDismissListener(dismissListener: DismissListener)

    fun setRenameButtonVisible(isVisible: Boolean)

    fun setShareButtonVisible(isVisible: Boolean)

    fun setMoveButtonVisible(isVisible: Boolean)

    fun setCopyButtonVisible(isVisible: Boolean)

    fun setExportPdfVisible(isVisible: Boolean)

    fun setCopyButtonTitle(@StringRes title: Int)

    interface MenuItemClickListener {

        fun onMenuItemClick(itemId: Int)

    }

    interface DismissListener {

        fun onDismiss()
    }
}
