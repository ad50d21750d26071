/*
 * Passes the pages download response to any listener, keyed by board id.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun SessionManager.notifyPagesDownloadFinished(pagesResponse: UiResponse<Any>) {
    // Without a listener the board is never read; with one, a null board throws.
    listener?.onPagesDownloadFinished(boardId = board!!.id, response = pagesResponse)
}
