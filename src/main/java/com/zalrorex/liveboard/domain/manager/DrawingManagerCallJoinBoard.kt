/*
 * Joins a remote session by id and maps the REST result to a UiResponse that carries SessionData
 * or a string resource for the error.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.toSessionData
import com.zalrorex.liveboard.domain.data.SessionData
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun DrawingManager.callJoinBoardBody(sessionId: String): UiResponse<SessionData> {
    LogUtils.log("Trying to call join board. sessionId = $sessionId", DrawingManager::class)
    return when (val res = sessionClient.join(sessionId)) {
        is Success -> {
            LogUtils.log("Call join board succeed",
                DrawingManager::class)
            // Conversion can return null, and that case is reported as an invalid response rather
            // than as a join failure.
            val sessionData = res.data.toSessionData(context, false)
            if (sessionData == null) {
                UiResponse.Failure(R.string.error_invalid_response)
            } else {
                // The board is built from the same response, and only after the conversion has
                // succeeded.
                sessionData.board = applySessionDto(res.data)
                UiResponse.Success(sessionData)
            }
        }

        is Failure -> {
            LogUtils.log("Call join board failed. sessionId = $sessionId  ${res.error}",
                DrawingManager::class)
            var msgRes = res.error.msgRes
            // API code returned when the session has no free seats
            if (res.error.apiCode == "130004") {
                // This message replaces any message resource that the error already carried.
                msgRes = R.string.error_join_session_is_full
            }

            // If the error carries no message resource, the generic join-failure string is used.
            UiResponse.Failure(msgRes ?: R.string.error_failed_to_join_session)
        }
    }
}
