package com.zalrorex.liveboard.util.viewholder

import android.view.View

/**
 * ViewHolder subtype that supports an explicit edit mode in addition to selection state.
 *
 * The two-arg [onBind] forwards to the optional [onBindSelection] hook. Subclasses must
 * implement [onBind] (with the editing flag) to react to entering or leaving edit mode.
 *
 * @param Item type of the data model rendered by this ViewHolder.
 */
abstract class EditableViewHolder<Item>(rootView: View) :
    SelectableViewHolder<Item>(rootView) {

    open fun onBindSelection(item: Item, isSelected: Boolean) {}

    /**
     * Only runs the selection hook and never calls the three-arg onBind, so edit-mode rendering
     * happens only when a caller picks that overload.
     */
    override fun onBind(item: Item, isSelected: Boolean): Any {
        onBindSelection(item, isSelected)
        return Unit
    }

    abstract fun onBind(item: Item, isSelected: Boolean, isInEditMode: Boolean)
}
