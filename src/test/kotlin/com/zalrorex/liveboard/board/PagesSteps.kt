package com.zalrorex.liveboard.board

import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.taskResult
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** Boards as the pages jobs need them, and touches as a finger gives them, dispatched to the window of the view they land on. */
object PagesSteps {
    /** A board made as the dashboard's create drawer makes it and held by the backend, with a red line on its first page and [pages] pages. */
    fun boardWithPages(pages: Int): DrawingEntity {
        val board = taskResult<DrawingEntity>(SessionTaskExecutor.TASK_CREATE_SESSION) {
            createSession(CreateBoardOptions(landscape = false), BoardOpenType.CreateBoardType.Portrait)
        }.first
        assertTrue(ScreenDriver.waitFor { DrawingManager.getBoard(board.id)?.serverId != null })
        val manager = SessionTaskExecutor.getInstance(Steps.app).sessionManager
        runBlocking {
            manager.saveAction((ActionFactory.newAction(DrawingActionLine::class.java) as DrawingActionLine).apply {
                drawingId = board.id; pageNumber = 0; startX = 0f; startY = 300f; endX = 4000f; endY = 300f
                paint = Paint().apply { color = Color.RED; strokeWidth = 40f; style = Paint.Style.STROKE }
            })
            repeat(pages - 1) { manager.addPageAndReorder(CreatePageOptions(board.id)) }
        }
        return board
    }

    /** Shares the board as a live session, as the share dialog does. */
    fun share(board: DrawingEntity) = taskResult<Any?>(SessionTaskExecutor.TASK_SHARE_SESSION) { shareSession(board.id, BoardOptions()) }

    /** Ends the live session as its owner does from the board's more menu. */
    fun finish() = taskResult<Any?>(SessionTaskExecutor.TASK_STOP_SESSION) { stopSession() }

    private fun send(view: View, down: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        view.rootView.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun centre(view: View, fractionX: Float = 0.5f) = IntArray(2).also { view.getLocationInWindow(it) }
        .let { (x, y) -> x + view.width * fractionX to y + view.height / 2f }

    fun tap(view: View) {
        val (x, y) = centre(view)
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x, y)
        ScreenDriver.idle(50)
        send(view, down, MotionEvent.ACTION_UP, x, y)
        ScreenDriver.idle()
    }

    /** Presses at the view (held first for a long press when holdMillis > 0), moves by (dx, dy) in steps and lifts. */
    fun drag(view: View, dx: Float, dy: Float, holdMillis: Long = 0, fractionX: Float = 0.5f) {
        val (x, y) = centre(view, fractionX)
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x, y)
        ScreenDriver.idle(holdMillis.coerceAtLeast(50))
        for (step in 1..10) {
            send(view, down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10)
            ScreenDriver.idle(50)
        }
        send(view, down, MotionEvent.ACTION_UP, x + dx, y + dy)
        ScreenDriver.idle()
    }

    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}
