/*
 * Gives rows whose adapter view type is 1 the layout manager's full current spanCount and every
 * other row one span, so a changed column count applies on the next layout.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.recyclerview.widget.GridLayoutManager

import com.zalrorex.liveboard.adapter.RecordingsAdapter

internal class InitRecyclerViewSpanSizeLookup(
    private val recordingsAdapter: RecordingsAdapter,
    private val layoutManager: GridLayoutManager
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // Date headers take the full row
        return if(recordingsAdapter.getItemViewType(position) == 1)
            layoutManager.spanCount else 1
    }
}
