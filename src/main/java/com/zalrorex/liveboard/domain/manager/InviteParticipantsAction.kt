/*
 * Invites contacts and email addresses to the server session behind a local board. On success it
 * applies the returned session state to the manager, then syncs group contacts. The board must
 * exist and carry a server id, or a failure is returned without any network call.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.network.data.ParticipantsDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

internal class InviteParticipantsAction(
    private val boardId: Long,
    private val inviteData: ParticipantsData,
    private val manager: DrawingManager
) {
    suspend operator fun invoke(): UiResponse<Unit> {
        LogUtils.log("Trying to invite to session. boardId: $boardId", DrawingManager::class)
        val board = DrawingManager.getBoard(boardId)
        // A missing board, or a board not yet on the server, yields a bare failure with no message
        // resource.
        val sessionId = board?.serverId ?: return UiResponse.Failure()

        val data = ParticipantsDto(inviteData.contactIds, inviteData.emails)

        when (val response = manager.sessionClient.inviteParticipantsToSession(sessionId, data)) {
            is Success -> {
                LogUtils.log("Invitation has been sent", DrawingManager::class)
                manager.applySessionDto(response.data)
                val groupContactManager = GroupContactManager(manager.context)
                groupContactManager.syncContacts()
                return UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Failed to send invitation. ${response.error}", DrawingManager::class)
                // Prefers the error's own message resource and falls back to the generic
                // invitation-failure string.
                val errorRes = response.error.msgRes ?: R.string.error_failed_to_send_invitation
                return UiResponse.Failure(errorRes)
            }
        }
    }
}
