/*
 * Signals any listener that the board was uploaded.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun SessionManager.notifyBoardUploaded() {
    listener?.onBoardUploaded(boardId = board!!.id)
}
