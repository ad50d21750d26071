/*
 * Adds the board's server id as the sessionId parameter to an analytics event.
 */
package com.zalrorex.liveboard.pages.fragments

import com.zalrorex.liveboard.services.MixpanelService

internal class BoardFragmentImageOptionsPdfParams(
    private val boardFragment: BoardFragment,
) : Function1<MixpanelService.ParamsBuilder, Unit> {
    override fun invoke(logEvent: MixpanelService.ParamsBuilder) {
        // The id is read when the event is built, so it reflects the board at that moment.
        logEvent.addParam("sessionId", boardFragment.viewModel.board.serverId)
    }
}
