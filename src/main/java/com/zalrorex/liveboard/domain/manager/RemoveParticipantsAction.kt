/*
 * Removes contacts and email addresses from the server session behind a local board and, on
 * success, applies the returned session state to the manager. Unlike inviting, no contact sync
 * follows. A board without a server id fails before any request.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.network.data.ParticipantsDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

internal class RemoveParticipantsAction(
    private val boardId: Long,
    private val removeData: ParticipantsData,
    private val manager: DrawingManager
) {
    suspend operator fun invoke(): UiResponse<Unit> {
        LogUtils.log("Trying to remove participants from session. boardId: $boardId", DrawingManager::class)
        val board = DrawingManager.getBoard(boardId)
        // Returns a failure without a message resource when the board is unknown or has no server
        // id.
        val sessionId = board?.serverId ?: return UiResponse.Failure()

        val data = ParticipantsDto(removeData.contactIds, removeData.emails)

        return when (val response = manager.sessionClient.removeParticipantsFromSession(sessionId, data)) {
            is Success -> {
                LogUtils.log("Participants have been removed from session", DrawingManager::class)
                manager.applySessionDto(response.data)
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Failed to remove participants from session. ${response.error}", DrawingManager::class)
                // Uses the error's message resource when present, otherwise the invitation-failure
                // string as fallback.
                val errorRes = response.error.msgRes ?: R.string.error_failed_to_send_invitation
                UiResponse.Failure(errorRes)
            }
        }
    }
}
