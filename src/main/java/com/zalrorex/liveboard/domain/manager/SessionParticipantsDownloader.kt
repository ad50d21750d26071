/*
 * Downloads a board's session participants through a new ParticipantManager built from the
 * manager's context; returns nothing.
 */
package com.zalrorex.liveboard.domain.manager

internal class SessionParticipantsDownloader (
    private val manager: DrawingManager,
    private val boardId: Long,
    private val sessionId: String,
    private val dbUrl: String,
) {
    suspend operator fun invoke() {
        ParticipantManager(manager.context).downloadSessionParticipants(boardId, sessionId, dbUrl)
    }
}
