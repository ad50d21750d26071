/*
 * Looks up a session by its code through the session client and converts a hit into a
 * DrawingEntity. If a local drawing has the same server id, the new entity takes that drawing's id
 * and isInitialized value and is saved through updateDrawing. Error responses become a string
 * resource for the UI.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.toDrawingEntity
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.util.LogUtils

internal class FindSessionByCodeAction (
    private val sessionCode: String,
    private val manager: DrawingManager
) {

    suspend operator fun invoke(): UiResponse<DrawingEntity> {
        LogUtils.log("Trying to find session. sessionCode = $sessionCode", DrawingManager::class)
        when(val result = manager.sessionClient.getByCode(sessionCode)) {
            is Success -> {
                LogUtils.log(
                    "Session found. serverId = ${result.data.id}",
                    DrawingManager::class
                )
                val newSession = result.data.toDrawingEntity(manager.context, false)
                // A converted session without a server id is reported as a default Failure.
                val serverId = newSession.serverId ?: return UiResponse.Failure()
                manager.getDrawingByServerId(serverId)?.let { existingSession ->
                    newSession.id = existingSession.id
                    newSession.isInitialized = existingSession.isInitialized
                    // When no local drawing matches, nothing is saved here and the entity is
                    // returned as converted.
                    DrawingManager.updateDrawing(newSession)
                }
                return UiResponse.Success(newSession)
            }
            is Failure -> {
                LogUtils.log(
                    "Find session failed. ${result.error}",
                    DrawingManager::class
                )
                // An apiCode of "000001" maps to error_invalid_session_code even when msgRes is
                // set; otherwise msgRes is used, with error_board_not_found when msgRes is null.
                val errorMessage = result.error.msgRes.let {
                    if (result.error.apiCode == "000001")
                        R.string.error_invalid_session_code
                    else it
                }.let { it ?: R.string.error_board_not_found }
                return UiResponse.Failure(errorStringRes = errorMessage)
            }
        }
    }
}
