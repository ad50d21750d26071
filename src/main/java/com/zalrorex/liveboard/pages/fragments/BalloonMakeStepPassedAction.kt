/*
 * Balloon callback that marks the board's current step passed, then runs the invite-button
 * handler.
 */
package com.zalrorex.liveboard.pages.fragments

private class BalloonMakeStepPassedAction(
    private val fragment: BoardFragment
) : () -> Unit {
    override fun invoke() {
        fragment.viewModel.makeCurrentStepPassed()
        fragment.onInviteButtonClick()
    }
}
