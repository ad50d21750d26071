/*
 * Implements GroupMoreMenu with an AppCompat PopupMenu whose underlying MenuBuilder is displayed
 * through a MenuPopupHelper so item icons are forced to show. Clicks on items pass the item id to
 * listener. Closing the helper's popup notifies dismissListener. The rename and delete items are
 * looked up once at construction so their visibility can be toggled before show.
 */
package com.zalrorex.liveboard.pages

import android.annotation.SuppressLint
import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import com.zalrorex.liveboard.R

class GroupMoreMenuPopup(context: Context, anchor: View) : GroupMoreMenu {

    override var listener: GroupMoreMenu.Listener? = null

    override var dismissListener: GroupMoreMenu.DismissListener? = null

    private val optionsMenu: MenuPopupHelper
    private val renameButton: MenuItem
    private val deleteButton: MenuItem

    init {
        val menu = PopupMenu(context, anchor)
        val builder = (menu.menu as MenuBuilder)
        // The helper wraps the same MenuBuilder, so items inflated below appear in the popup it
        // shows.
        optionsMenu = MenuPopupHelper(context, builder, anchor)
        optionsMenu.setForceShowIcon(true)

        menu.inflate(R.menu.group_item_menu)
        renameButton = menu.menu.findItem(R.id.renameGroup)
        deleteButton = menu.menu.findItem(R.id.deleteGroup)
        menu.setOnMenuItemClickListener {
            listener?.onMenuItemClick(it.itemId)
            // Returning true marks every click as handled, whatever the listener does.
            return@setOnMenuItemClickListener true
        }
        optionsMenu.setOnDismissListener {
            dismissListener?.onDismiss()
        }
    }

    /**
     * MenuPopupHelper belongs to AppCompat's restricted API, so the lint warning is suppressed
     * here.
     */
    @SuppressLint("RestrictedApi")
    override fun show() {
        optionsMenu.show()
    }

    override fun setRenameVisible(visible: Boolean) {
        renameButton.setVisible(visible)
    }

    override fun setDeleteVisible(visible: Boolean) {
        deleteButton.setVisible(visible)
    }
}
