/*
 * Same design as the boards popup, but built from the recordings menu resource. The PopupMenu only
 * holds the inflated items, and show() displays them through MenuPopupHelper with icons forced on.
 * Clicks are forwarded by item id and dismissal is forwarded to listeners that are read when the
 * event fires. The setters toggle items or retitle them on that one menu, and the export item can
 * be hidden, labelled for saving or labelled for downloading through a single state value.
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

class DashboardRecordingMenuPopup(
    context: Context,
    private val anchor: View
) : DashboardRecordingMenu {

    /**
     * Never shown directly; it only holds the menu items that the setters and show() operate on.
     */
    private val popupMenu: PopupMenu = PopupMenu(context, anchor)

    private var menuItemClickListener: DashboardRecordingMenu.MenuItemClickListener? = null

    override fun setMenuItemClickListener(menuItemClickListener: DashboardRecordingMenu.MenuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener
    }

    private var dismissListener: DashboardRecordingMenu.DismissListener? = null

    override fun setDismissListener(dismissListener: DashboardRecordingMenu.DismissListener) {
        this.dismissListener = dismissListener
    }

    init {
        popupMenu.inflate(R.menu.dashboard_recordings_menu)
        popupMenu.setOnMenuItemClickListener {
            // Returning true marks the click as handled even when no listener has been set.
            menuItemClickListener?.onMenuItemClick(it.itemId)
            true
        }
    }

    @SuppressLint("RestrictedApi")
    override fun show(activity: AppCompatActivity) {

        val menu = popupMenu.menu as MenuBuilder
        // A fresh helper is built on every call, and the dismiss listener is attached to it each
        // time.
        val popup = MenuPopupHelper(activity, menu, anchor)
        popup.setForceShowIcon(true)

        popup.setOnDismissListener {
            dismissListener?.onDismiss()
        }
        popup.show()

    }

    override fun setRenameButtonVisible(visible: Boolean) {

        val renameItem = popupMenu.menu.findItem(R.id.renameButton)
        renameItem.isVisible = visible

    }

    override fun setMoveButtonVisible(visible: Boolean) {
        val moveItem = popupMenu.menu.findItem(R.id.moveButton)
        moveItem.isVisible = visible
    }

    override fun setCopyButtonVisible(visible: Boolean) {
        val copyItem = popupMenu.menu.findItem(R.id.copyButton)
        copyItem.isVisible = visible
    }

    override fun setShareButtonVisible(visible: Boolean) {

        val shareItem = popupMenu.menu.findItem(R.id.shareButton)
        shareItem.isVisible = visible

    }

    override fun setShareInGroupVisible(visible: Boolean) {

        val shareItem = popupMenu.menu.findItem(R.id.shareInGroupButton)
        shareItem.isVisible = visible

    }

    override fun setDeleteButtonVisible(visible: Boolean) {
        val deleteItem = popupMenu.menu.findItem(R.id.deleteButton)
        deleteItem.isVisible = visible
    }

    override fun setShareInGroupTitle(@StringRes title: Int) {
        val shareItem = popupMenu.menu.findItem(R.id.shareInGroupButton)
        // Only the title changes here; whether the item is shown is set separately by
        // setShareInGroupVisible.
        shareItem.setTitle(title)
    }

    override fun setUploadButtonVisible(visible: Boolean) {

        val uploadItem = popupMenu.menu.findItem(R.id.uploadButton)
        uploadItem.isVisible = visible

    }

    override fun setExportButtonState(state: Int) {

       val exportButton = popupMenu.menu.findItem(R.id.exportButton)

        // There is no else branch, so an unknown value leaves the item as it was. For example,
        // after DOWNLOAD the item is visible with the download title, and a later call with 0
        // keeps it that way.
        when (state) {
            DashboardRecordingMenu.EXPORT_BUTTON_HIDDEN -> exportButton.isVisible = false
            DashboardRecordingMenu.EXPORT_BUTTON_SAVE -> {
                exportButton.isVisible = true
                // The same item is reused for both modes; the state decides only the title, here
                // the export label.
                exportButton.setTitle(R.string.recording_menu_button_export)
            }
            DashboardRecordingMenu.EXPORT_BUTTON_DOWNLOAD -> {
                exportButton.isVisible = true
                exportButton.setTitle(R.string.recording_menu_button_download)
            }
        }
    }

}
