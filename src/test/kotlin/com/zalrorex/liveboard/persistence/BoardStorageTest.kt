/*
 * Checks that the board, page and action managers write a board to the account's Room database and
 * read it back intact. Before each test, the settings, preferences, REST client and log are set
 * up, a1's database file is deleted and a new one is opened. The first test writes one action of
 * each listed class and compares what the managers read back: class, id, time, a float-array field
 * and the raw type column. The second test puts in a raw row whose type is unknown. It checks that
 * the row comes back as an UnsupportedDrawingAction and that its JSON is written back unchanged.
 */
package com.zalrorex.liveboard.persistence

import android.app.Application
import com.zalrorex.liveboard.actions.*
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.ActionEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.BasicLogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardStorageTest {

    private lateinit var app: Application
    /**
     * The open Room database of account a1; the tests read raw action rows through it, below the
     * managers.
     */
    private lateinit var db: Database

    @Before
    fun openAccountDatabase() {
        app = RuntimeEnvironment.getApplication()
        BasicLogUtils.init(false)
        SettingsPreferencesFactory.application = app
        AccountPreferencesFactory.application = app
        SettingsPreferencesFactory.settings.currentAccountId = "a1"
        RetrofitClient.init(app)
        // Deleting a1's file before init means each test starts from an empty database.
        Database.deleteDatabase(app, "a1")
        Database.init(app)
        db = Database.currentOpenDb!!
    }

    @Test
    fun storesABoardWithItsPagesAndEveryActionType() {
        // A new board comes with its first page, opened by an active-page action; a second page is added.
        val boardId = (DrawingManager(app).createBoardWithActivePage("Algebra") as UiResponse.Success).data.id
        // The added page is number 1, as the page list check below expects [0, 1].
        val page = PageManager(app).addPage(boardId).number

        val types = listOf(
            DrawingActionFreeV2::class.java, DrawingActionFreeV3::class.java, DrawingActionPointDot::class.java,
            DrawingActionEraseV2::class.java, DrawingActionEraseV3::class.java, DrawingActionLine::class.java,
            DrawingActionOval::class.java, DrawingActionCircle::class.java, DrawingActionRectangle::class.java,
            DrawingActionTriangle::class.java, DrawingActionText::class.java, DrawingActionFormula::class.java,
            DrawingActionGraph::class.java, DrawingActionLockedImage::class.java, DrawingActionUrlImage::class.java,
            UndoAction::class.java, RedoAction::class.java,
            ClearAction::class.java, ClearActionV2::class.java, ActivePageAction::class.java,
            DeleteAction::class.java, DrawingActionPathShape::class.java, DrawingActionArrow::class.java
        )
        // The list holds 23 classes, one action each. Action i gets order i and createdTime 1000 +
        // i; for example, UndoAction at index 15 gets order 15 and time 1015.
        val written = types.mapIndexed { i, type ->
            ActionFactory.newAction(type).apply {
                drawingId = boardId; pageNumber = page; order = i; creatorId = "a1"; createdTime = 1000L + i
                // Only the triangle gets a field set to a non-default value, so the read-back
                // proves a float array survives storage.
                if (this is DrawingActionTriangle) vertex1 = floatArrayOf(1.5f, 2f)
            }
        }
        written.forEach { ActionManager.insertAction(it, uploaded = false) }

        assertEquals("Algebra", DrawingManager.getBoard(boardId)?.name)
        assertEquals(listOf(0, 1), PageManager.getPages(boardId).map { it.number })
        // Page 0 holds only the active-page action that came with the new board.
        assertTrue(ActionManager.getPageActions(boardId, 0).single() is ActivePageAction)
        val read = ActionManager.getPageActions(boardId, page)
        // The classes must come back in the same order they were written, which is the order
        // field.
        assertEquals(types, read.map { it.javaClass })
        assertEquals(written.map { it.id }, read.map { it.id })
        assertEquals(written.map { it.createdTime }, read.map { it.createdTime })
        assertEquals(listOf(1.5f, 2f), read.filterIsInstance<DrawingActionTriangle>().single().vertex1.toList())
        // Each raw row stores its action's name in the type column.
        assertEquals(written.map { it.name }, db.actionDao().getPageActions(boardId, page).map { it.type })
    }

    @Test
    fun anUnknownActionTypeStaysUnsupportedAndKeepsItsJson() {
        // The "@" key holds the same type name as the row's type column, and no action class reads
        // it.
        val json = """{"@":"hologram_v9","pnt":{"c":-16777216},"beam":[1,2,3]}"""
        db.actionDao().insert(ActionEntity(id = 0, actionId = "x1", drawingId = 7, pageNumber = 1,
            creatorId = "a2", type = "hologram_v9", order = 0, data = json, createdTime = 5L, uploaded = true))

        val action = ActionManager.getPageActions(7, 1).single()
        assertTrue(action is UnsupportedDrawingAction)
        assertEquals("x1", action.id)
        assertEquals(json, (action as UnsupportedDrawingAction).jsonData)
        // Stored again (as when a board is copied), the JSON it could not read is written back unchanged.
        ActionManager.insertAction(action.apply { drawingId = 8 }, uploaded = false)
        assertEquals(json, db.actionDao().getPageActions(8, 1).single().data)
    }
}
