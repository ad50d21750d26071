/*
 * Callback that tells the board's view model to update the trial-suggestion condition.
 */
package com.zalrorex.liveboard.pages.fragments

private class BalloonTrialSuggestionAction(
    private val fragment: BoardFragment
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.updateConditionToShowTrialSuggestion()
    }
}
