/*
 * Draws one pager indicator dot; the bound item is ignored and only the selection flag picks
 * between the selected and normal circle drawables.
 */
package com.zalrorex.liveboard.pages.viewHolders

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemPageIndicatorBinding
import com.zalrorex.liveboard.pages.adapters.SimpleSelectableViewHolder

class PageIndicatorViewHolder(val binding: ItemPageIndicatorBinding): SimpleSelectableViewHolder<Any>(binding.root) {
    override fun onBind(item: Any, selected: Boolean) {
        val imgSrc = if (selected) {
            R.drawable.shape_circle_indicator_selected
        } else {
            R.drawable.shape_circle_indicator_normal
        }
        binding.indicatorImage.setImageResource(imgSrc)
    }
}
