/*
 * Binds a size cell whose view must be a TickSizeButton. The pair's second value sets the icon,
 * and the selection flag switches between the pressed and default states.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.View
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.redesign.button.TickSizeButton

class ToolSizeViewHolder(view: View) : SelectableViewHolder<Pair<Int, Int>>(view) {

    override fun onBind(item: Pair<Int, Int>, isSelected: Boolean) {
        (itemView as TickSizeButton).apply {
            setIconResourceWithState(item.second)
            if (isSelected) setPressedState() else setDefaultState()
        }
    }

}
