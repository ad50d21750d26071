/*
 * A pen stroke is drawn across the page, and the eraser is dragged across it. The test checks the
 * stored action types and the pixels on and off the erased spot. It then asks to clear the page,
 * and checks that nothing is stored until the confirmation's primary button is tapped. After that
 * tap a ClearAction is stored and the stroke's pixels turn white.
 */
package com.zalrorex.liveboard.board

import android.graphics.Color
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.DrawingActionEraseV3
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.drawingFragment
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.drawn
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.board.ToolSteps.tap
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.drawing.DrawingView
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Erase; clear the page, with its confirmation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EraseJobTest {
    /**
     * Runs before each test: the backend is started and the account signed in on it.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    @Test
    fun theEraserTakesOutWhatItCrossesAndClearingEmptiesThePageOnceConfirmed() {
        // The dashboard fetches the supported versions at its start; clearing picks its action by them.
        SyncTaskExecutor.getInstance(Steps.app).getSupportedVersionDetails()
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        // The default tool draws a horizontal stroke at y 300 from x 50 to 350.
        drag(view, 50f to 300f, 150f to 300f, 250f to 300f, 350f to 300f)
        tap(activity, R.id.eraseButton)
        // The eraser is dragged down at x 200 from y 200 to 400, so it crosses the stroke at (200,
        // 300).
        drag(view, 200f to 200f, 200f to 260f, 200f to 340f, 200f to 400f)
        ScreenDriver.waitFor { saved(board.id).size == 3 }
        // The first saved action is dropped, and the rest are compared as a set, so the order of
        // the stroke and the erase does not matter.
        assertEquals(setOf(DrawingActionFreeV3::class.java, DrawingActionEraseV3::class.java), saved(board.id).drop(1).map { it.javaClass }.toSet())
        assertEquals(Color.WHITE, drawn(view).getPixel(200, 300))
        // At x 100, away from the eraser's path, the stroke still shows.
        assertNotEquals(Color.WHITE, drawn(view).getPixel(100, 300))

        tap(activity, R.id.eraseButton)
        tap(activity, R.id.clearButton)
        // The confirmation is looked up in the child fragments of the drawing fragment's parent;
        // single() fails unless there is exactly one dialog.
        val confirmation = drawingFragment(activity).parentFragment!!.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        // The count is still 3 here: the clear is stored only once it is confirmed.
        assertEquals(3, saved(board.id).size)
        tap(confirmation.requireView().findViewById(R.id.primary_button))
        ScreenDriver.waitFor { saved(board.id).size == 4 }
        assertEquals(ClearAction::class.java, saved(board.id).last().javaClass)
        assertEquals(Color.WHITE, drawn(view).getPixel(100, 300))
    }
}
