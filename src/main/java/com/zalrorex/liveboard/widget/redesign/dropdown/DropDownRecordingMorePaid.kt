/*
 * Shows a drop-down of three rows (rename, move, delete) from an inflated layout and sends a click
 * on any row to one shared callback. The init block binds the rows from the inflated view first,
 * because initListeners and initUiData reach them through the fields and would do nothing if the
 * fields were still null.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.widget.redesign.item.ListItem

class DropDownRecordingMorePaid(context: Context, attrs: AttributeSet?) : DropDownBase(context,
    attrs
) {

    var rename: ListItem? = null
    var move: ListItem? = null
    var delete: ListItem? = null
    /**
     * A click on any of the three rows invokes this same argument-less callback, so a listener
     * can't tell which row was tapped. It is read at click time, so it can be assigned after
     * construction.
     */
    var onItemAddedListener: (() -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.drop_down_recording_free_view, this)
        rename = view.findViewById(R.id.rename)
        move = view.findViewById(R.id.move)
        delete = view.findViewById(R.id.exportPdf)

        context.theme.obtainStyledAttributes(attrs, R.styleable.DropDownBase,0,0)

        initListeners()
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)
        initUiData()
    }

    private fun initUiData() {
        rename?.setTitle("Rename")
        rename?.setStartIcon(R.drawable.ic_upgrade)

        move?.setTitle("Move")
        move?.setStartIcon(R.drawable.ic_arrow_back_gray)

        delete?.setTitle("Delete")
        delete?.setStartIcon(R.drawable.ic_unchecked)
    }

    private fun initListeners() {
        rename?.setOnClickListener {
            onItemAddedListener?.invoke()
        }
        move?.setOnClickListener {
            onItemAddedListener?.invoke()
        }
        delete?.setOnClickListener {
            onItemAddedListener?.invoke()
        }
    }

    override var colorScheme: ColorScheme? = null

    /**
     * Resets each bound row to its default state. A row id that findViewById did not find leaves
     * its field null, and the safe calls skip it.
     */
    override fun setItemsDefaultState() {
        rename?.setDefaultState()
        move?.setDefaultState()
        delete?.setDefaultState()
    }
}
