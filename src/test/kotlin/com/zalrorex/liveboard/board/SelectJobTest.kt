/*
 * Tests the selector tool's edits by the actions they save on a new board. A rectangle is drawn,
 * then moved, copied and deleted, and the delete is undone and redone. Every check waits until the
 * board's saved list holds an exact count and then reads its newest entry. This way each step is
 * tied to the number of actions it adds: one for the first rectangle, one for the move, two for
 * the copy, and one each for the delete, the undo and the redo.
 */
package com.zalrorex.liveboard.board

import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DeleteAction
import com.zalrorex.liveboard.actions.DrawingActionRectangle
import com.zalrorex.liveboard.actions.RedoAction
import com.zalrorex.liveboard.actions.UndoAction
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.board.ToolSteps.tap
import com.zalrorex.liveboard.board.ToolSteps.tapItem
import com.zalrorex.liveboard.drawing.DrawingView
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Select, move, copy and delete an item; undo and redo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectJobTest {
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    @Test
    fun anItemIsSelectedMovedCopiedDeletedAndTheStepsUndoneAndRedone() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        // The wait's outcome is not asserted; whatever is newest after it is returned, and the
        // type cast or assertion that follows decides.
        fun last(count: Int) = ScreenDriver.waitFor { saved(board.id).size == count }.let { saved(board.id).last() }
        tap(activity, R.id.shapeButton)
        // Entry 4 of the shapes list is the rectangle, as the cast to DrawingActionRectangle
        // expects.
        tapItem(activity, R.id.shapesLayout, 4)
        drag(view, 100f to 100f, 150f to 150f, 200f to 200f)
        // A tap on the view after the drag applies the shape, which brings the saved count to 2.
        tap(view)
        val drawn = last(2) as DrawingActionRectangle

        tap(activity, R.id.selectorButton)
        // (175, 175) lies between the drawing drag's start and end points, so the tap hits the
        // rectangle and selects it.
        tap(view, 175f, 175f)
        // Dragging the selection by (100, 200) moves it; the following tap away saves the move as
        // a new rectangle whose targetId names the original.
        drag(view, 175f to 175f, 225f to 275f, 275f to 375f)
        tap(view, 350f, 650f)
        val moved = last(3) as DrawingActionRectangle
        assertEquals(drawn.id, moved.targetId)
        // A larger start and top mean the moved rectangle went right and down.
        assertTrue(moved.start > drawn.start && moved.top > drawn.top)

        // (275, 375) is where the move drag ended, so the tap lands on the moved rectangle.
        tap(view, 275f, 375f)
        tap(activity, R.id.copy)
        tap(view, 350f, 650f)
        // The count jumps from 3 to 5, so copying adds two actions; the newest is the copy, a new
        // item with no targetId, placed right of and below the moved one.
        val copy = last(5) as DrawingActionRectangle
        assertNull(copy.targetId)
        assertTrue(copy.start > moved.start && copy.top > moved.top)

        tap(view, 275f, 375f)
        tap(activity, R.id.delete)
        // The delete's targetId shows that the tap selected the copy, not the moved rectangle.
        assertEquals(copy.id, (last(6) as DeleteAction).targetId)

        val redo = activity.findViewById<View>(R.id.redoButtonTool)
        tap(activity, R.id.undoButtonTool)
        // Undo and redo are saved as actions of their own, so the count keeps rising, to 7 and
        // then 8.
        assertEquals(UndoAction::class.java, last(7).javaClass)
        // Redo is visible while an undone step is pending and hidden again once that step is
        // redone.
        assertEquals(View.VISIBLE, redo.visibility)
        tap(redo)
        assertEquals(RedoAction::class.java, last(8).javaClass)
        assertEquals(View.GONE, redo.visibility)
    }
}
