/*
 * A two-page board is shared and then finished through PagesSteps, and the test confirms that
 * DrawingManager reports it finished. The board is then opened from the dashboard. Every listed
 * tool button is disabled, and a drag on the drawing view adds no action. The page picker still
 * lists the pages: adding is hidden, rows are locked against sliding, and tapping a row switches
 * the page shown.
 */
package com.zalrorex.liveboard.board

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.drawingFragment
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.PagesSteps.boardWithPages
import com.zalrorex.liveboard.board.PagesSteps.drag
import com.zalrorex.liveboard.board.PagesSteps.finish
import com.zalrorex.liveboard.board.PagesSteps.row
import com.zalrorex.liveboard.board.PagesSteps.share
import com.zalrorex.liveboard.board.PagesSteps.tap
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.widget.SwipeRevealLayout
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A finished board opens read-only: its tools are off and nothing draws, yet its pages can be browsed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinishedBoardJobTest {
    @Test
    fun aFinishedBoardOpensWithItsToolsOffAndItsPagesBrowsable() {
        // The backend is started and the account signed in before the board is built, shared and
        // finished on it.
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
        val board = boardWithPages(2)
        share(board)
        finish()
        assertTrue(DrawingManager.getBoard(board.id)!!.isFinished)

        val activity = openAsDashboard(board.id)
        val drawing = drawingFragment(activity)
        val tools = listOf(R.id.selectorButton, R.id.freeLineButton, R.id.shapeButton, R.id.eraseButton, R.id.textButton, R.id.mathButton, R.id.fillable)
        // distinct() leaves [false] only when every tool is disabled; a mix would give [false,
        // true].
        assertEquals(listOf(false), tools.map { activity.findViewById<View>(it).isEnabled }.distinct())
        drag(activity.findViewById(R.id.drawingView), 100f, 200f)
        // The drag on a finished board leaves the shown page with no actions.
        assertEquals(0, drawing.getActionsCount())

        // On a phone the tools bar stays hidden; the top bar's page picker still changes the page shown.
        assertEquals(1, drawing.getCurrentPageNumber())
        tap(activity.findViewById(R.id.page_picker_button))
        val list = activity.findViewById<RecyclerView>(R.id.pages_list)
        assertFalse(activity.findViewById<View>(R.id.add_page_button).isShown)
        // The row's drag lock keeps it from sliding open, which is how the copy and delete buttons
        // are uncovered elsewhere.
        assertTrue((row(list, 0) as SwipeRevealLayout).isDragLocked)
        tap(row(list, 0).findViewById(R.id.foreground_layout))
        // Tapping the first row shows page 0, which holds one action.
        assertEquals(0 to 1, drawing.getCurrentPageNumber() to drawing.getActionsCount())
        tap(row(list, 1).findViewById(R.id.foreground_layout))
        assertEquals(1, drawing.getCurrentPageNumber())
    }
}
