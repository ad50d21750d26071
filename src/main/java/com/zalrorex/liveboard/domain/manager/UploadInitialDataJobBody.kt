/*
 * Runs the drawing manager's initial-data upload attempts for a board and server id in the given
 * scope, passing the job along, then records the response and marks the job finished.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.firebase.FirebaseClient

import kotlinx.coroutines.CoroutineScope

internal class UploadInitialDataJobBody(
    val job: SyncJob,
    val manager: SessionManager,
    val boardId: Long,
    val serverId: String,
    val client: FirebaseClient
) {
    suspend fun run(scope: CoroutineScope) {
        val response = manager.drawingManager.startUploadInitialDataAttempts(boardId, serverId, client, scope, job)
        job.response = response
        // 4: job finished
        job.state = 4
    }
}
