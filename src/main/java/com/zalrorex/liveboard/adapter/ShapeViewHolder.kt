/*
 * Loads a shape template's path data and dimensions into the item's PathDataView and switches the
 * view between pressed and default looks by the selection flag passed in.
 */
package com.zalrorex.liveboard.adapter

import android.view.View

import com.zalrorex.liveboard.adapter.data.ShapeTemplate
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.PathDataView

class ShapeViewHolder(itemView: View) : SelectableViewHolder<ShapeTemplate>(itemView) {
    override fun onBind(item: ShapeTemplate, isSelected: Boolean) {
        (itemView as PathDataView).run {
            setPathData(
                item.pathDataTemplate.pathData,
                item.pathDataTemplate.width,
                item.pathDataTemplate.height
            )
            if (isSelected) {
                setPressedState()
            } else {
                setDefaultState()
            }
        }
    }
}
