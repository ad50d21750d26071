/*
 * Keeps a board's participants and invitations in the local Room database in step with data
 * fetched from a remote session store. The download functions switch to the IO dispatcher, fetch
 * through a FirebaseClient built for the given database URL, log the outcome and wrap it in a
 * UiResponse. The participant-list download then passes the server list to
 * updateSessionParticipants, which reconciles the local rows against it. Instance methods use the
 * inherited db and return empty or null, or do nothing, when it or its DAO is missing. The
 * companion functions use Database.currentOpenDb instead, so they need no instance.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LiveData
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.converters.toParticipantEntity
import com.zalrorex.liveboard.network.data.InvitationsDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.InvitedParticipantEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ParticipantManager(context: Context) : Manager(context) {

    /**
     * Falls back to an empty list instead of null, so callers can iterate without checks.
     */
    fun getBoardParticipants(boardId: Long): List<ParticipantEntity> {
        return db?.participantDao()?.getBoardParticipants(boardId) ?: arrayListOf()
    }

    fun getSessionInvitedParticipants(drawingId: Long): LiveData<List<ContactEntity>>? {
        return db?.invitedParticipantDao()?.getSessionInvitedParticipants(drawingId)
    }

    fun getSessionInvitedEmails(drawingId: Long): LiveData<List<String>>? {
        return db?.invitedParticipantDao()?.getSessionInvitedEmails(drawingId)
    }

    /**
     * Returns null when no database is available, so observers must handle a missing LiveData.
     */
    fun getDrawingParticipantsLiveData(drawingId: Long): LiveData<List<ParticipantEntity>>? {
        return db?.participantDao()?.getBoardParticipantsLiveData(drawingId)
    }

    /**
     * Replaces all invitations for the drawing. Existing rows are deleted first, even when
     * invitationsDto is null, so a null argument just clears them.
     */
    fun applyInvitedParticipants(drawingId: Long, invitationsDto: InvitationsDto?) {
        db?.invitedParticipantDao()?.let { dao ->
            dao.delete(drawingId)

            invitationsDto?.let { invitations ->
                var invitedParticipants = arrayListOf<InvitedParticipantEntity>()

                invitations.contacts.forEach {
                    // TextUtils.isEmpty is true for both null and "", so blank entries are
                    // dropped. A contact puts its value in the constructor's fourth argument and
                    // leaves the fifth null, while an email does the reverse.
                    if (!TextUtils.isEmpty(it)) {
                        invitedParticipants.add(
                            InvitedParticipantEntity(0L, drawingId, it, it, null)
                        )
                    }
                }
                invitations.emails.forEach {
                    if (!TextUtils.isEmpty(it)) {
                        invitedParticipants.add(
                            InvitedParticipantEntity(0L, drawingId, it, null, it)
                        )
                    }
                }

                // For example, contacts ["", ""] with no emails leaves only the deletion and no
                // insert.
                if (!invitedParticipants.isEmpty())
                    dao.bulkInsert(invitedParticipants)
            }
        }
    }

    /**
     * Downloads the participant data of the current account for the session.
     * */
    suspend fun downloadCurrentParticipant(context: Context, sessionId: String, dbUrl: String): UiResponse<ParticipantDto?> {
        return withContext(Dispatchers.IO) {
            // With no current account, no request is made and a Failure with no message is
            // returned.
            val accountId = SettingsPreferencesFactory.settings.currentAccountId
                ?: return@withContext UiResponse.Failure()

            LogUtils.log("Trying to download current participant data. accountId: $accountId, sessionId: $sessionId", SessionManager::class.java)
            val firebaseClient = FirebaseClient(dbUrl)
            val downloadResponse = firebaseClient.getSessionParticipant(sessionId, accountId)

            when (downloadResponse) {
                is Success -> {
                    LogUtils.log("Download participant data succeeded", SessionManager::class.java)
                    // The payload may itself be null, as the return type allows.
                    return@withContext UiResponse.Success(downloadResponse.data)
                }

                is Failure -> {
                    LogUtils.log("Failed to download participant data. sessionId: $sessionId error: ${downloadResponse.error}", SessionManager::class.java)
                    return@withContext UiResponse.Failure()
                }
            }
        }
    }

    /**
     * Download and update the registered accounts in the current session.
     * */
    suspend fun downloadSessionParticipants(drawingId: Long, sessionId: String, dbUrl: String): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log("Trying to download session participants. sessionId = $sessionId", ParticipantManager::class.java)

            val firebaseClient = FirebaseClient(dbUrl)
            when (val downloadParticipantsResponse = firebaseClient.getSessionParticipants(sessionId)) {
                is Success -> {
                    LogUtils.log("Sessions participant downloaded. count = ${downloadParticipantsResponse.data.size}", ParticipantManager::class.java)

                    // Reconciliation runs inside the IO context, so its database calls stay off
                    // the caller's thread.
                    updateSessionParticipants(drawingId, downloadParticipantsResponse.data)
                    return@withContext UiResponse.Success(Unit)
                }
                is Failure -> {
                    LogUtils.log("Failed to download session participants. serverId = $sessionId error: ${downloadParticipantsResponse.error}", ParticipantManager::class.java)

                    // Unlike downloadCurrentParticipant, this failure carries a string resource
                    // that the UI can show.
                    return@withContext UiResponse.Failure(R.string.error_sync_members)
                }
            }
        }
    }

    /**
     * Compares the server list with a working copy of the local rows by id. A match is updated and
     * removed from the copy, a server entry with no match is inserted, and whatever remains in the
     * copy is deleted. For example, local {a, b} against server {b, c} updates b, inserts c and
     * deletes a. Each server entry scans the remaining copy, so the cost grows with both list
     * sizes.
     */
    fun updateSessionParticipants(drawingId: Long, participantsDto: List<ParticipantDto>) {
        db?.participantDao()?.let { dao ->
            var localParticipants = dao.getBoardParticipants(drawingId).toMutableList()

            var participants = participantsDto.map { it.toParticipantEntity(drawingId) }
            participants.forEach { participant ->
                // Existing participants are updated, new ones inserted
                val iterator = localParticipants.iterator()
                while (iterator.hasNext()) {
                    val lp = iterator.next()
                    if (TextUtils.equals(lp.id, participant.id)) {
                        participant.id = lp.id
                        // Removing the match keeps it out of the final delete pass. A duplicate id
                        // later in the server list then finds no local row and is inserted.
                        iterator.remove()
                        dao.update(participant)
                        // Skips the insert below and moves on to the next server participant.
                        return@forEach
                    }
                }
                dao.insert(participant)
            }

            // Local participants missing from the server list are removed
            localParticipants.forEach {
                // Deletes by drawing and id, so rows of other boards are untouched.
                dao.delete(drawingId, it.id)
            }
        }
    }

    companion object {

        fun getParticipant(drawingId: Long, userId: String): ParticipantEntity? {
            // Note that the DAO takes userId before drawingId, the reverse of this function's
            // parameters.
            return Database.currentOpenDb?.participantDao()?.getParticipant(userId, drawingId)
        }

        fun deleteBoardParticipants(drawingId: Long) {
            // Clears both participants and invitations for the drawing, and does nothing when no
            // database is open.
            Database.currentOpenDb?.let { db ->
                db.participantDao()?.deleteBoardParticipants(drawingId)
                db.invitedParticipantDao()?.delete(drawingId)
            }
        }
    }
}
