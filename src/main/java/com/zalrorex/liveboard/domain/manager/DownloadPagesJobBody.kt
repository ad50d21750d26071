/*
 * Downloads a board's pages for a session from the given database URL, stores the response on the
 * job and marks the job finished.
 */
package com.zalrorex.liveboard.domain.manager

internal class DownloadPagesJobBody(
    val manager: SessionManager,
    val boardId: Long,
    val sessionId: String,
    val firebaseDbUrl: String,
    val job: SyncJob
) {
    suspend fun run() {
        val response = manager.pageManager.downloadBoardPages(boardId, sessionId, firebaseDbUrl)
        job.response = response
        // 4: job finished
        job.state = 4
    }
}
