/*
 * Duplicates a board once the account allows creating one. Local drawings are copied with
 * copyDrawing and boards backed by the server with copySession.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity

internal suspend fun DrawingManager.copyBoardBody(id: Long): UiResponse<DrawingEntity> {
    val board = DrawingManager.getBoard(id)
    if (board == null) {
        return UiResponse.Failure(R.string.error_board_not_found)
    }

    // A non-null result is a denial, and its message becomes the failure.
    AccountUIConfigs.canCreateBoard()?.let { denied ->
        return UiResponse.Failure(denied.msg)
    }

    if (board.serverId == null) {
        return copyDrawing(board)
    }

    return copySession(board.serverId!!)
}
