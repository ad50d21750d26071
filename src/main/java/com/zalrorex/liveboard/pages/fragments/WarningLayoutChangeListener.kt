/*
 * Pushes the recordings list down by the warning banner's height once the banner has laid out,
 * offsets the refresh spinner by the same amount, and scrolls up by it so the top items stay in
 * view. Layouts with zero or negative height are ignored.
 */
package com.zalrorex.liveboard.pages.fragments

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalrorex.liveboard.R

internal class WarningLayoutChangeListener(
    private val warningView: TextView,
    private val fragment: RecordingsFragment
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {

        val height = bottom - top
        if(height <= 0) return

        fragment.requireView().findViewById<RecyclerView>(R.id.recordingsList)?.let {
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresher)
                .setProgressViewOffset(false, 0, height)
            it.setPadding(it.paddingLeft, height, it.paddingRight, it.paddingBottom)
            it.smoothScrollBy(0, -height)
        }
        // Removed after one sized layout, so later layouts never add the padding again.
        warningView.removeOnLayoutChangeListener(this)
    }
}
