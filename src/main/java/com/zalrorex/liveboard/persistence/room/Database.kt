/*
 * Room database for the app, kept as one file per account: "Account-" plus the account id, or
 * "liveboard" when settings hold no current account. The companion owns the single open instance
 * and the account it was opened for. init opens the instance or swaps it to match the current
 * account, and deleteDatabase drops it before removing that account's file. Both run under a lock
 * on the companion, so checking the open instance and swapping it never interleave.
 */
package com.zalrorex.liveboard.persistence.room

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.zalrorex.liveboard.persistence.room.dao.ActionDao
import com.zalrorex.liveboard.persistence.room.dao.ContactDao
import com.zalrorex.liveboard.persistence.room.dao.DrawingDao
import com.zalrorex.liveboard.persistence.room.dao.GroupContactDao
import com.zalrorex.liveboard.persistence.room.dao.GroupDao
import com.zalrorex.liveboard.persistence.room.dao.InvitedParticipantDao
import com.zalrorex.liveboard.persistence.room.dao.MessageDao
import com.zalrorex.liveboard.persistence.room.dao.PageDao
import com.zalrorex.liveboard.persistence.room.dao.ParticipantDao
import com.zalrorex.liveboard.persistence.room.dao.RecordingDao
import com.zalrorex.liveboard.persistence.room.entity.ActionEntity
import com.zalrorex.liveboard.persistence.room.entity.BoardConfigurationConverter
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.room.entity.GroupContactEntity
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity
import com.zalrorex.liveboard.persistence.room.entity.InvitedParticipantEntity
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatusConverter
import com.zalrorex.liveboard.persistence.room.entity.RecordingTypeConverter
import com.zalrorex.liveboard.persistence.room.entity.RecordingUploadStateConverter
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.toIntArray

@androidx.room.Database(exportSchema = false, version = 47, entities = [
    ActionEntity::class, ContactEntity::class, DrawingEntity::class, GroupEntity::class,
    MessageEntity::class, PageEntity::class, GroupContactEntity::class, ParticipantEntity::class,
    RecordingEntity::class, InvitedParticipantEntity::class])
@TypeConverters(RecordingTypeConverter::class, RecordingStatusConverter::class, RecordingUploadStateConverter::class,
    BoardConfigurationConverter::class)
abstract class Database: RoomDatabase() {
    companion object {
        private const val NO_ACCOUNT_DB_NAME = "liveboard"
        private fun getAccountDbName(accountId: String): String {
            return "Account-$accountId"
        }

        /**
         * Volatile so threads reading the instance outside the lock see the latest one; only the
         * companion can assign it.
         */
        @Volatile
        var currentOpenDb: Database? = null
            private set

        /**
         * Account the open instance belongs to; null means the account-less file, or no instance
         * at all.
         */
        @Volatile
        var openDbAccountId: String? = null
            private set

        fun init(context: Context) = synchronized(this) {
            val context = context.applicationContext as Application
            val accountId = SettingsPreferencesFactory.settings.currentAccountId
            val databaseName = accountId?.let(Companion::getAccountDbName) ?: NO_ACCOUNT_DB_NAME

            val migrations = RoomMigration.getMigrations()
            // With an account present, the account-less database file is moved over to the account's name,
            // unless the account already has its own database file.
            if (accountId != null && context.getDatabasePath(NO_ACCOUNT_DB_NAME).exists() &&
                !context.getDatabasePath(databaseName).exists()) {
                // A null openDbAccountId means the open instance, if any, is on the account-less
                // file, so it is closed before that file is renamed; otherwise a Room instance
                // over the account-less file is built with the migrations and closed before the
                // rename.
                if (openDbAccountId == null) {
                    currentOpenDb?.close()
                    currentOpenDb = null
                    openDbAccountId = null
                } else {
                    Room.databaseBuilder(
                        context = context,
                        klass = Database::class.java,
                        name = NO_ACCOUNT_DB_NAME
                    ).addMigrations(*migrations).build().close()
                }
                context.getDatabasePath(NO_ACCOUNT_DB_NAME).renameTo(context.getDatabasePath(databaseName))
            }

            // Reopens when there is no instance, when it was closed, or when it belongs to another
            // account; a still-open instance of another account is closed first.
            if (currentOpenDb == null || !currentOpenDb!!.isOpen || accountId != openDbAccountId) {
                if (currentOpenDb?.isOpen == true) currentOpenDb?.close()
                // Every version below the first listed migration's start version is recreated from
                // scratch instead of migrated; for example, a start of 30 gives 0..29, so a file
                // at version 12 is wiped. migrations must not be empty, since first() throws.
                val versionsUpToMigration = (0 until migrations.first().startVersion).toIntArray()
                openDbAccountId = accountId
                currentOpenDb = Room.databaseBuilder(
                    context = context,
                    klass = Database::class.java,
                    name = databaseName
                ).addMigrations(*migrations)
                .fallbackToDestructiveMigrationFrom(*versionsUpToMigration)
                .allowMainThreadQueries()
                .build()
            }
        }

        /**
         * Passing null targets the account-less file; when the account matches the open one (null
         * matching null), the instance is closed first. Returns the result of
         * Context.deleteDatabase.
         */
        fun deleteDatabase(context: Context, accountId: String?): Boolean = synchronized(this) {
            val databaseName = accountId?.let(Companion::getAccountDbName) ?: NO_ACCOUNT_DB_NAME
            if (accountId == openDbAccountId) {
                currentOpenDb?.close()
                openDbAccountId = null
                currentOpenDb = null
            }
            context.deleteDatabase(databaseName)
        }
    }

    /**
     * Room implements each DAO accessor for this database class.
     */
    abstract fun groupDao(): GroupDao
    abstract fun groupContactDao(): GroupContactDao
    abstract fun pageDao(): PageDao
    abstract fun actionDao(): ActionDao
    abstract fun drawingDao(): DrawingDao
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun participantDao(): ParticipantDao
    abstract fun recordingDao(): RecordingDao
    abstract fun invitedParticipantDao(): InvitedParticipantDao
}
