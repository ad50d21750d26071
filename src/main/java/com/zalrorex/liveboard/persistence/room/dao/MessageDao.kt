/*
 * Keeps each drawing's chat messages and exposes them as a Flow that re-emits when the table
 * changes, plus lookups for the newest stored message.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messageEntity: MessageEntity)

    /**
     * IGNORE, unlike insert, keeps an already stored message when a batch repeats it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun bulkInsert(messageEntities: List<MessageEntity>)

    @Query("SELECT * FROM message WHERE _drawing_id = :drawingId")
    fun getDrawingMessages(drawingId: Long): Flow<List<MessageEntity>>

    @Query("DELETE FROM message WHERE _drawing_id = :drawingId")
    fun delete(drawingId: Long)

    /**
     * _id is text, so the maximum comes from string comparison and can differ from the latest
     * message by _order; the result is null when the drawing has no messages.
     */
    @Query("SELECT MAX(_id) FROM message WHERE _drawing_id = :drawingId")
    fun getMaxId(drawingId: Long): String?

    @Query("SELECT MAX(_order) FROM message WHERE _drawing_id = :drawingId")
    fun getMaxOrder(drawingId: Long): Int?

    @Query("SELECT EXISTS(SELECT * FROM message WHERE _drawing_id = :drawingId) ")
    fun hasMessages(drawingId: Long): Boolean

    @Query("SELECT _id FROM message WHERE _drawing_id = :drawingId ORDER BY _order DESC LIMIT 1")
    fun getDrawingLastMessageKey(drawingId: Long): String?
}
