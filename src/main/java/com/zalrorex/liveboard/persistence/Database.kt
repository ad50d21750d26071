/*
 * Keeps one Room database open per account. init reads the current account ID from preferences,
 * picks a file named for that account or the shared "liveboard" file, and stores the open instance
 * in currentOpenDb together with the account ID it belongs to in openDbAccountId. The first time
 * an account is used, an existing no-account file is renamed to that account's name so its data
 * carries over. init and deleteDatabase are synchronized on the companion and are the only writers
 * of both volatile fields, so the open instance changes only when one of them runs.
 */
package com.zalrorex.liveboard.persistence

import android.app.Application
import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.zalrorex.liveboard.persistence.dao.ActionDao
import com.zalrorex.liveboard.persistence.dao.ContactDao
import com.zalrorex.liveboard.persistence.dao.DrawingDao
import com.zalrorex.liveboard.persistence.dao.GroupContactDao
import com.zalrorex.liveboard.persistence.dao.GroupDao
import com.zalrorex.liveboard.persistence.dao.InvitedParticipantDao
import com.zalrorex.liveboard.persistence.dao.MessageDao
import com.zalrorex.liveboard.persistence.dao.PageDao
import com.zalrorex.liveboard.persistence.dao.ParticipantDao
import com.zalrorex.liveboard.persistence.dao.QuestionDao
import com.zalrorex.liveboard.persistence.dao.RecordingDao
import com.zalrorex.liveboard.persistence.entity.ActionEntity
import com.zalrorex.liveboard.persistence.entity.AnswerEntity
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.persistence.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.entity.GroupContactEntity
import com.zalrorex.liveboard.persistence.entity.GroupEntity
import com.zalrorex.liveboard.persistence.entity.InvitedParticipantEntity
import com.zalrorex.liveboard.persistence.entity.MessageEntity
import com.zalrorex.liveboard.persistence.entity.PageEntity
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.entity.QuestionEntity
import com.zalrorex.liveboard.persistence.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.entity.RecordingStatusConverter
import com.zalrorex.liveboard.persistence.entity.RecordingTypeConverter
import com.zalrorex.liveboard.persistence.entity.RecordingUploadStateConverter

/**
 * The schema version must match the migrations from RoomMigration, because both builders below add
 * only those migrations and no destructive fallback.
 */
@androidx.room.Database(
    entities = [
        ActionEntity::class,
        ContactEntity::class,
        DrawingEntity::class,
        GroupEntity::class,
        MessageEntity::class,
        PageEntity::class,
        GroupContactEntity::class,
        ParticipantEntity::class,
        RecordingEntity::class,
        InvitedParticipantEntity::class,
        QuestionEntity::class,
        AnswerEntity::class
    ],
    version = 40,
    exportSchema = false
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(RecordingTypeConverter::class, RecordingStatusConverter::class, RecordingUploadStateConverter::class)
abstract class Database: RoomDatabase() {
    /**
     * Room generates the implementations of these DAO accessors; each one works on the instance
     * returned by init.
     */
    abstract fun pageDao(): PageDao
    abstract fun drawingDao(): DrawingDao
    abstract fun actionDao(): ActionDao
    abstract fun contactDao(): ContactDao
    abstract fun groupDao(): GroupDao
    abstract fun messageDao(): MessageDao
    abstract fun groupContactDao(): GroupContactDao
    abstract fun participantDao(): ParticipantDao
    abstract fun recordingDao(): RecordingDao
    abstract fun invitedParticipantDao(): InvitedParticipantDao
    abstract fun questionDao(): QuestionDao

    companion object {
        private const val NO_ACCOUNT_DB_NAME = "liveboard"

        /**
         * Volatile lets any thread see the latest instance, while the private setter keeps writes
         * inside the synchronized functions.
         */
        @Volatile
        var currentOpenDb: Database? = null
            private set

        @Volatile
        var openDbAccountId: String? = null
            private set

        @Synchronized
        fun init(context: Context) {
            val appContext = context.applicationContext as Application
            val currentAccountId = GeneralPreferences.CURRENT_ACCOUNT.get(appContext)
            // For example, account "a1" gives "Account-a1", and no account gives "liveboard".
            val dbName = if (currentAccountId == null) NO_ACCOUNT_DB_NAME
                         else getAccountDbName(currentAccountId)

            // When an account is active, move an existing no-account database file to the account's name,
            // unless the account already has its own database file
            if (currentAccountId != null) {
                val noAccountDbFile = appContext.getDatabasePath(NO_ACCOUNT_DB_NAME)
                // The move happens only when the account has no file yet, so an account's existing
                // data is never overwritten by the no-account file.
                if (noAccountDbFile.exists() && !appContext.getDatabasePath(dbName).exists()) {
                    // A null openDbAccountId means any open instance is on the no-account file, so
                    // it has to be closed before that file can be moved.
                    if (openDbAccountId == null) {
                        // Close existing DB connection so file can be accessed
                        currentOpenDb?.close()
                        currentOpenDb = null
                        openDbAccountId = null
                    } else {
                        // Build and immediately close the no-account database before renaming it
                        Room.databaseBuilder(appContext, Database::class.java, NO_ACCOUNT_DB_NAME)
                            .addMigrations(*RoomMigration.getMigrationsArray())
                            .build().close()
                    }
                    val newDbFile = appContext.getDatabasePath(dbName)
                    // The builder below then opens the moved file under the account's name.
                    noAccountDbFile.renameTo(newDbFile)
                }
            }

            val currentDb = currentOpenDb
            // A closed or missing instance falls through and is rebuilt, which also covers the
            // instance cleared during the move above.
            if (currentDb != null && currentDb.isOpen) {
                // Calling again for the same account reuses the open instance without building a
                // new one.
                if (currentAccountId == openDbAccountId) {
                    return
                }
                // When the account differs, the old connection is closed before the field is
                // replaced, so no earlier instance stays open.
                currentOpenDb!!.close()
            }

            // Set before building, so once init returns both fields describe the same account.
            openDbAccountId = currentAccountId

            currentOpenDb = Room.databaseBuilder(appContext, Database::class.java, dbName)
                .addMigrations(*RoomMigration.getMigrationsArray())
                .allowMainThreadQueries()
                .build()
        }

        /**
         * Deletes the database for the given account ID.
         * If the account is currently the active account, closes the connection first.
         */
        @Synchronized
        fun deleteDatabase(context: Context, accountId: String?): Boolean {
            val dbName = if (accountId != null) getAccountDbName(accountId) else NO_ACCOUNT_DB_NAME
            // A null accountId also matches when the no-account database is open, or when nothing
            // is open at all. Clearing both fields makes the next init build a fresh instance.
            if (accountId == openDbAccountId) {
                currentOpenDb?.close()
                openDbAccountId = null
                currentOpenDb = null
            }
            // Returns true only if the file was deleted.
            return context.deleteDatabase(dbName)
        }

        private fun getAccountDbName(accountId: String): String = "Account-$accountId"
    }
}
