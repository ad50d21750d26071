/*
 * Suspend wrapper that downloads drawing actions for the session manager's drawingId and
 * sessionId, read when invoked.
 */
package com.zalrorex.liveboard.network

internal class ConnectToSessionDownloadActionsJob(
    private val sessionManager: SessionManager
) {
    suspend fun invokeSuspend() = sessionManager.actionManager.downloadDrawingActions(
        sessionManager.drawingId, sessionManager.sessionId
    )
}
