/*
 * Wraps DrawingManager's syncDeletedBoards as a suspend job, returning its UiResponse unchanged.
 */
package com.zalrorex.liveboard.domain.manager

internal suspend fun DrawingManager.syncDeletedBoardsJob(): UiResponse<Unit> {
    return syncDeletedBoards()
}
