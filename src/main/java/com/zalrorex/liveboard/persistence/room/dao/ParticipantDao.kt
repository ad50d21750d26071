/*
 * Tracks who is in a board session and returns them either once as a list or as LiveData that Room
 * updates when the table changes. Rows are matched by participant id together with drawing id.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity

@Dao
interface ParticipantDao {
    /**
     * Uses the default ABORT strategy, so inserting a participant that conflicts with a stored row
     * throws.
     */
    @Insert
    fun insert(participantEntity: ParticipantEntity)

    @Query("SELECT * FROM participant WHERE drawing_id = :drawingId")
    fun getBoardParticipants(drawingId: Long): List<ParticipantEntity>

    @Query("SELECT * FROM participant WHERE drawing_id = :drawingId")
    fun getBoardParticipantsLiveData(drawingId: Long): LiveData<List<ParticipantEntity>>

    /**
     * A null id compares as NULL in SQL, so nothing is deleted.
     */
    @Query("DELETE FROM participant WHERE id = :id AND drawing_id = :drawingId")
    fun delete(drawingId: Long, id: String?)

    @Query("DELETE FROM participant WHERE drawing_id = :drawingId")
    fun deleteBoardParticipants(drawingId: Long)

    @Update
    fun update(participantEntity: ParticipantEntity)

    @Query("SELECT * FROM participant WHERE id = :id AND drawing_id = :drawingId")
    fun getParticipant(id: String?, drawingId: Long): ParticipantEntity?
}
