/*
 * Shares a stored board after checking that it exists and that sharing is allowed, first bringing
 * it to a synced state. A successful share or reshare applies the returned session data, updates
 * the drawing, creates and sends a participant and connects the shared-session listeners.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun SessionManager.shareSessionIo(boardId: Long, options: BoardOptions): UiResponse<*> {
    LogUtils.log("Trying to share session. boardId: $boardId", SessionManager::class)
    val board = DrawingManager.getBoard(boardId) ?:
    run {
        LogUtils.logException(IllegalStateException("Drawing not found. boardId = $boardId"))
        return UiResponse.Failure(R.string.error_board_not_found)
    }

    // canShareBoard returns a problem or null; a problem ends the call with its message.
    AccountUIConfigs.canShareBoard()?.let { ex -> return UiResponse.Failure(ex.msg) }

    // board is lateinit; an uninitialized board means there is no current board
    val currentBoard = try {
        this.board
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

    // For the current board, sync restarts when none ran or the last one failed, an unfinished one
    // is awaited, and a successful one is reused; any other board is reset and then synced.
    val sync = if (currentBoard != null && currentBoard.id == board.id) {
        val syncExecutor = syncExecutor
        if (syncExecutor == null || (syncExecutor.finished && !syncExecutor.isSuccess)) {
            startSync().waitForRetry()
        } else if (!syncExecutor.finished) {
            syncExecutor.waitForRetry()
        } else {
            UiResponse.Success(Unit)
        }
    } else {
        reset(board)
        startSync().waitForRetry()
    }

    if (sync is UiResponse.Success)
        // An unfinished board is shared fresh, while a finished one is reshared.
        return when (val shareResponse = if (!this.board!!.isFinished) {
            drawingManager.callShareBoard(this.board!!, options)
        } else {
            drawingManager.callReShareBoard(this.board!!, options)
        }) {
            is UiResponse.Success -> {
                val sessionData = shareResponse.data!!
                applySessionData(sessionData)
                val drawing = sessionData.board

                DrawingManager.updateDrawing(drawing)

                createParticipant()
                sendParticipant()

                connectSharedSessionListeners()

                UiResponse.Success(drawing)
            }

            else -> {
                shareResponse
            }
        }
    else return sync
}
