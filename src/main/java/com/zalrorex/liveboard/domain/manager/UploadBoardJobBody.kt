/*
 * Runs the drawing manager's upload attempts for one board within the given scope, then stores the
 * response on the job and marks the job finished.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity

import kotlinx.coroutines.CoroutineScope

internal class UploadBoardJobBody(
    val job: SyncJob,
    val manager: SessionManager,
    val board: DrawingEntity
) {
    suspend fun run(scope: CoroutineScope) {
        val response = manager.drawingManager.startUploadBoardAttempts(board, scope, job)
        job.response = response
        // 4: job finished
        job.state = 4
    }
}
