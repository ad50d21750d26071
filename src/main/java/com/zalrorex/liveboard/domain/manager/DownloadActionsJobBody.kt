/*
 * Runs one action download for a board and session, then stores the response on the job and marks
 * the job finished.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.firebase.FirebaseClient

internal class DownloadActionsJobBody(
    val manager: SessionManager,
    val boardId: Long,
    val sessionId: String,
    val firebaseClient: FirebaseClient,
    val job: SyncJob
) {
    suspend fun run() {
        val response = manager.actionManager.downloadActions(boardId, sessionId, firebaseClient)
        // The response is set before state 4, so a finished job already carries it.
        job.response = response
        // 4: job finished
        job.state = 4
    }
}
