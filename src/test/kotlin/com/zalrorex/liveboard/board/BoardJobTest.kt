package com.zalrorex.liveboard.board

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.authentication.Steps.waitForStarted
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.activities.BoardActivity
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Parked until BoardActivity and BoardFragment are in the build (see the pom's exclusion list):
 * a stored board opens in BoardActivity as the dashboard starts it, shows its page, and a stroke
 * drawn with the pen is stored as an action of that page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoardJobTest {

    @Test
    fun storedBoardOpensAndAStrokeIsStored() {
        LocalBackend.start(Steps.app)
        val token = signUpOnBackend("bea@example.com", "secret123")
        backend("POST", "session", JSONObject().put("name", "Geometry"), token)
        val signIn = signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, "bea@example.com")
        type(signIn, 1, "secret123")
        click(signIn, text(R.string.log_in))
        val main = ScreenDriver.start(waitForStarted(Steps.MAIN))
        assertTrue(waitFor { DrawingManager.getAllDrawings().any { it.name == "Geometry" } })
        val board = DrawingManager.getAllDrawings().first { it.name == "Geometry" }

        val activity = ScreenDriver.start(BoardActivity.makeIntent(main, board.id, BoardOpenType.List)) as BoardActivity
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.board_fragment_container) is BoardFragment)
        val drawingView = activity.findViewById<DrawingView>(R.id.drawingView)
        assertTrue("the board's page is shown", waitFor { drawingView.isShown && drawingView.pageWidth > 0 })

        activity.findViewById<View>(R.id.freeLineButton).performClick()
        val down = SystemClock.uptimeMillis()
        drawingView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        for (i in 1..10) drawingView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, 100f + i * 20, 100f + i * 10, 0))
        drawingView.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 300f, 200f, 0))
        val drawing = activity.supportFragmentManager.fragments.first { it is BoardFragment }
            .childFragmentManager.fragments.first { it is DrawingFragment } as DrawingFragment
        assertTrue("the stroke is stored", waitFor { ActionManager.getPageActions(board.id, drawing.currentPageNumber).isNotEmpty() })
    }
}
