/*
 * Suspend wrapper that delegates to the session manager's downloadParticipantData and returns its
 * result.
 */
package com.zalrorex.liveboard.network

internal class ConnectToSessionDownloadParticipantJob(
    private val sessionManager: SessionManager
) {
    suspend fun invokeSuspend() = sessionManager.downloadParticipantData()
}
