/*
 * Hands a board's action download for one session to the manager's actionManager, reusing the
 * caller's FirebaseClient, and returns its UiResponse<Int> unchanged.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.firebase.FirebaseClient

internal class SessionActionsDownloader (
    private val manager: DrawingManager,
    private val boardId: Long,
    private val sessionId: String,
    private val firebaseClient: FirebaseClient
) {
    suspend operator fun invoke(): UiResponse<Int> {
        return manager.actionManager.downloadActions(
            boardId = boardId,
            sessionId = sessionId,
            firebaseClient = firebaseClient
        )
    }
}
