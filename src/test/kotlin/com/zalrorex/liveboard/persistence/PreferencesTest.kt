/*
 * Checks that values written through the settings and account preference objects read back
 * unchanged, under Robolectric with a plain Application. Both preference factories are given the
 * application before their preference objects are first read. The settings' current account id
 * decides which account getCurrentAccount returns. The test switches that id to choose the account
 * it writes, then shows that a second id starts from empty values and that deleteAccount clears
 * the first account's token.
 */
package com.zalrorex.liveboard.persistence

import android.app.Application
import com.zalrorex.liveboard.persistence.models.BaseConfiguration
import com.zalrorex.liveboard.persistence.models.BoardsConfiguration
import com.zalrorex.liveboard.persistence.models.CreateConfiguration
import com.zalrorex.liveboard.persistence.models.CreatePDFBoardConfiguration
import com.zalrorex.liveboard.persistence.models.ExportPDFConfiguration
import com.zalrorex.liveboard.persistence.models.WarningConfiguration
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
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
class PreferencesTest {

    @Test
    fun accountAndSettingsKeepWhatTheAppWrites() {
        // Both factories get this application before settings and accountsPreferences are read on
        // the next lines.
        val app = RuntimeEnvironment.getApplication()
        SettingsPreferencesFactory.application = app
        AccountPreferencesFactory.application = app
        val settings = SettingsPreferencesFactory.settings
        val accounts = AccountPreferencesFactory.accountsPreferences

        // With no current account id, getCurrentAccount yields null; this empty case is checked
        // before any account is chosen.
        settings.currentAccountId = null
        assertNull(accounts.getCurrentAccount())

        // Once the id is a1, getCurrentAccount returns an account object for a1 even though
        // nothing has been stored for it yet, and the non-null assertion on the next line relies
        // on that.
        settings.currentAccountId = "a1"
        accounts.getCurrentAccount()!!.apply {
            authToken = "Bearer t1"
            isSubscriptionTrial = true
            isSubscriptionFree = false
            maxBoardsCount = 20
            subscriptionFeatures = listOf("voice", "pdf")
            // The configuration is nested: board creation allows 10 with 3 used and is switched
            // on, PDF board creation allows 1 and PDF export allows 2. Only the create limit, its
            // enabled flag and the export limit are read back below.
            boardsConfiguration = BoardsConfiguration(
                create = CreateConfiguration(limit = 10, count = 3).apply { isEnabled = true },
                edit = BaseConfiguration(), delete = BaseConfiguration(), move = BaseConfiguration(),
                warning = WarningConfiguration(true, false),
                createPDF = CreatePDFBoardConfiguration(create = CreateConfiguration(1, 0)),
                exportPDF = ExportPDFConfiguration(create = CreateConfiguration(2, 0))
            )
        }
        // The colour is compared as the same int below, so any change to the value on the way
        // through storage would fail the test.
        settings.markerColor = 0x112233
        settings.sortType = "ALPHABETICAL"
        settings.isAccountRequired = false

        // Read back from fresh objects on the same files.
        val account = accounts.getAccount("a1")
        assertEquals("Bearer t1", account.authToken)
        assertTrue(account.isSubscriptionTrial)
        assertFalse(account.isSubscriptionFree)
        assertEquals(20, account.maxBoardsCount)
        // assertEquals on lists compares element by element, so the features must come back in the
        // same order.
        assertEquals(listOf("voice", "pdf"), account.subscriptionFeatures)
        // The !! fails the test if the stored board configuration does not come back.
        val create = account.boardsConfiguration!!.create
        assertEquals(10, create.limit)
        assertTrue(create.isEnabled)
        assertEquals(2, account.boardsConfiguration!!.exportPDF.create.limit)
        assertEquals("a1", settings.currentAccountId)
        assertEquals(0x112233, settings.markerColor)
        assertEquals("ALPHABETICAL", settings.sortType)
        assertFalse(settings.isAccountRequired)

        // Another account starts from the defaults; deleting an account drops its values.
        settings.currentAccountId = "a2"
        // getCurrentAccount follows the settings id at once: after the switch it returns an
        // account whose id is a2 and whose token is null, since nothing was written for a2.
        assertEquals("a2", accounts.getCurrentAccount()!!.accountId)
        assertNull(accounts.getCurrentAccount()!!.authToken)
        // After deleteAccount, getAccount still returns an object for a1, but its token is null,
        // so deletion shows up as a return to defaults.
        accounts.deleteAccount("a1")
        assertNull(accounts.getAccount("a1").authToken)
    }
}
