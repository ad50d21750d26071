/*
 * Base class for managers that hands out the Room database only while the open database belongs to
 * the account that was current when the manager was built.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

abstract class Manager(internal val context: Context) {
        protected val accountId = SettingsPreferencesFactory.settings.currentAccountId

        /**
         * The account id is read once at construction, so after an account switch this returns
         * null and every db?-guarded call silently does nothing.
         */
        internal val db
                get() = Database.currentOpenDb
                        ?.takeIf { Database.openDbAccountId == accountId }

}
