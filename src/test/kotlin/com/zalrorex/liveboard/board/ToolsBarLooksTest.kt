package com.zalrorex.liveboard.board

import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drawn
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.tap
import localbackend.LocalBackend
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The tools bar can be read: each tool shows its own icon, and the selected tool and a disabled one stand apart. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsBarLooksTest {
    @Test
    fun eachToolShowsItsOwnIconAndTheSelectedAndDisabledOnesStandApart() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
        val activity = openAsDashboard(newBoard().id)
        tap(activity, R.id.eraseButton)
        val tools = listOf(R.id.selectorButton, R.id.freeLineButton, R.id.textButton, R.id.mathButton, R.id.fillable)
            .map { drawn(activity.findViewById<View>(it)) }
        for (i in tools.indices) for (j in i + 1 until tools.size) assertFalse("tools $i and $j look the same", tools[i].sameAs(tools[j]))
        // The button's fill, between its edge and its icon.
        fun fill(id: Int) = drawn(activity.findViewById<View>(id)).let { it.getPixel(it.width / 2, it.height / 8) }
        assertNotEquals("the selected eraser looks like the others", fill(R.id.selectorButton), fill(R.id.eraseButton))
        assertNotEquals("the disabled undo looks enabled", fill(R.id.selectorButton), fill(R.id.undoButtonTool))
    }
}
