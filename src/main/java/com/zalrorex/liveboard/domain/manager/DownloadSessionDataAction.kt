/*
 * Downloads a board's remote session data using the caller's scope. Pages and actions download in
 * parallel and are awaited. A shared board also syncs its start and end time and launches
 * participant and message downloads that are not awaited. The combined pages and actions result is
 * returned.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class DownloadSessionDataAction (
    private val board: DrawingEntity,
    private val dbUrl: String,
    private val manager: DrawingManager
) {
    suspend operator fun invoke(scope: CoroutineScope): UiResponse<Unit> {
        LogUtils.log("Trying to download session data. drawingServerId = ${board.serverId}", DrawingManager::class)
        val boardId = board.id
        val serverId = board.serverId
        // Nothing is downloaded and a default Failure is returned.
        if (serverId == null) return UiResponse.Failure()
        val firebaseClient = FirebaseClient(dbUrl)
        val pagesDownload = scope.async {
            SessionPagesDownloader(manager, boardId, serverId, dbUrl).invoke()
        }
        val actionsDownload = scope.async {
            SessionActionsDownloader(manager, boardId, serverId, firebaseClient).invoke()
        }
        if (board.isShared) {
            manager.syncStartAndEndTime(serverId, board, dbUrl)
            // Launched jobs do not feed the result, so invoke can return while participants and
            // messages are still downloading.
            scope.launch {
                SessionParticipantsDownloader(manager, boardId, serverId, dbUrl).invoke()
            }
            scope.launch {
                SessionMessagesDownloader(manager, boardId, serverId, dbUrl).invoke()
            }
        }
        // Both downloads are already running, so awaiting pages first just orders the waits.
        val result1 = pagesDownload.await()
        val result2 = actionsDownload.await()
        // A pages failure takes precedence; an actions failure is reported only if pages succeeded
        return if (result1 is UiResponse.Failure) result1 else if (result2 is UiResponse.Failure) result2 else result1
    }
}
