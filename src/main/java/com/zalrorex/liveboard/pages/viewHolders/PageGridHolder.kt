/*
 * Shows a page background type in a grid cell as its string label and its drawable, and marks the
 * image view selected when the adapter reports this item as chosen.
 */
package com.zalrorex.liveboard.pages.viewHolders

import com.zalrorex.liveboard.databinding.ItemPageGridBinding
import com.zalrorex.liveboard.drawing.PageBackgroundType
import com.zalrorex.liveboard.drawing.toDrawableResource
import com.zalrorex.liveboard.drawing.toStringResource
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder

class PageGridHolder(
    private val binding: ItemPageGridBinding
) : SelectableViewHolder<PageBackgroundType>(binding.root) {

    override fun onBind(item: PageBackgroundType, isSelected: Boolean) {
        binding.textView.let { view ->
            view.setText(item.toStringResource())
        }
        binding.imageView.let { view ->
            val drawableResource = item.toDrawableResource()
            view.setImageResource(drawableResource)
            // Assigned on every bind, false included, so a reused cell does not keep an earlier
            // selection.
            view.isSelected = isSelected
        }
    }

}
