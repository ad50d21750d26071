package com.zalrorex.liveboard.pages.fragments

/**
 * Primary button of the product tour's "add people" balloon on phones (see handleBalloonStep):
 * passes the step and opens the invite flow, as the header's invite button does. Missing from the
 * first commit; written from its caller and the tablet twin in CollaborationBarFragment.
 */
internal class AddPeoplePrimaryAction(
    private val boardFragment: BoardFragment,
) : () -> Unit {
    override fun invoke() {
        boardFragment.viewModel.makeCurrentStepPassed()
        boardFragment.onInviteButtonClick()
    }
}
