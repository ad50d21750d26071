/*
 * Checks that a version-43 database file for account a43 opens at version 47 with its rows
 * migrated. It first lets Database.init create the file with today's schema. It then edits the
 * file with raw SQLite: it drops the newer columns, adds the two old tables, inserts a page and
 * four actions in the old JSON form and sets the version to 43. Reopening through Database.init
 * must rename the image types, move each "ip" value into imageFileName, leave a page color null,
 * drop the old tables and report version 47.
 */
package com.zalrorex.liveboard.persistence

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {

    @Test
    fun aVersion43FileOpensAtVersion47WithItsDataMigrated() {
        val app = RuntimeEnvironment.getApplication()
        SettingsPreferencesFactory.application = app
        SettingsPreferencesFactory.settings.currentAccountId = "a43"

        // The version-43 schema: today's tables less what 43->47 adds, plus the two dropped tables.
        Database.init(app)
        // Room opens its file lazily; the query forces the file to exist, and closing it lets raw
        // SQLite edit it.
        Database.currentOpenDb!!.openHelper.writableDatabase.query("SELECT 1").close()
        Database.currentOpenDb!!.close()
        SQLiteDatabase.openDatabase(app.getDatabasePath("Account-a43").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("ALTER TABLE page DROP COLUMN color")
            db.execSQL("ALTER TABLE `action` DROP COLUMN _image_file_name")
            db.execSQL("CREATE TABLE question (_id INTEGER PRIMARY KEY, _text TEXT)")
            db.execSQL("CREATE TABLE session_answer (_id INTEGER PRIMARY KEY, _question_id INTEGER)")
            // Board 1 gets one page, number 0, which the migrated page check reads back.
            db.execSQL("INSERT INTO page (drawing_id, number, `order`, deleted) VALUES (1, 0, 0, 0)")
            // Every action lands on board 1, page 0, with createdTime 0; the order value sets the
            // row order that the checks index into.
            val insert = "INSERT INTO `action` (_action_id, _drawing_id, _page_number, _order, _data, _type, _created_time) VALUES (?, 1, 0, ?, ?, ?, 0)"
            db.execSQL(insert, arrayOf<Any>("i1", 0, """{"@":"image","id":"i1","ip":"photo.png"}""", "image"))
            db.execSQL(insert, arrayOf<Any>("g1", 1, """{"@":"local_graph","id":"g1","ip":"graph.png"}""", "local_graph"))
            db.execSQL(insert, arrayOf<Any>("l1", 2, """{"@":"lockedImage","id":"l1"}""", "lockedImage"))
            db.execSQL(insert, arrayOf<Any>("f1", 3, """{"@":"free_v2","id":"f1"}""", "free_v2"))
            // The version written into the file is what makes the next init run the upgrade from
            // 43 to 47.
            db.version = 43
        }

        Database.init(app)
        val room = Database.currentOpenDb!!
        val actions = room.actionDao().getActions(1)
        // image, local_graph and lockedImage get new type names, and free_v2 is left as it was.
        assertEquals(listOf("imageMeta", "graph", "lockedImageMeta", "free_v2"), actions.map { it.type })
        assertEquals("photo.png", actions[0].imageFileName)
        // The "@" value inside the JSON follows the new type, and the "ip" value is copied into
        // the imageFileName column.
        assertEquals("""{"@":"imageMeta","id":"i1","ip":"photo.png"}""", actions[0].data)
        assertEquals("graph.png", actions[1].imageFileName)
        // Without "ip" the row keeps its old data.
        assertEquals("""{"@":"lockedImage","id":"l1"}""", actions[2].data)
        assertNull(actions[2].imageFileName)
        // The color column added back reads null for the page written before it existed.
        assertNull(room.pageDao().getBoardAllPages(1).single().color)
        room.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE name IN ('question', 'session_answer')").use {
            // An empty cursor means both old tables were dropped.
            assertFalse(it.moveToFirst())
        }
        assertEquals(47, room.openHelper.readableDatabase.version)
    }
}
