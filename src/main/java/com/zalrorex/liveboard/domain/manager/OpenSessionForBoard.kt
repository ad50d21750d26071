/*
 * Opens a session for a local board, returning a failure if the board is missing; a board without
 * a server id is first reset and synced, then joined.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun SessionManager.openSessionIo(boardId: Long): UiResponse<*> {

    LogUtils.log("Trying to open session. boardId: $boardId", SessionManager::class)

    var board = DrawingManager.getBoard(boardId)
        ?: return UiResponse.Failure(R.string.error_board_not_found)

    if (board.serverId == null) {
        reset(board)
        val executor = startSync()
        executor.waitForRetry()

        // The board is loaded again after the sync, and its server id is copied from the manager's
        // current board.
        board = DrawingManager.getBoard(boardId)
            ?: return UiResponse.Failure(R.string.error_board_not_found)
        board.serverId = this.board!!.serverId
    }

    return joinSession(board)
}
