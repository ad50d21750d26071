/*
 * Suspend wrapper that downloads session messages through messageManager, using drawingId and
 * sessionId as they stand when invoked.
 */
package com.zalrorex.liveboard.network

internal class ConnectToSessionDownloadMessagesJob(
    private val sessionManager: SessionManager
) {
    suspend fun invokeSuspend() = sessionManager.messageManager.downloadSessionMessages(
        sessionManager.drawingId, sessionManager.sessionId
    )
}
