/*
 * Shows a board's action menu in a bottom sheet and reports which item was tapped through the
 * DashboardBoardMenu listeners. The sheet, its inflated layout and the six item views are all
 * built in the constructor, so callers can set visibility, the copy title and the export badge
 * before calling show. Every item shares one click handler that closes the sheet and then passes
 * the tapped view's id to the item listener. The sheet's own dismiss callback forwards to the
 * dismiss listener, so that listener also fires after an item tap.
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
import com.zalrorex.liveboard.widget.DashboardBoardMenu

class DashboardBoardMenuDialog(
    val context: Context
): DashboardBoardMenu {

    private val bottomSheetDialog =
        BottomSheetDialog(context, R.style.RoundedBottomSheetDialogTheme)

    private val contentView = LayoutInflater.from(context)
      .inflate(R.layout.bottom_dialog_dashboard_board_menu, null)

    private val renameButton = contentView.findViewById<View>(R.id.renameButton)
    private val copyButton = contentView.findViewById<TextView>(R.id.copyButton)
    private val shareButton = contentView.findViewById<View>(R.id.shareButton)
    private val exportPdfButton = contentView.findViewById<TextView>(R.id.exportPdfButton)
    private val moveButton = contentView.findViewById<View>(R.id.moveButton)
    private val deleteButton = contentView.findViewById<View>(R.id.deleteButton)

    private var menuItemClickListener: DashboardBoardMenu.MenuItemClickListener? = null
    private var dismissListener: DashboardBoardMenu.DismissListener? = null

    init {
        initListeners()
        bottomSheetDialog.setContentView(contentView)

        // This runs on show because the sheet has a real height only after layout. In landscape
        // the peek height is set to that full height, so the whole sheet is visible at once rather
        // than partly collapsed. design_bottom_sheet is the container id BottomSheetDialog uses,
        // and the !! throws if it is absent. Portrait keeps the default peek height.
        bottomSheetDialog.setOnShowListener {
            val configuration = context.resources.configuration
            val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

            // In landscape, peek the whole sheet so every item is visible
            if (isLandscape) {
                val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!

                val coordLayout = bottomSheet.parent as CoordinatorLayout
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                bottomSheetBehavior.peekHeight = bottomSheet.height
                (coordLayout.parent).requestLayout()
            }
        }
        bottomSheetDialog.setOnDismissListener {
            dismissListener?.onDismiss()
        }
    }

    private fun initListeners() {
        // Dismisses before dispatching, so the sheet is already closing when the listener runs;
        // with no listener set, a tap only closes the sheet.
        val buttonClickListener = View.OnClickListener { v ->
            bottomSheetDialog.dismiss()
            menuItemClickListener?.onMenuItemClick(v.id)
        }
        renameButton.setOnClickListener(buttonClickListener)
        copyButton.setOnClickListener(buttonClickListener)
        shareButton.setOnClickListener(buttonClickListener)
        exportPdfButton.setOnClickListener(buttonClickListener)
        moveButton.setOnClickListener(buttonClickListener)
        deleteButton.setOnClickListener(buttonClickListener)
    }

    override fun setMenuItemClickListener(menuItemClickListener: DashboardBoardMenu.MenuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener
    }

    override fun setDismissListener(dismissListener: DashboardBoardMenu.DismissListener) {
        this.dismissListener = dismissListener
    }

    /**
     * The activity argument is not used; the dialog shows with the context given at construction.
     */
    override fun show(activity: AppCompatActivity) {
        bottomSheetDialog.show()
    }

    /**
     * GONE rather than INVISIBLE, so hidden items take no space in the sheet; the other visibility
     * setters work the same way.
     */
    override fun setRenameButtonVisible(visible: Boolean) {
        renameButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setShareButtonVisible(visible: Boolean) {
        shareButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setMoveButtonVisible(visible: Boolean) {
        moveButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setDeleteButtonVisible(visible: Boolean) {
        deleteButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setCopyButtonVisible(visible: Boolean) {
        copyButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setExportPdfVisible(visible: Boolean) {
        exportPdfButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setCopyButtonTitle(title: Int) {
        copyButton.setText(title)
    }

    /**
     * Keeps the export icon on the left and adds the premium icon on the right only when visible;
     * 0 leaves a slot empty. This is not part of DashboardBoardMenu, so callers need the concrete
     * type.
     */
    fun setExportPdfBadgeVisible(visible: Boolean) {
        exportPdfButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_export_as_pdf,
            0,
            if (visible) R.drawable.ic_premium else 0,
            0
        )
    }
}
