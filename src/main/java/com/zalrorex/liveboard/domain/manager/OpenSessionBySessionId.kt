/*
 * Opens a session by server id, trying in order the current board, a locally stored drawing, then
 * a server join call; the first one found is joined.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.util.LogUtils

internal suspend fun SessionManager.openSessionByIdIo(sessionId: String): UiResponse<*> {
    LogUtils.log("Trying to open session by sessionId. id: $sessionId", SessionManager::class)
    // board is lateinit; an uninitialized board means there is no current board
    val currentBoard = try {
        board
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
    if (currentBoard != null && currentBoard.serverId == sessionId) return joinSession(currentBoard)

    // A drawing already stored locally under this server id is joined directly.
    drawingManager
        .getDrawingByServerId(sessionId)
        ?.let { board -> return joinSession(board) }

    return when (val sessionResponse = drawingManager.callJoinBoard(sessionId)) {
        is UiResponse.Success -> {
            val sessionData = sessionResponse.data!!

            // Reset runs with the returned board before its session data is applied, and then the
            // board is joined.
            reset(sessionData.board)
            applySessionData(sessionData)

            joinSession(sessionData.board)
        }

        else -> {
            sessionResponse
        }
    }
}
