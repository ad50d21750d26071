/*
 * Shows the per-item dashboard actions in a bottom sheet. Setup inflates the layout once, wires
 * every button to one shared click handler and attaches the view to the dialog. A click closes the
 * sheet and forwards the button's view id to the registered MenuItemClickListener. The visibility
 * setters and title setters change the inflated views directly, so they can be called before show.
 */
package com.zalrorex.liveboard.pages

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.widget.DashboardItemMenu

/**
 * All views are looked up once in init and reused for the dialog's lifetime, so the dialog can be
 * shown again without rebuilding it.
 */
class DashboardItemMenuDialog(val context: Context) : DashboardItemMenu {
    private val bottomSheetDialog: BottomSheetDialog
    private val renameButton: View
    private val copyButton: TextView
    private val shareButton: View
    private val exportPdfButton: TextView
    private val moveButton: View
    private val deleteButton: View

    /**
     * Both listeners are optional; while they are unset, clicks still close the sheet and
     * dismissals are silently ignored.
     */
    private var menuItemClickListener: DashboardItemMenu.MenuItemClickListener? = null
    private var dismissListener: DashboardItemMenu.DismissListener? = null

    init {
        this.bottomSheetDialog = BottomSheetDialog(context, R.style.RoundedBottomSheetDialogTheme)
        // Inflated without a parent because setContentView below gives the view its place in the
        // sheet.
        val contentView = LayoutInflater.from(context).inflate(R.layout.bottom_dialog_drawing_more_menu, null)

        renameButton = contentView.findViewById(R.id.renameButton)
        copyButton = contentView.findViewById(R.id.copyButton)
        shareButton = contentView.findViewById(R.id.shareButton)
        exportPdfButton = contentView.findViewById(R.id.exportPdfButton)
        moveButton = contentView.findViewById(R.id.moveButton)
        deleteButton = contentView.findViewById(R.id.deleteButton)

        // Runs only after every button field is assigned, since it calls setOnClickListener on
        // each of them.
        initListeners()

        bottomSheetDialog.setContentView(contentView)

        bottomSheetDialog.setOnShowListener {
            val res = context.resources
            // In landscape, expand the sheet fully by peeking its whole height
            if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // design_bottom_sheet is the Material library's container for the content; if it
                // is missing, show throws instead of continuing with no sheet.
                val bottomSheetInternal = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    ?: throw NullPointerException()
                val parent = bottomSheetInternal.parent as CoordinatorLayout
                val behavior = BottomSheetBehavior.from(bottomSheetInternal)
                // The sheet's height is known by the time it is shown. Making the peek height
                // equal to the full height lets the collapsed state display every item.
                behavior.peekHeight = bottomSheetInternal.height
                // Requests a new layout on the coordinator's parent so the changed peek height
                // takes effect.
                parent.parent.requestLayout()
            }
        }

        // Fires on every close, including the automatic close after a menu item is clicked.
        bottomSheetDialog.setOnDismissListener {
            dismissListener?.onDismiss()
        }
    }

    private fun initListeners() {
        // The listener tells items apart by view id, such as R.id.renameButton. The sheet is
        // dismissed before the id is forwarded, so the handler can open other UI without the menu
        // still showing.
        val clickListener = View.OnClickListener { view ->
            bottomSheetDialog.dismiss()
            menuItemClickListener?.onMenuItemClick(view.id)
        }

        renameButton.setOnClickListener(clickListener)
        copyButton.setOnClickListener(clickListener)
        shareButton.setOnClickListener(clickListener)
        exportPdfButton.setOnClickListener(clickListener)
        moveButton.setOnClickListener(clickListener)
        deleteButton.setOnClickListener(clickListener)
    }

    override fun setMenuItemClickListener(menuItemClickListener: DashboardItemMenu.MenuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener
    }

    override fun setDismissListener(dismissListener: DashboardItemMenu.DismissListener) {
        this.dismissListener = dismissListener
    }

    override fun show(activity: AppCompatActivity) {
        bottomSheetDialog.show()
    }

    override fun setRenameButtonVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden row takes no space and leaves no gap in the
        // sheet.
        renameButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setShareButtonVisible(visible: Boolean) {
        shareButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setMoveButtonVisible(visible: Boolean) {
        moveButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setCopyButtonVisible(visible: Boolean) {
        copyButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setExportPdfVisible(visible: Boolean) {
        exportPdfButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setCopyButtonTitle(titleRes: Int) {
        // Takes a string resource id, not literal text.
        copyButton.setText(titleRes)
    }

    /**
     * Keeps the export icon at the start and adds or removes the premium icon at the end; an id of
     * 0 means no drawable on that side.
     */
    fun setExportPdfBadgeVisible(visible: Boolean) {
        exportPdfButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_export_as_pdf, 0,
            if (visible) R.drawable.ic_premium else 0, 0)
    }

}
