/*
 * Renames a board. A drawing that has never been sent to the server is renamed and timestamped
 * locally. A board backed by the server is renamed through changeSessionName.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R

internal suspend fun DrawingManager.changeBoardNameBody(drawingId: Long, name: String): UiResponse<Unit> {
    val board = DrawingManager.getBoard(drawingId)
    if (board == null) {
        return UiResponse.Failure(R.string.error_board_not_found)
    }

    if (board.serverId == null) {
        board.name = name
        board.lastModified = System.currentTimeMillis()
        DrawingManager.updateDrawing(board)
        return UiResponse.Success(Unit)
    }

    return changeSessionName(board.serverId!!, name)
}
