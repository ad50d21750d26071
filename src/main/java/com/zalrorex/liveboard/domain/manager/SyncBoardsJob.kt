/*
 * Invoking it runs the manager's syncBoards and returns that call's result.
 */
package com.zalrorex.liveboard.domain.manager

internal class SyncBoardsJob(private val manager: DrawingManager) {
    suspend operator fun invoke() = manager.syncBoards()
}
