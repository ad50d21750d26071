/*
 * Two tests open a one-page board and work with pages through the top bar's picker and the more
 * menu. The first adds, switches, copies, deletes and reorders pages, and checks both
 * PageManager's stored order and the picker list's item count. It then applies a grid and a colour
 * from the page settings dialog, checking the stored page and the drawing fragment. The second
 * test picks a grid and cancels. It then applies only a colour, and checks that the page's
 * background type is unchanged.
 */
package com.zalrorex.liveboard.board

import android.graphics.Color
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.drawingFragment
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.PagesSteps.boardWithPages
import com.zalrorex.liveboard.board.PagesSteps.drag
import com.zalrorex.liveboard.board.PagesSteps.row
import com.zalrorex.liveboard.board.PagesSteps.tap
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Pages are added, switched, copied, deleted and reordered from the page picker; a page takes a background and grid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagesJobTest {
    /**
     * The page numbers of the board in the order PageManager returns them.
     */
    private fun pages(board: DrawingEntity) = PageManager.getPages(board.id).map { it.number }

    /**
     * Finds the dialog by its tag among the BoardFragment's children; the cast fails if it is
     * absent or not a DialogFragment.
     */
    private fun dialog(activity: FragmentActivity, tag: String) = activity.supportFragmentManager.fragments
        .filterIsInstance<BoardFragment>().single().childFragmentManager.findFragmentByTag(tag) as DialogFragment

    @Test
    fun thePickerAddsSwitchesCopiesDeletesAndReordersPagesAndAPageTakesABackgroundAndGrid() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
        val board = boardWithPages(1)
        val activity = openAsDashboard(board.id)
        val drawing = drawingFragment(activity)
        tap(activity.findViewById(R.id.page_picker_button))
        val list = activity.findViewById<RecyclerView>(R.id.pages_list)
        assertTrue(list.isShown)

        // Add: the new page follows the current one and opens.
        tap(activity.findViewById(R.id.add_page_button))
        // Both the stored pages and the list's item count are awaited, so the list has rows for
        // each page before it is used.
        assertTrue(ScreenDriver.waitFor { pages(board).size == 2 && list.adapter!!.itemCount == 2 })
        val (first, second) = pages(board)
        // After the add, the shown page becomes the new second page.
        assertTrue(ScreenDriver.waitFor { drawing.getCurrentPageNumber() == second })
        // Switch: a tap on the first row shows that page.
        tap(row(list, 0).findViewById(R.id.foreground_layout))
        assertEquals(first, drawing.getCurrentPageNumber())

        // Copy: the row slides left to uncover its buttons; the copy comes right after the original.
        drag(row(list, 0), -400f, 0f, fractionX = 0.9f)
        tap(row(list, 0).findViewById(R.id.copy_button))
        assertTrue(ScreenDriver.waitFor { pages(board).size == 3 && list.adapter!!.itemCount == 3 })
        val copy = pages(board)[1]
        // The copy sits between the original and the second page, at index 1.
        assertEquals(listOf(first, copy, second), pages(board))

        // Delete the original.
        drag(row(list, 0), -400f, 0f, fractionX = 0.9f)
        tap(row(list, 0).findViewById(R.id.delete_button))
        // The copy and the second page remain, in that order.
        assertTrue(ScreenDriver.waitFor { pages(board) == listOf(copy, second) && list.adapter!!.itemCount == 2 })

        // Reorder: a long press picks the first row up, and it is dropped below the second.
        drag(row(list, 0), 0f, row(list, 0).height * 1.5f, holdMillis = 700)
        // The copy and the second page swap places.
        assertTrue(ScreenDriver.waitFor { pages(board) == listOf(second, copy) })

        // Background and grid, from the more menu's page settings.
        tap(activity.findViewById(R.id.more_menu_button))
        // The latest dialog is the menu the more button opened.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bgAndGrids))
        val settings = dialog(activity, "PageSettingsDialog").requireDialog()
        // Grid row 1 is chosen first, then colour row 2, and only Apply commits them.
        tap(row(settings.findViewById(R.id.page_grid_recycler_view), 1))
        tap(row(settings.findViewById(R.id.colors_recycler_view), 2))
        tap(settings.findViewById(R.id.apply_button))
        val page = PageManager.getPages(board.id).single { it.number == drawing.getCurrentPageNumber() }
        // The wait lasts until the stored page's background type reads "GRID".
        assertTrue(ScreenDriver.waitFor { PageManager(Steps.app).getBoardPage(board.id, page.number)?.backgroundType == "GRID" })
        val stored = PageManager(Steps.app).getBoardPage(board.id, page.number)!!
        // The OR sets the alpha byte to full, so the palette entry is compared as opaque:
        // 0x00EEDDCC or Color.BLACK gives 0xFFEEDDCC.
        assertEquals(Steps.app.resources.getIntArray(R.array.background_color_group)[2] or Color.BLACK, Color.parseColor(stored.color))
        // The drawing fragment shows the same type and colour as the stored page.
        assertEquals("GRID" to Color.parseColor(stored.color), drawing.getBackgroundType() to drawing.getBackgroundColor())
        // Apply also closes the dialog.
        assertTrue(!settings.isShowing)
    }

    @Test
    fun aGridPickedAndCancelledIsNotAppliedByALaterApply() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
        val board = boardWithPages(1)
        val activity = openAsDashboard(board.id)
        val drawing = drawingFragment(activity)
        // The shown page's number and its background type are kept from before any settings
        // change.
        val number = drawing.getCurrentPageNumber()
        val before = drawing.getBackgroundType()

        // The grid is picked, then the dialog is cancelled.
        tap(activity.findViewById(R.id.more_menu_button))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bgAndGrids))
        val first = dialog(activity, "PageSettingsDialog").requireDialog()
        tap(row(first.findViewById(R.id.page_grid_recycler_view), 1))
        // Cancel closes the dialog without applying the grid.
        tap(first.findViewById(R.id.cancel_button))
        assertTrue(!first.isShowing)

        // Reopened, only a colour is picked and applied: the page keeps its grid setting.
        tap(activity.findViewById(R.id.more_menu_button))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bgAndGrids))
        val second = dialog(activity, "PageSettingsDialog").requireDialog()
        tap(row(second.findViewById(R.id.colors_recycler_view), 2))
        tap(second.findViewById(R.id.apply_button))
        // The colour awaited is the palette's entry 2, made opaque.
        val colour = Steps.app.resources.getIntArray(R.array.background_color_group)[2] or Color.BLACK
        // The wait lasts until the stored colour, parsed from its string, matches the applied one.
        assertTrue(ScreenDriver.waitFor { PageManager(Steps.app).getBoardPage(board.id, number)?.color?.let(Color::parseColor) == colour })
        // The stored and the shown background type both keep the value from before the cancelled
        // grid.
        assertEquals(before to before, PageManager(Steps.app).getBoardPage(board.id, number)!!.backgroundType to drawing.getBackgroundType())
    }
}
