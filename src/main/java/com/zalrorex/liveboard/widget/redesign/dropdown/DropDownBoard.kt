/*
 * Board options menu: init inflates six ListItem rows, wires each click to onItemAddedListener
 * with the matching BoardMenuItems value, and applies elevation and a themed rounded background.
 * Callers choose which rows appear through hideAllItems and the per-row visibility setters.
 * setPopUpWindow from the base class resets every row with setItemsDefaultState before it measures
 * the popup.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.widget.redesign.item.ListItem

@StabilityInferred(parameters = 0)
class DropDownBoard(context: Context, attrs: AttributeSet?) : DropDownBase(context, attrs) {
    /**
     * Filled from the layout in init; every use goes through ?., so a missing id just leaves that
     * row inert.
     */
    var rename: ListItem? = null
    var duplicate: ListItem? = null
    var move: ListItem? = null
    var exportPdf: ListItem? = null
    var exportJpeg: ListItem? = null
    var delete: ListItem? = null
    override var colorScheme: ColorScheme? = null
    /**
     * Click lambdas read this property at click time, so it may be set any time after
     * construction; while it is null, clicks do nothing.
     */
    var onItemAddedListener: ((BoardMenuItems) -> Unit)? = null

    init {
        // The shadow dimension is passed through dpToPixel, the same conversion that
        // setPopUpWindow uses for the popup's elevation.
        elevation = dpToPixel(getDimenValue(context, R.dimen.DROP_DOWN_shadow).toFloat(), context).toFloat()
        val view = LayoutInflater.from(context)
            .inflate(R.layout.drop_down_board_more_paid_view, this)
        rename = view.findViewById(R.id.rename)
        duplicate = view.findViewById(R.id.duplicate)
        move = view.findViewById(R.id.move)
        exportPdf = view.findViewById(R.id.exportPdf)
        exportJpeg = view.findViewById(R.id.exportJpeg)
        delete = view.findViewById(R.id.delete)
        context.theme.obtainStyledAttributes(attrs, R.styleable.DropDownBase, 0, 0)
        // Must run after the findViewById calls, since the listeners are attached to the fields
        // those calls fill.
        initListeners()
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)
    }

    private fun initListeners() {
        rename?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.RENAME)
        }
        duplicate?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.DUPLICATE)
        }
        exportPdf?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.EXPORT_PDF)
        }
        exportJpeg?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.EXPORT_JPEG)
        }
        move?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.MOVE)
        }
        delete?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.DELETE)
        }
    }

    /**
     * GONE rows take no space, so hiding rows before setPopUpWindow measures the view makes the
     * popup shorter; combine this with the setters below to show only the chosen rows.
     */
    fun hideAllItems() {
        rename?.visibility = GONE
        duplicate?.visibility = GONE
        exportPdf?.visibility = GONE
        exportJpeg?.visibility = GONE
        move?.visibility = GONE
        delete?.visibility = GONE
    }

    /**
     * Resets each row through ListItem.setDefaultState; setPopUpWindow calls this before
     * measuring.
     */
    public override fun setItemsDefaultState() {
        rename?.setDefaultState()
        duplicate?.setDefaultState()
        exportPdf?.setDefaultState()
        exportJpeg?.setDefaultState()
        move?.setDefaultState()
        delete?.setDefaultState()
    }

    enum class BoardMenuItems {
        RENAME,
        DUPLICATE,
        EXPORT_PDF,
        EXPORT_JPEG,
        MOVE,
        DELETE
    }

    /**
     * Each setter switches one row between VISIBLE and GONE, whatever that row's current state.
     */
    fun setRenameVisibility(isVisible: Boolean){
        rename?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    fun setDuplicateVisibility(isVisible: Boolean){
        duplicate?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    fun setExportPdfVisibility(isVisible: Boolean){
        exportPdf?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    fun setExportJpegVisibility(isVisible: Boolean){
        exportJpeg?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }


    fun setMoveVisibility(isVisible: Boolean){
        move?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }


    fun setDeleteVisibility(isVisible: Boolean){
        delete?.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

}
