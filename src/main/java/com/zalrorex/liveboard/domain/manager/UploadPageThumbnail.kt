package com.zalrorex.liveboard.domain.manager

import java.io.File

/**
 * Uploads a file as a session's board thumbnail through the drawing manager.
 */
internal suspend fun SessionManager.uploadPageThumbnail(sessionId: String, firstPageImageFile: File) {
    drawingManager.uploadBoardThumbnail(sessionId, firstPageImageFile)
}
