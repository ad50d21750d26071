/*
 * Deletes the session when sessionId is non-null, and otherwise only the local drawing.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun DrawingManager.deleteBoardBody(sessionId: String?, boardId: Long) {
    if (sessionId != null) {
        deleteSession(boardId, sessionId)
    } else {
        deleteLocalDrawing(boardId)
    }
}
