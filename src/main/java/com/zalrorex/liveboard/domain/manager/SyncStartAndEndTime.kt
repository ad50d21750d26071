/*
 * Downloads a board's session start and end times at the same time and writes each into the
 * DrawingEntity, saving it through DrawingManager.updateDrawing. Both fetches start as async
 * children of the caller's scope before either is awaited. Results are applied end time first,
 * then start time. A failed fetch is only logged and leaves that field as it was, so the other
 * time can still be saved.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.syncStartAndEndTime(
    board: DrawingEntity,
    dbUrl: String,
    sessionId: String
) {
    LogUtils.log(
        "Trying to download drawing start and end times. drawingServerId = ${board.serverId}",
        DrawingManager::class
    )

    // Both fetches start before either await, so the two network calls overlap; awaiting the first
    // before launching the second would make them run one after the other.
    val endTimeDeferred = async { getSessionEndTimeJob(dbUrl, sessionId) }
    val startTimeDeferred = async { getSessionStartTimeJob(dbUrl, sessionId) }

    val endTimeResult = endTimeDeferred.await()
    if (endTimeResult is Success) {
        LogUtils.log(
            "Drawing end time downloaded. serverId = ${board.serverId} endTime = ${endTimeResult.data}",
            DrawingManager::class
        )
        // A Success carrying null clears endTime, and the board is saved once for each time that
        // succeeds, so there are two writes when both succeed.
        board.endTime = endTimeResult.data
        DrawingManager.updateDrawing(board)
    } else if (endTimeResult is Failure) {
        LogUtils.log(
            "Change session thumbnail url failed. error: ${endTimeResult.error}",
            DrawingManager::class
        )
    }

    val startTimeResult = startTimeDeferred.await()
    if (startTimeResult is Success) {
        LogUtils.log(
            "Drawing start time downloaded. serverId = ${board.serverId} startTime = ${startTimeResult.data}",
            DrawingManager::class
        )
        board.startTime = startTimeResult.data
        DrawingManager.updateDrawing(board)
    } else if (startTimeResult is Failure) {
        LogUtils.log(
            "Change session thumbnail url failed. error: ${startTimeResult.error}",
            DrawingManager::class
        )
    }
}
