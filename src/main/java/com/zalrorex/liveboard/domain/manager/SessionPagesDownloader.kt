/*
 * Downloads a board's pages through a new PageManager built from the manager's context and returns
 * its UiResponse unchanged.
 */
package com.zalrorex.liveboard.domain.manager

internal class SessionPagesDownloader (
    private val manager: DrawingManager,
    private val boardId: Long,
    private val sessionId: String,
    private val dbUrl: String,
) {
    suspend operator fun invoke(): UiResponse<Unit> {
        return PageManager(manager.context).downloadBoardPages(boardId, sessionId, dbUrl)
    }
}
