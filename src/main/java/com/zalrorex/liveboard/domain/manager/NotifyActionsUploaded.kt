/*
 * Signals any listener that the board's actions were uploaded.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun SessionManager.notifyActionsUploaded() {
    listener?.onActionsUploaded(boardId = board!!.id)
}
