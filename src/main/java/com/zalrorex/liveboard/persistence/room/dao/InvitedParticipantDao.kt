/*
 * Stores people invited to a drawing session and reads them back as LiveData that Room refreshes
 * when the table changes. Invitees are split into plain email addresses and those linked to a
 * stored contact.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.InvitedParticipantEntity

@Dao
interface InvitedParticipantDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun bulkInsert(invitedParticipants: List<InvitedParticipantEntity>)

    @Query("SELECT _email FROM invited_participant WHERE _drawing_id = :drawingId AND _contact_id IS NULL")
    fun getSessionInvitedEmails(drawingId: Long): LiveData<List<String>>

    @Query("DELETE FROM invited_participant WHERE _drawing_id = :sessionId")
    fun delete(sessionId: Long)

    /**
     * Inner join, so an invitation whose contact id has no matching contact row is left out.
     */
    @Query("SELECT c.* FROM `invited_participant` ip JOIN contact c ON (ip._contact_id = c.server_id) WHERE ip._drawing_id = :drawingId")
    fun getSessionInvitedParticipants(drawingId: Long): LiveData<List<ContactEntity>>
}
