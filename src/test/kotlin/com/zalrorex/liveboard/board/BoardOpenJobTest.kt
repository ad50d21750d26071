/*
 * Each test signs an account in against the local backend, then checks what a board shows when it
 * is opened the way the dashboard opens it. A board is created through the session task executor.
 * The first test opens the board empty and closes it. It then writes actions and a second page
 * straight through the executor's session manager, and reopens the board. It checks the page
 * shown, the action count, the picker label and pixels drawn from the view's page matrix. The
 * second test stores an empty feature tour and waits until the account has it, then opens a new
 * board and dismisses the tour.
 */
package com.zalrorex.liveboard.board

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.drawingFragment
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.BoardSteps.taskResult
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.pages.base.BaseOnBoardingFragment
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A stored board opens on its active page, showing its actions; a new board on an empty first page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoardOpenJobTest {
    /**
     * Runs before each test: the backend must be started with the app before signedIn, which signs
     * the account up on that backend.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    /** A board made as the dashboard's create drawer makes it. */
    private fun newBoard(): DrawingEntity =
        taskResult<DrawingEntity>(SessionTaskExecutor.TASK_CREATE_SESSION) {
            // The portrait create options and open type are passed together; taskResult hands back
            // the task's data and return data as a pair, and .first keeps the created entity.
            createSession(CreateBoardOptions(landscape = false), BoardOpenType.CreateBoardType.Portrait)
        }.first

    /**
     * A horizontal red line at height y, running from x 0 to 4000. Its stroke is 40 wide, so a
     * sample at half the page width lands on it for any page up to 8000 wide.
     */
    private fun line(board: DrawingEntity, page: Int, y: Float) = (ActionFactory.newAction(DrawingActionLine::class.java) as DrawingActionLine).apply {
        drawingId = board.id; pageNumber = page; startX = 0f; startY = y; endX = 4000f; endY = y
        paint = Paint().apply { color = Color.RED; strokeWidth = 40f; style = Paint.Style.STROKE }
    }

    /**
     * Renders the view's current state into a bitmap of the view's own size, so pixels can be read
     * at view coordinates.
     */
    private fun shown(view: DrawingView) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        .also { view.draw(Canvas(it)) }

    @Test
    fun aNewBoardOpensEmptyAndAStoredOneOnItsActivePageWithItsActions() {
        val board = newBoard()
        val fresh = openAsDashboard(board.id)
        assertEquals(0, drawingFragment(fresh).getCurrentPageNumber())
        assertEquals(0, drawingFragment(fresh).getActionsCount())
        // The fresh activity is finished and the looper idled before the board is changed and
        // opened again.
        fresh.finish()
        ScreenDriver.idle()

        val manager = SessionTaskExecutor.getInstance(Steps.app).sessionManager
        // The manager's calls run to completion here, before the board is reopened and reads its
        // stored state.
        runBlocking {
            manager.saveAction(line(board, 0, 100f))
            // Page 1 is added after page 0 gets its line; both later lines go on page 1, which
            // therefore holds 2 actions.
            manager.addPageAndReorder(CreatePageOptions(board.id))
            manager.saveAction(line(board, 1, 300f))
            manager.saveAction(line(board, 1, 600f))
        }
        val opened = openAsDashboard(board.id)
        val drawing = drawingFragment(opened)
        // The board reopens on page 1, and only that page's two lines count as its actions.
        assertEquals(1, drawing.getCurrentPageNumber())
        assertEquals(2, drawing.getActionsCount())
        // The picker label is the shown page counted from one, over the page count: page 1 of 2
        // pages gives "2/2".
        assertEquals("2/2", opened.findViewById<TextView>(R.id.page_picker_button).text.toString())
        val view = opened.findViewById<DrawingView>(R.id.drawingView)
        // The page's lines at y 300 and 600 are drawn where the view's page matrix puts them; y 100 is on page 0.
        val at = floatArrayOf(view.pageWidth / 2f, 300f, view.pageWidth / 2f, 600f, view.pageWidth / 2f, 100f)
        // mapPoints rewrites the array in place, as three x,y pairs in view coordinates.
        view.drawMatrix.mapPoints(at)
        val pixels = shown(view)
        // chunked(2) turns the array back into the three points: the two page-1 lines read red,
        // and y 100 reads white.
        assertEquals(listOf(Color.RED, Color.RED, Color.WHITE), at.toList().chunked(2).map { (x, y) -> pixels.getPixel(x.toInt(), y.toInt()) })
    }

    @Test
    fun aTourWithNoStepsStillShowsOverANewBoardAndCloses() {
        // The "livekit" tour is stored with the pair's number and an empty list of steps.
        LocalBackend.state.featureTours["livekit"] = 2 to emptyList()
        AccountTaskExecutor.getInstance(Steps.app).fetchFeatureTour()
        // The wait lasts until the fetched tour is on the current account, so the board can find
        // it when it opens.
        ScreenDriver.waitFor { AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.liveKitTour != null }
        val opened = openAsDashboard(newBoard().id)
        // Idling lets the tour fragment be added; single() then fails unless exactly one is
        // present.
        ScreenDriver.idle()
        val tour = opened.supportFragmentManager.fragments.filterIsInstance<BaseOnBoardingFragment>().single()
        tour.requireView().findViewById<View>(R.id.cancel_button).performClick()
        ScreenDriver.idle()
        // Once cancelled, no onboarding fragment is left, and the board stays on its first page.
        assertEquals(emptyList<Any>(), opened.supportFragmentManager.fragments.filterIsInstance<BaseOnBoardingFragment>())
        assertEquals(0, drawingFragment(opened).getCurrentPageNumber())
    }
}
