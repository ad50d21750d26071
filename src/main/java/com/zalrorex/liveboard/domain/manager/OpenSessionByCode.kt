/*
 * Opens a session from its code: a board found by lookup is joined, and any other response is
 * returned as is.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.util.LogUtils

internal suspend fun SessionManager.openSessionByCodeIo(code: String): UiResponse<*> {
    LogUtils.log("Trying to open session by code. code: $code", SessionManager::class)
    // A code matching the current session rejoins the current board without any lookup.
    if (sessionCode == code) return joinSession(board!!)

    return when (val response = drawingManager.findSessionByCode(code)) {
        is UiResponse.Success -> {
            val board = response.data
            joinSession(board)
        }

        else -> {
            response
        }
    }
}
