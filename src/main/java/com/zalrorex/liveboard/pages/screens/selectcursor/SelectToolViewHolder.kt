/*
 * Binds a Tool to a list cell whose root view is an IconButton, showing the tool's icon and
 * putting the button in its pressed state when selected or its default state otherwise.
 */
package com.zalrorex.liveboard.pages.screens.selectcursor

import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.redesign.button.IconButton

class SelectToolViewHolder(itemView: View) : SelectableViewHolder<Tool>(itemView) {

    override fun onBind(item: Tool, isSelected: Boolean) {
        val btnIcon = itemView as IconButton
        // If the drawable can't be loaded, the icon set by an earlier bind of this holder stays.
        AppCompatResources.getDrawable(btnIcon.context, item.drawableId)?.let {
            btnIcon.setIconImage(it)
        }
        if (isSelected) {
            btnIcon.setPressedState()
        } else {
            btnIcon.setDefaultState()
        }
    }
}
