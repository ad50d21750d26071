package com.zalrorex.liveboard.pages.fragments

/**
 * Secondary (dismiss) button of the product tour's "add people" balloon on phones: like the other
 * balloons' dismiss, it only updates the trial suggestion condition and the tour stays unfinished.
 * Missing from the first commit; written from its caller (handleBalloonStep).
 */
internal class AddPeopleSecondaryAction(
    private val boardFragment: BoardFragment,
) : () -> Unit {
    override fun invoke() {
        boardFragment.viewModel.updateConditionToShowTrialSuggestion()
    }
}
