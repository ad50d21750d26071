/*
 * Backs the dashboard item menu with an AppCompat PopupMenu inflated from a menu resource. The
 * visibility and title setters edit that menu's items in place. Showing wraps the same menu in a
 * MenuPopupHelper so icons are drawn. Clicks and dismissals go to whichever listeners are stored
 * when they fire.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.PopupWindow
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import com.zalrorex.liveboard.R

class DashboardItemMenuPopup(context: Context, private val anchor: View) : DashboardItemMenu {

    private val popupMenu = PopupMenu(context, anchor)

    private var menuItemClickListener: DashboardItemMenu.MenuItemClickListener? = null

    private var dismissListener: DashboardItemMenu.DismissListener? = null

    init {
        popupMenu.inflate(R.menu.dashboard_boards_menu)
        // The listener is read at click time, so it can be set after construction; returning true
        // consumes the click even when no listener is set.
        popupMenu.setOnMenuItemClickListener { item ->
            menuItemClickListener?.onMenuItemClick(item.itemId)
            true
        }
    }

    @SuppressLint("RestrictedApi")
    override fun show(activity: AppCompatActivity) {
        // Uses the restricted MenuPopupHelper instead of PopupMenu.show so icons can be forced on;
        // each call builds a new helper over the same menu.
        val menuHelper = MenuPopupHelper(activity, popupMenu.menu as MenuBuilder, anchor)
        menuHelper.setForceShowIcon(true)
        menuHelper.setOnDismissListener(PopupWindow.OnDismissListener {
            dismissListener?.onDismiss()
        })
        menuHelper.show()
    }

    override fun setMenuItemClickListener(menuItemClickListener: DashboardItemMenu.MenuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener
    }

    override fun setDismissListener(dismissListener: DashboardItemMenu.DismissListener) {
        this.dismissListener = dismissListener
    }

    override fun setRenameButtonVisible(isVisible: Boolean) {
        popupMenu.menu.findItem(R.id.renameButton).setVisible(isVisible)
    }

    override fun setShareButtonVisible(isVisible: Boolean) {
        popupMenu.menu.findItem(R.id.shareButton).setVisible(isVisible)
    }

    override fun setMoveButtonVisible(isVisible: Boolean) {
        popupMenu.menu.findItem(R.id.moveButton).setVisible(isVisible)
    }

    override fun setCopyButtonVisible(isVisible: Boolean) {
        popupMenu.menu.findItem(R.id.copyButton).setVisible(isVisible)
    }

    override fun setExportPdfVisible(isVisible: Boolean) {
        popupMenu.menu.findItem(R.id.exportPdfButton).setVisible(
            isVisible
        )
    }

    /**
     * Relabels the same copy item whose visibility setCopyButtonVisible controls.
     */
    override fun setCopyButtonTitle(@StringRes title: Int) {
        popupMenu.menu.findItem(R.id.copyButton).setTitle(title)
    }
}
