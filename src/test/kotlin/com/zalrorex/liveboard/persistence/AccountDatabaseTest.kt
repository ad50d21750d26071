package com.zalrorex.liveboard.persistence

import android.app.Application
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountDatabaseTest {

    @Test
    fun opensTheSignedInAccountsDatabaseSwitchesAndDeletesOnSignOut() {
        val app = RuntimeEnvironment.getApplication()
        SettingsPreferencesFactory.application = app
        val settings = SettingsPreferencesFactory.settings

        // Before sign-in the app works on the account-less file.
        settings.currentAccountId = null
        Database.init(app)
        Database.currentOpenDb!!.groupDao().insert(GroupEntity(serverId = "g1", name = "Math"))

        // Signing in takes that file over as the account's own.
        settings.currentAccountId = "a1"
        Database.init(app)
        assertEquals("a1", Database.openDbAccountId)
        assertFalse(app.getDatabasePath("liveboard").exists())
        assertTrue(app.getDatabasePath("Account-a1").exists())
        assertEquals("Math", Database.currentOpenDb!!.groupDao().getGroup("g1")?.name)

        // Another account gets a database of its own.
        settings.currentAccountId = "a2"
        Database.init(app)
        assertEquals("a2", Database.openDbAccountId)
        assertNull(Database.currentOpenDb!!.groupDao().getGroup("g1"))

        // Back to the first account: its data is still there.
        settings.currentAccountId = "a1"
        Database.init(app)
        assertEquals("Math", Database.currentOpenDb!!.groupDao().getGroup("g1")?.name)

        // Signing out deletes the open account's file and closes it.
        assertTrue(Database.deleteDatabase(app, "a1"))
        assertNull(Database.currentOpenDb)
        assertFalse(app.getDatabasePath("Account-a1").exists())
        assertTrue(app.getDatabasePath("Account-a2").exists())
    }

    @Test
    fun signingBackInAfterUseWithoutAnAccountKeepsTheAccountsData() {
        val app = RuntimeEnvironment.getApplication()
        SettingsPreferencesFactory.application = app
        val settings = SettingsPreferencesFactory.settings
        settings.currentAccountId = "a1"
        Database.init(app)
        Database.currentOpenDb!!.groupDao().insert(GroupEntity(serverId = "g1", name = "Math"))

        // Used without an account, then signed in to a1 again: a1's own file is not replaced.
        settings.currentAccountId = null
        Database.init(app)
        Database.currentOpenDb!!.groupDao().insert(GroupEntity(serverId = "g2", name = "Art"))
        settings.currentAccountId = "a1"
        Database.init(app)
        assertEquals("Math", Database.currentOpenDb!!.groupDao().getGroup("g1")?.name)
    }
}
