/*
 * Undo click handler for a board deletion: it logs an analytics event, then restores the board if
 * it is still flagged deleted, saves it through DrawingManager and reloads the fragment's board
 * list.
 */
package com.zalrorex.liveboard.pages.fragments

import android.view.View
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.util.AnalyticsUtils

internal class BoardDeleteUndoAction(val board: DrawingEntity, val fragment: BoardsFragment): (View) -> Unit {
    override fun invoke(view: View) {
        AnalyticsUtils.logEvent("board_delete_undo")
        // Repeated taps are harmless, because the flag is cleared on the first tap and later taps
        // only log.
        if (board.isMarkedDeleted) {
            board.isMarkedDeleted = false
            DrawingManager.updateDrawing(board)
            fragment.reloadBoards()
        }
    }
}
