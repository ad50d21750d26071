/*
 * With a new board open, the pen and then the highlighter each get a colour and a size through the
 * free-line button's options, and each draws one stroke. The stored actions are waited for, and
 * the two free-line paints are checked against the board's palette and the size tables. The
 * expected sizes are scaled by ToolSteps.ratio and rounded. A final pixel read checks that the pen
 * stroke shows in its colour.
 */
package com.zalrorex.liveboard.board

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.drawn
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.ratio
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.board.ToolSteps.tap
import com.zalrorex.liveboard.board.ToolSteps.tapItem
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

/** Draw with the pen and the highlighter, with the chosen colour and size. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawJobTest {
    /**
     * Runs before each test: the local backend starts before the account is signed up and signed
     * in on it.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    @Test
    fun penAndHighlighterDrawWithTheChosenColourAndSize() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        // The marker palette is read from the app's resources, so the expected colours follow the
        // same array the options list shows.
        val palette = activity.resources.getIntArray(R.array.marker_color_group)
        // The pen is the board's first tool: its button opens its options.
        tap(activity, R.id.freeLineButton)
        tapItem(activity, R.id.colorsList, 2)
        tapItem(activity, R.id.sizes, 4)
        // The free-line button is tapped again once the choices are made, before the stroke is
        // drawn.
        tap(activity, R.id.freeLineButton)
        drag(view, 60f to 300f, 120f to 300f, 200f to 300f, 300f to 300f)
        tap(activity, R.id.freeLineButton)
        // The free-line type at index 1 is chosen, then the colour at index 4 and the size at
        // index 2.
        tapItem(activity, R.id.freeLineTypes, 1)
        tapItem(activity, R.id.colorsList, 4)
        tapItem(activity, R.id.sizes, 2)
        tap(activity, R.id.freeLineButton)
        drag(view, 60f to 500f, 120f to 500f, 200f to 500f, 300f to 500f)

        // Three actions are awaited; only the two DrawingActionFreeV3 ones are destructured, in
        // order, into the pen's and the highlighter's paint.
        ScreenDriver.waitFor { saved(board.id).size == 3 }
        val (pen, highlighter) = saved(board.id).filterIsInstance<DrawingActionFreeV3>().map { it.paint }
        val ratio = ratio(activity)
        assertEquals(palette[2], pen.color)
        // The expected width is the table's size times the ratio, rounded to a whole number. For
        // example, 6 × 2.625 = 15.75 becomes 16f.
        assertEquals((FreeLineOptionsScreen.PENCIL_SIZE_DATA[4].first * ratio).roundToInt().toFloat(), pen.strokeWidth)
        // Only the low 24 colour bits are compared, since the highlighter's alpha is set on its
        // own to HIGHLIGHTER_DEFAULT_ALPHA.
        assertEquals(palette[4] and 0xffffff, highlighter.color and 0xffffff)
        assertEquals(DrawingFragment.HIGHLIGHTER_DEFAULT_ALPHA, highlighter.alpha)
        assertEquals((FreeLineOptionsScreen.HIGHLIGHTER_SIZE_DATA[2].first * ratio).roundToInt().toFloat(), highlighter.strokeWidth)
        // The point (150, 300) lies on the pen stroke dragged from x 60 to 300 at y 300.
        assertEquals(palette[2], drawn(view).getPixel(150, 300))
    }
}
