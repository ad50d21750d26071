/*
 * Suspend wrapper that downloads board pages via pageManager for the session manager's current
 * drawingId and sessionId.
 */
package com.zalrorex.liveboard.network

internal class ConnectToSessionDownloadPagesJob(
    private val sessionManager: SessionManager
) {
    suspend fun invokeSuspend() = sessionManager.pageManager.downloadBoardPages(
        sessionManager.drawingId, sessionManager.sessionId
    )
}
