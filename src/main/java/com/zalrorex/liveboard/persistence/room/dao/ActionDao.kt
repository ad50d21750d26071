/*
 * Room data access for the `action` table, keyed by drawing (also called board) id and mostly
 * ordered by `_order`. The type queries let Room expand a vararg into an SQL IN list. Upload
 * tracking uses `_uploaded`, where 0 means pending, 1 means sent, and NULL counts as sent for the
 * last-uploaded lookup but is also reported by hasOldUploadableAction. Orders are marked in bulk
 * by an order threshold.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.room.entity.ActionEntity

@Dao
interface ActionDao {
    /**
     * Returns the drawing's actions on every page.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId ORDER BY _order")
    fun getActions(drawingId: Long): List<ActionEntity>

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber ORDER BY _order")
    fun getPageActions(drawingId: Long, pageNumber: Int): List<ActionEntity>

    /**
     * Three overloads share this name, narrowing by type alone, by drawing, or by drawing and
     * page.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _type IN (:type) ORDER BY _order")
    fun getActionsByType(drawingId: Long, vararg type: String): List<ActionEntity>

    @Query("SELECT * FROM `action` WHERE _type IN (:type) ORDER BY _order")
    fun getActionsByType(vararg type: String): List<ActionEntity>

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber AND _type IN (:type) ORDER BY _order")
    fun getActionsByType(drawingId: Long, pageNumber: Int, vararg type: String): List<ActionEntity>

    /**
     * Picks the latest by creation time, not by `_order`; null when no row matches.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber AND _type = :type ORDER BY _created_time DESC LIMIT 1")
    fun getLastActionByType(drawingId: Long, pageNumber: Int, type: String): ActionEntity?

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _type = :type ORDER BY _order DESC LIMIT 1")
    fun getLastActionByType(drawingId: Long, type: String?): ActionEntity?

    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _uploaded = 0 LIMIT :limit")
    fun getNotUploadedActions(boardId: Long, limit: Int): List<ActionEntity>

    /**
     * Same filter as the overload above it, without a row limit.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _uploaded = 0")
    fun getNotUploadedActions(boardId: Long): List<ActionEntity>

    /**
     * Null when the drawing has no action with that id.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _action_id = :actionId")
    fun getAction(boardId: Long, actionId: String): ActionEntity?

    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND (_uploaded = 1 OR _uploaded IS NULL) ORDER BY _order DESC LIMIT 1")
    fun getLastUploadedAction(boardId: Long): ActionEntity?

    @Query("SELECT MAX(_created_time) FROM `action` WHERE _drawing_id = :drawingId")
    fun getLatestCreatedActionTime(drawingId: Long): Long

    /**
     * Types listed in exclude are skipped, for example passing one type ignores that type's newest
     * row.
     */
    @Query("SELECT MAX(_created_time) FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber AND _type NOT IN (:exclude)")
    fun getLatestCreatedActionTime(drawingId: Long, pageNumber: Int, vararg exclude: String): Long

    /**
     * REPLACE means a row that clashes on a unique key is deleted and the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun bulkInsert(actionEntities: List<ActionEntity>)

    /**
     * Matches by primary key; nothing changes if that row is not stored.
     */
    @Update
    fun update(actionEntity: ActionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(actionEntity: ActionEntity)

    /**
     * Marks one action as sent, leaving the rest untouched.
     */
    @Query("UPDATE `action` SET _uploaded = 1 WHERE _drawing_id = :boardId AND _action_id = :actionId")
    fun updateActionUploaded(boardId: Long, actionId: String)

    /**
     * Together with updateActionsUploadedTill, this splits a drawing at one order: with 10, orders
     * 11 and up become 0 here and orders up to 10 become 1 there.
     */
    @Query("UPDATE `action` SET _uploaded = 0 WHERE _drawing_id = :boardId AND _order > :afterOrder")
    fun updateActionsNotUploadedAfter(boardId: Long, afterOrder: Int)

    @Query("UPDATE `action` SET _uploaded = 1 WHERE _drawing_id = :boardId AND _order <= :tillTheOrder")
    fun updateActionsUploadedTill(boardId: Long, tillTheOrder: Int)

    /**
     * Fills the creator only where it is NULL, across all drawings; existing creators are kept.
     */
    @Query("UPDATE `action` SET _creator_id = :creatorId WHERE _creator_id IS NULL")
    fun updateCreatorId(creatorId: String)

    /**
     * Deletes by primary key.
     */
    @Delete
    fun delete(actionEntity: ActionEntity)

    /**
     * Null when the drawing has no actions.
     */
    @Query("SELECT MAX(_order) FROM `action` WHERE _drawing_id = :drawingId")
    fun getMaxOrder(drawingId: Long): Int?

    @Query("DELETE FROM `action` WHERE _drawing_id = :drawingId")
    fun deleteDrawingActions(drawingId: Long)

    /**
     * True when any row still has a NULL `_uploaded`, the state that getLastUploadedAction also
     * treats as uploaded.
     */
    @Query("SELECT count(*) > 0 FROM `action` WHERE _drawing_id = :boardId AND _uploaded IS NULL")
    fun hasOldUploadableAction(boardId: Long): Boolean

    /**
     * Selects a constant 1 for a matching row, which is read as true.
     */
    @Query("SELECT 1 FROM `action` WHERE _action_id = :actionId AND _drawing_id = :boardId")
    fun doesActionExist(boardId: Long, actionId: String): Boolean

    /**
     * True when the board has at least one action of any upload state.
     */
    @Query("SELECT count(*) > 0 FROM `action` WHERE _drawing_id = :boardId")
    fun hasBoardActions(boardId: Long): Boolean

}
