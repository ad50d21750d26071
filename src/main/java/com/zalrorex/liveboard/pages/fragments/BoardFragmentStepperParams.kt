/*
 * Builds analytics parameters for a page change made from the page stepper: the session id, the
 * source and the current page count.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.persistence.models.analytic.ChangePageClickSource
import com.zalrorex.liveboard.services.MixpanelService

internal class BoardFragmentStepperParams(
    private val boardFragment: BoardFragment,
    private val pagePickerFragment: PagePickerFragment,
) : (MixpanelService.ParamsBuilder) -> Unit {
    override fun invoke(logEvent: MixpanelService.ParamsBuilder) {
        logEvent.addParam("sessionId", boardFragment.viewModel.board.serverId)
        logEvent.addParam("source", ChangePageClickSource.PAGE_STEPPER.value)
        // The count comes from the picker passed in, so it can never be null at this point.
        logEvent.addParam("pageCount", pagePickerFragment.pagesCount)
    }
}
