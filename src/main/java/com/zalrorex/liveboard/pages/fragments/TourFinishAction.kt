package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.pages.activities.MainActivity

/**
 * Lambda class for the finish action for product tour
 */
internal class TourFinishAction(private val fragment: BoardsFragment) : () -> Unit {
    override fun invoke() {
        with(fragment) {
            viewModel.apply {
                // The cast throws unless the fragment is attached to a MainActivity. The tour
                // state is cleared to null afterwards.
                taskScheduler.finishTask(activity as MainActivity, 7)
                changeProductTourState(null)
            }
        }
    }
}
