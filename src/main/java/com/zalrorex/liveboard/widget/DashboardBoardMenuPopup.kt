/*
 * Wraps an AppCompat PopupMenu filled from the boards menu resource and displays it through
 * MenuPopupHelper with item icons forced on. When an item is clicked, its item id goes to the
 * click listener. When the popup closes, the dismiss listener is notified. Both listeners are
 * stored in fields that are read only when the event happens, so they can be set before or after
 * construction. The visibility and title setters change items on the same menu that show()
 * displays, so calling them before show() shapes what the popup contains.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import com.zalrorex.liveboard.R

class DashboardBoardMenuPopup(
    context: Context,
    private val anchor: View
) : DashboardBoardMenu {

    /**
     * This PopupMenu is used only to hold the inflated menu; show() builds its own helper around
     * that menu and never calls popupMenu.show().
     */
    private val popupMenu: PopupMenu = PopupMenu(context, anchor)

    private var menuItemClickListener: DashboardBoardMenu.MenuItemClickListener? = null

    override fun setMenuItemClickListener(menuItemClickListener: DashboardBoardMenu.MenuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener
    }

    private var dismissListener: DashboardBoardMenu.DismissListener? = null

    override fun setDismissListener(dismissListener: DashboardBoardMenu.DismissListener) {
        this.dismissListener = dismissListener
    }

    init {
        popupMenu.inflate(R.menu.dashboard_boards_menu)
        popupMenu.setOnMenuItemClickListener {
            // With no listener set, the click is still reported as handled by returning true
            // below.
            menuItemClickListener?.onMenuItemClick(it.itemId)
            true
        }
    }

    @SuppressLint("RestrictedApi")
    override fun show(activity: AppCompatActivity) {

        // MenuPopupHelper takes a MenuBuilder, so the menu is cast to it; this restricted class is
        // why the lint warning is suppressed.
        val menu = popupMenu.menu as MenuBuilder
        // A new helper is created on every call, so the dismiss listener is attached again for
        // each popup shown.
        val popup = MenuPopupHelper(activity, menu, anchor)
        popup.setForceShowIcon(true)

        popup.setOnDismissListener {
            dismissListener?.onDismiss()
        }
        popup.show()

    }

    override fun setRenameButtonVisible(visible: Boolean) {

        val renameItem = popupMenu.menu.findItem(R.id.renameButton)
        // This only flips the flag on the shared menu item, so it takes effect the next time
        // show() is called.
        renameItem.isVisible = visible

    }

    override fun setShareButtonVisible(visible: Boolean) {

        val shareItem = popupMenu.menu.findItem(R.id.shareButton)
        shareItem.isVisible = visible

    }

    override fun setMoveButtonVisible(visible: Boolean) {
        val moveItem = popupMenu.menu.findItem(R.id.moveButton)
        moveItem.isVisible = visible
    }

    override fun setDeleteButtonVisible(visible: Boolean) {
        val deleteItem = popupMenu.menu.findItem(R.id.deleteButton)
        deleteItem.isVisible = visible
    }

    override fun setCopyButtonVisible(visible: Boolean) {
        val copyItem = popupMenu.menu.findItem(R.id.copyButton)
        copyItem.isVisible = visible
    }

    override fun setExportPdfVisible(visible: Boolean) {
        val exportPdfItem = popupMenu.menu.findItem(R.id.exportPdfButton)
        exportPdfItem.isVisible = visible
    }

    override fun setCopyButtonTitle(@StringRes title: Int) {
        val copyItem = popupMenu.menu.findItem(R.id.copyButton)
        // The Int overload treats the value as a string resource id and resolves it into the item
        // title.
        copyItem.setTitle(title)
    }

}
