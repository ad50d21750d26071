/*
 * Builds the same stepper page-change parameters, but reads the page picker from the fragment when
 * the event is logged.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.persistence.models.analytic.ChangePageClickSource
import com.zalrorex.liveboard.services.MixpanelService

internal class BoardFragmentStepperParamsChecked(
    private val boardFragment: BoardFragment,
) : (MixpanelService.ParamsBuilder) -> Unit {
    override fun invoke(logEvent: MixpanelService.ParamsBuilder) {
        logEvent.addParam("sessionId", boardFragment.viewModel.board.serverId)
        logEvent.addParam("source", ChangePageClickSource.PAGE_STEPPER.value)
        // The !! throws a NullPointerException if the fragment has no page picker at the moment
        // invoke runs.
        logEvent.addParam("pageCount", boardFragment.pagePickerFragment!!.pagesCount)
    }
}
