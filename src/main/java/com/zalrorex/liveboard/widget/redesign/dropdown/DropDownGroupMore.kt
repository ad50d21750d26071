/*
 * A small drop-down menu with two rows, rename and delete, inflated from a layout into this view.
 * A tap on either row is turned into a BoardMenuItems value and passed to onItemAddedListener.
 * setItemsDefaultState puts both rows back into their default state.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.widget.redesign.item.ListItem

class DropDownGroupMore constructor(
    context: Context,
    attrs: AttributeSet?
) : DropDownBase(context, attrs) {

    /**
     * Receives RENAME or DELETE once per tap. While it is null, taps do nothing.
     */
    var onItemAddedListener: ((BoardMenuItems) -> Unit)? = null

    var rename: ListItem? = null
    var delete: ListItem? = null

    override var colorScheme: ColorScheme? = null

    var onItemSelected: (() -> Unit)? = null

    /**
     * The order matters: the layout is inflated first so the rows exist, then the rows are looked
     * up, then listeners are attached. If initListeners ran before the lookups, both rows would
     * still be null and no clicks would register.
     */
    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.drop_down_group_more_view, this)

        rename = rootView.findViewById(R.id.rename)
        delete = rootView.findViewById(R.id.delete)


        context.theme.obtainStyledAttributes(attrs, R.styleable.DropDownBase, 0, 0)
        initListeners()
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)
    }

    enum class BoardMenuItems {
        RENAME, DELETE
    }

    private fun initListeners() {
        rename?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.RENAME)
        }
        delete?.setOnClickListener {
            onItemAddedListener?.invoke(BoardMenuItems.DELETE)
        }
    }

    /**
     * Both rows are reset through their null-safe references, so a row missing from the layout is
     * skipped.
     */
    override fun setItemsDefaultState() {
        rename?.setDefaultState()
        delete?.setDefaultState()
    }
}
