/*
 * Fills the sorting dropdown with every label in sortTypes and preselects the entry whose value
 * matches the given type by name.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownSorting
import com.zalrorex.liveboard.widget.redesign.dropdown.sortTypes

private class SortTypeSelector(private val sortingMenu: DropDownSorting) {
    fun select(type: CollectionSortType) {
        // The index stays -1 when no entry matches, and the first match wins if names repeat.
        var index = -1
        sortTypes.entries.forEachIndexed { i, entry ->
            if(index == -1 && entry.value.name == type.name) {
                index = i
            }
        }
        sortingMenu.setList(sortTypes.keys.toTypedArray().toList(), index)
    }
}
