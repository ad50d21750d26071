/*
 * Wraps a BottomSheetDialog as the DashboardRecordingMenu shown for a recording. The constructor
 * inflates the menu layout, looks up each item view once, and wires every item to one shared click
 * handler. Callers register listeners, toggle item visibility or labels through the setters, and
 * then call show. The setters change the views directly, so they work before or after the sheet is
 * shown. Tapping an item closes the sheet and reports the tapped view's id, and every dismissal,
 * including the one a tap causes, is passed on to the dismiss listener. In landscape the sheet
 * opens at its full height.
 */
package com.zalrorex.liveboard.pages

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.widget.DashboardRecordingMenu

class DashboardRecordingMenuDialog(context: Context) : DashboardRecordingMenu {

    /**
     * The one dialog instance behind this menu; its content and listeners are attached once in
     * init.
     */
    private val bottomSheetDialog = BottomSheetDialog(
        context,
        R.style.RoundedBottomSheetDialogTheme
    )
    /**
     * Only shareInGroupButton and exportButton get new text later through the setters, and
     * copyButton is also typed TextView; the rest only need View.
     */
    private val renameButton: View
    private val copyButton: TextView
    private val shareButton: View
    private val shareInGroupButton: TextView
    private val moveButton: View
    private val uploadButton: View
    private val exportButton: TextView
    private val deleteButton: View

    /**
     * Both listeners start null and are read when the event happens, so a tap before any listener
     * is set just closes the sheet.
     */
    private var menuItemClickListener: DashboardRecordingMenu.MenuItemClickListener? = null
    private var dismissListener: DashboardRecordingMenu.DismissListener? = null


    init {
        // Inflated with no parent because the dialog attaches it in setContentView below.
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.bottom_dialog_dashboard_recording_menu, null)


        renameButton = contentView.findViewById(R.id.renameButton)
        copyButton = contentView.findViewById(R.id.copyButton)
        shareButton = contentView.findViewById(R.id.shareButton)
        shareInGroupButton = contentView.findViewById(R.id.shareInGroupButton)
        moveButton = contentView.findViewById(R.id.moveButton)
        uploadButton = contentView.findViewById(R.id.uploadButton)
        exportButton = contentView.findViewById(R.id.exportButton)
        deleteButton = contentView.findViewById(R.id.deleteButton)

        // Must come after the findViewById calls, because initListeners reads the item fields,
        // which would still be unassigned before them.
        initListeners()

        bottomSheetDialog.setContentView(contentView)

        // In landscape, expand the sheet to its full height so all items are visible.
        bottomSheetDialog.setOnShowListener {
            val resources = context.resources
            // Orientation is read each time the sheet is shown, not at construction, so it matches
            // the configuration at show time.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val dialog = bottomSheetDialog
                val sheetBot =
                    dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                val coordinatorLayout = sheetBot.parent as CoordinatorLayout
                val behavior = BottomSheetBehavior.from(sheetBot)
                // The peek height is set to the sheet's laid-out height, so a 900px sheet peeks
                // 900px and the collapsed state already shows every item.
                behavior.setPeekHeight(sheetBot.height)
                val v = coordinatorLayout.parent
                // Requests a new layout from the coordinator's parent so the new peek height
                // applies while the sheet is on screen.
                v.requestLayout()
            }
        }

        bottomSheetDialog.setOnDismissListener {
            dismissListener?.onDismiss()
        }
    }

    private fun initListeners() {
        val clickListener = View.OnClickListener { v ->
            bottomSheetDialog.dismiss()
            menuItemClickListener?.onMenuItemClick(v.id)
        }

        renameButton.setOnClickListener(clickListener)
        copyButton.setOnClickListener(clickListener)
        shareButton.setOnClickListener(clickListener)
        moveButton.setOnClickListener(clickListener)
        deleteButton.setOnClickListener(clickListener)
        shareInGroupButton.setOnClickListener(clickListener)
        uploadButton.setOnClickListener(clickListener)
        exportButton.setOnClickListener(clickListener)
    }


    override fun setMenuItemClickListener(menuItemClickListener: DashboardRecordingMenu.MenuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener
    }

    override fun setDismissListener(dismissListener: DashboardRecordingMenu.DismissListener) {
        this.dismissListener = dismissListener
    }

    override fun show(activity: AppCompatActivity) {
        bottomSheetDialog.show()
    }

    /**
     * Hidden items use GONE rather than INVISIBLE, so they take no space and the sheet gets
     * shorter.
     */
    override fun setRenameButtonVisible(visible: Boolean) {
        renameButton.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun setMoveButtonVisible(visible: Boolean) {
        moveButton.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun setCopyButtonVisible(visible: Boolean) {
        copyButton.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun setShareButtonVisible(visible: Boolean) {
        shareButton.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun setShareInGroupVisible(visible: Boolean) {
        shareInGroupButton.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun setDeleteButtonVisible(visible: Boolean) {
        deleteButton.visibility =
            if (visible) View.VISIBLE else View.GONE
    }


    /**
     * Takes a string resource id, not text; the label stays until this is called again.
     */
    override fun setShareInGroupTitle(@StringRes title: Int) {
        shareInGroupButton.setText(title)
    }

    override fun setUploadButtonVisible(visible: Boolean) {
        this.uploadButton!!.visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    // 1 = hidden, 2 = export, 3 = download
    override fun setExportButtonState(state: Int) {
        // A state other than 1, 2 or 3 matches no branch and leaves the button unchanged; for
        // example, 3 shows the button with the download label, and a later 1 hides it without
        // changing the text.
        when (state) {
            1 -> exportButton!!.visibility = View.GONE
            2 -> {
                exportButton!!.visibility = View.VISIBLE
                exportButton.setText(R.string.recording_menu_button_export)
            }
            3 -> {
                exportButton!!.visibility = View.VISIBLE
                exportButton.setText(R.string.recording_menu_button_download)
            }
        }
    }

}
