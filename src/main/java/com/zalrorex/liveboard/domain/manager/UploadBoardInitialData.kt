/*
 * Uploads a board's initial state to Firebase by loading its actions and pages, sending them as
 * one SessionInitialDataDto, and then marking those actions as uploaded locally. A non-success
 * from either loader is returned unchanged. An exception during the upload becomes a generic error
 * response.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.data.SessionInitialDataDto
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun DrawingManager.uploadBoardInitialDataBody(
    boardId: Long,
    serverId: String,
    client: FirebaseClient
): UiResponse<*> {
    LogUtils.log(
        "Trying to upload board initial data. boardId = $boardId serverId = $serverId",
        DrawingManager::class
    )
    val actionManager = ActionManager(context, sessionClient)
    val actionsResponse = actionManager.getBoardActionsForUpload(boardId, serverId)
    // Returning here passes the loader's own failure to the caller, and pages are not loaded when
    // the actions fail to load.
    if (actionsResponse !is UiResponse.Success) return actionsResponse
    val pagesResponse = PageManager(context).getBoardPagesForUpload(boardId)
    if (pagesResponse !is UiResponse.Success) return pagesResponse

    val actions = actionsResponse.data
    val pages = pagesResponse.data

    val data = SessionInitialDataDto(actions.actionMap, pages, true)
    return try {
        client.setBoardInitialData(serverId, data)
        LogUtils.log("Upload board initial data succeeded", DrawingManager::class)
        // This runs only if setBoardInitialData returns without throwing, so actions are never
        // marked as uploaded after a failed upload.
        ActionManager.updateActionsUploaded(boardId, actions.actions)

        UiResponse.Success(Unit)
    } catch (e: Exception) {
        LogUtils.log("Failed to upload board initial data. ${e.message}", DrawingManager::class)
        UiResponse.Failure(R.string.error_unknown)
    }
}
