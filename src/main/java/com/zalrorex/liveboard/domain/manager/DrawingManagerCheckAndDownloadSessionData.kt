/*
 * Joins a board's remote session and then checks and downloads its data. It returns the joined
 * SessionData only when both steps succeed, and otherwise returns the first failing response
 * unchanged.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun DrawingManager.checkAndDownloadSessionDataBody(id: Long): UiResponse<*> {
    val board = DrawingManager.getBoard(id)
    if (board == null) {
        return UiResponse.Failure(R.string.error_board_not_found)
    }

    val sessionId = board.serverId
    // A board without a server id counts as a caller error here, so this throws instead of
    // returning a failure response.
    if (sessionId.isNullOrEmpty()) {
        throw IllegalArgumentException("Trying to download session data with empty server id. " +
                "drawingId = $id")
    }
    LogUtils.log("Trying to download board data. sessionId = $sessionId", DrawingManager::class)
    val res = callJoinBoard(sessionId)
    if (res !is UiResponse.Success) {
        return res
    }

    val sessionData = res.data
    val firebaseDbUrl = sessionData.firebaseDbUrl
    val downloadRes = checkAndDownloadSessionData(sessionId, sessionData.board, firebaseDbUrl)
    if (downloadRes !is UiResponse.Success) {
        return downloadRes
    }

    return UiResponse.Success(sessionData)
}
