/*
 * Checks two-finger zoom and pan on the drawing view of a new board opened on the dashboard, then
 * checks that a stroke drawn afterwards is stored in page coordinates. Each gesture is judged by
 * reading the view's draw matrix as nine floats and comparing its scale and translation entries
 * before and after. The stored stroke's start is compared with the touch point mapped back through
 * the view's inverse matrix.
 */
package com.zalrorex.liveboard.board

import android.graphics.Matrix
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.pinch
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.drawing.DrawingView
import localbackend.LocalBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Zoom and pan. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZoomJobTest {
    /**
     * Starts the local backend before the sign-in step, so every test here begins signed in on it.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    /**
     * Copies the matrix into a fresh array whose entries are read through indexes such as
     * Matrix.MSCALE_X and Matrix.MTRANS_X.
     */
    private fun values(view: DrawingView) = FloatArray(9).also { view.drawMatrix.getValues(it) }

    @Test
    fun twoFingersZoomAndPanThePageAndDrawingFollowsIt() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        val fitted = view.zoom
        assertEquals(view.minScale, fitted)
        // The fingers start 100px apart and end 300px apart, a threefold spread, and the check
        // below asks only for more than twice the fitted zoom.
        pinch(view, listOf(150f to 400f, 250f to 400f), listOf(50f to 400f, 350f to 400f))
        val zoomed = values(view)
        assertTrue(view.zoom > 2 * fitted)
        assertTrue(activity.findViewById<TextView>(R.id.zoomInfoLabel).text.matches(Regex("\\d+%")))

        // Both fingers move by (-50, -100): the page follows them at the same zoom.
        pinch(view, listOf(150f to 400f, 250f to 400f), listOf(100f to 300f, 200f to 300f))
        val panned = values(view)
        assertEquals(zoomed[Matrix.MSCALE_X], panned[Matrix.MSCALE_X])
        // Each finger moved by (-50, -100) view pixels, so the translation must shift by the same
        // amount within 1px while the scale stays equal.
        assertEquals(-50f, panned[Matrix.MTRANS_X] - zoomed[Matrix.MTRANS_X], 1f)
        assertEquals(-100f, panned[Matrix.MTRANS_Y] - zoomed[Matrix.MTRANS_Y], 1f)

        // A stroke drawn now is kept in page coordinates.
        drag(view, 100f to 500f, 150f to 520f, 200f to 540f)
        // Waits until the page holds two saved actions, of which the stroke is the last.
        ScreenDriver.waitFor { saved(board.id).size == 2 }
        // Maps the stroke's first touch point from view to page coordinates, which the stored
        // stroke's first x and y must match within 0.5.
        val start = floatArrayOf(100f, 500f).also { view.invertMatrix.mapPoints(it) }
        assertArrayEquals(start, (saved(board.id).last() as DrawingActionFreeV3).points.take(2).toFloatArray(), 0.5f)
    }
}
