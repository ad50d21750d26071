/*
 * Keeps the invitations for each drawing session. Invitations linked to a contact by server id
 * come back as ContactEntity through a join. Invitations without a contact id come back as plain
 * email addresses.
 */
package com.zalrorex.liveboard.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.persistence.entity.InvitedParticipantEntity

@Dao
abstract class InvitedParticipantDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun bulkInsert(invitedParticipants: List<InvitedParticipantEntity>)

    /**
     * Removes every invitation of the given drawing.
     */
    @Query("DELETE FROM invited_participant WHERE _drawing_id = :sessionId")
    abstract fun delete(sessionId: Long)

    @Query("DELETE FROM invited_participant")
    abstract fun deleteAll()

    /**
     * The inner join drops invitations whose contact is not in the contact table.
     */
    @Query("SELECT c.* FROM `invited_participant` ip JOIN contact c ON (ip._contact_id = c._server_id) WHERE ip._drawing_id = :drawingId")
    abstract fun getSessionInvitedParticipants(drawingId: Long): List<ContactEntity>

    @Query("SELECT _email FROM invited_participant WHERE _drawing_id = :drawingId AND _contact_id IS NULL")
    abstract fun getSessionInvitedEmails(drawingId: Long): List<String>
}
