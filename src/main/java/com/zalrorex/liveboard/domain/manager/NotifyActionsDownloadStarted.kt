/*
 * Signals any listener that the board's actions download started.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun SessionManager.notifyActionsDownloadStarted() {
    listener?.onActionsDownloadStarted(boardId = board!!.id)
}
