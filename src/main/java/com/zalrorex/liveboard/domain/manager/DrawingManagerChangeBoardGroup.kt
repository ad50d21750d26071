/*
 * Changes a board's group and keeps the local database record in step. A board with no server id
 * is first created as a session that already carries the new group. A board that is already on the
 * server has its group changed through the session client.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun DrawingManager.changeBoardGroupBody(drawingId: Long, moveToGroupId: String?): UiResponse<*> {
    LogUtils.log("Trying to change drawing group id. drawingId = $drawingId, groupId = $moveToGroupId",
        DrawingManager::class)
    val board = DrawingManager.getBoard(drawingId)
    if (board == null) {
        return UiResponse.Failure(R.string.error_board_not_found)
    }

    val serverId = board.serverId
    if (serverId == null) {
        // The group is set before createSession so the new session is created with it. The stored
        // group id is updated only when creation succeeds, and nothing is stored when db is null.
        board.groupId = moveToGroupId
        val res = createSession(board)
        if (res is UiResponse.Success) {
            db?.drawingDao()?.updateGroupId(drawingId, moveToGroupId)
        }

        return res
    }

    return when (val res = sessionClient.changeBoardGroup(serverId, moveToGroupId)) {
        is Success -> {
            LogUtils.log("Drawing group id changed. groupId = ${res.data.groupId}",
                DrawingManager::class)
            // At this point the server change has already succeeded, but with no database the
            // local record cannot be updated, so a generic failure is returned.
            val database = db ?: return UiResponse.Failure(R.string.error_unknown)
            // Stores the group id that the server returned, not the one that was requested.
            database.drawingDao().updateGroupId(drawingId, res.data.groupId)
            UiResponse.Success(Unit)
        }

        is Failure -> {
            LogUtils.log("Change session group id failed. ${res.error}",
                DrawingManager::class)
            UiResponse.Failure(res.error.msgRes ?: R.string.error_failed_change_board_group)
        }
    }
}
