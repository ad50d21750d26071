/*
 * Passes the actions download response to any listener, keyed by board id.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun SessionManager.notifyActionsDownloadFinished(actionsResponse: UiResponse<Any>) {
    listener?.onActionsDownloadFinished(boardId = board!!.id, response = actionsResponse)
}
