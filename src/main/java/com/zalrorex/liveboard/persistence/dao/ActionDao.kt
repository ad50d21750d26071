/*
 * Room data-access object for the action table, an ordered log of actions for each drawing,
 * addressed by drawing id, action id, _order and page number. Upload state is kept in _uploaded: 0
 * is pending and 1 is uploaded. getLastUploadedAction treats NULL as uploaded,
 * getNotUploadedActions skips it, and hasOldUploadableAction detects it. Ranges of actions change
 * state by _order: updateActionsUploadedTill marks a prefix as uploaded, and
 * updateActionsNotUploadedAfter makes the suffix pending again.
 */
package com.zalrorex.liveboard.persistence.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.entity.ActionEntity

@Dao
abstract class ActionDao {

    /**
     * With REPLACE, a row that conflicts with an existing one replaces it instead of making the
     * insert fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(actionEntity: ActionEntity)

    @Update
    abstract fun update(actionEntity: ActionEntity)

    @Delete
    abstract fun delete(actionEntity: ActionEntity)

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId ORDER BY _order")
    abstract fun getActions(drawingId:Long) : List<ActionEntity>

    /**
     * This query has no ORDER BY, unlike getActions, so rows come back in no guaranteed order.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _order > :afterThisOrder")
    abstract fun getActionsAfterAt(drawingId: Long, afterThisOrder : Int) : List<ActionEntity>

    /**
     * Returns the same rows as getPageActions.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber ORDER BY _order")
    abstract fun getActions(drawingId: Long, pageNumber: Int) : List<ActionEntity>

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber ORDER BY _order")
    abstract fun getPageActions(drawingId: Long, pageNumber: Int) : List<ActionEntity>

    /**
     * Returns null when the board has no action with that id.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _action_id = :actionId")
    abstract fun getAction(boardId: Long, actionId: String) : ActionEntity?

    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND (_uploaded = 1 OR _uploaded IS NULL) ORDER BY _order DESC LIMIT 1")
    abstract fun getLastUploadedAction(boardId: Long) : ActionEntity?

    @Query("SELECT MAX(_order) FROM `action` WHERE _drawing_id = :drawingId")
    abstract fun getMaxOrder(drawingId: Long) : Int?

    @Query("SELECT MAX(_created_time) FROM `action` WHERE _drawing_id = :drawingId")
    abstract fun getLatestCreatedActionTime(drawingId: Long) : Long

    /**
     * The vararg expands into the NOT IN list, so the action types passed in are ignored when
     * finding the newest time on the page.
     */
    @Query("SELECT MAX(_created_time) FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber AND _type NOT IN (:exclude)")
    abstract fun getLatestCreatedActionTime(drawingId: Long, pageNumber: Int, vararg exclude: String) : Long

    /**
     * Rows with NULL _uploaded do not match = 0 and are not returned.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _uploaded = 0")
    abstract fun getNotUploadedActions(boardId: Long) : List<ActionEntity>

    /**
     * Returns at most limit pending rows, in no specified order.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _uploaded = 0 LIMIT :limit")
    abstract fun getNotUploadedActions(boardId: Long, limit: Int) : List<ActionEntity>

    /**
     * Marks every action with _order at or below the bound. For example, tillTheOrder 5 marks
     * orders 1 to 5, including rows that were already uploaded.
     */
    @Query("UPDATE `action` SET _uploaded = 1 WHERE _drawing_id = :boardId AND _order <= :tillTheOrder")
    abstract fun updateActionsUploadedTill(boardId: Long, tillTheOrder: Int)

    @Query("UPDATE `action` SET _uploaded = 1 WHERE _drawing_id = :boardId AND _action_id = :actionId")
    abstract fun updateActionUploaded(boardId:Long, actionId:String)

    /**
     * Makes actions after the given order pending again, so getNotUploadedActions selects them
     * once more.
     */
    @Query("UPDATE `action` SET _uploaded = 0 WHERE _drawing_id = :boardId AND _order > :afterOrder")
    abstract fun updateActionsNotUploadedAfter(boardId:Long, afterOrder:Int)

    /**
     * Spans all drawings, not just one.
     */
    @Query("SELECT * FROM `action` WHERE _type IN (:type) ORDER BY _order")
    abstract fun getActionsByType(vararg type: String) : List<ActionEntity>

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _type IN (:type) ORDER BY _order")
    abstract fun getActionsByType(drawingId:Long, vararg type: String) : List<ActionEntity>

    /**
     * REPLACE lets a batch overwrite rows that already exist instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun bulkInsert(actionEntities: List<ActionEntity>)

    @Query("DELETE FROM `action` WHERE _drawing_id = :drawingId")
    abstract fun deleteDrawingActions(drawingId: Long)

    @Query("DELETE FROM `action`")
    abstract fun deleteAll()

    /**
     * True when the board has at least one action.
     */
    @Query("SELECT count(*) > 0 FROM `action` WHERE _drawing_id = :boardId")
    abstract fun hasBoardActions(boardId:Long) : Boolean

    @Query("SELECT 1 FROM `action` WHERE _action_id = :actionId AND _drawing_id = :boardId")
    abstract fun doesActionExist(boardId:Long, actionId : String) : Boolean

    /**
     * Fills in the creator only where it is missing and leaves existing creators as they are.
     */
    @Query("UPDATE `action` SET _creator_id = :creatorId WHERE _creator_id IS NULL")
    abstract fun updateCreatorId(creatorId: String)

    /**
     * The default list limits results to the two image types, newest _order first.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :boardId AND _page_number = :pageNumber AND _type IN (:imageTypes) ORDER BY _order DESC")
    abstract fun getBoardImageActions(boardId: Long, pageNumber: Int, imageTypes : List<String> = arrayListOf("lockedImage", "image")) : List<ActionEntity>

    /**
     * True when any action of the board has NULL _uploaded.
     */
    @Query("SELECT count(*) > 0 FROM `action` WHERE _drawing_id = :boardId AND _uploaded IS NULL")
    abstract fun hasOldUploadableAction(boardId: Long): Boolean

    /**
     * In SQL, _type = NULL never matches, so a null type yields null.
     */
    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _type = :type ORDER BY _order DESC LIMIT 1")
    abstract fun getLastActionByType(drawingId: Long, type: String?) : ActionEntity?

    @Query("SELECT * FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber AND _type = :type ORDER BY _created_time DESC LIMIT 1")
    abstract fun getLastActionByType(drawingId: Long, pageNumber: Int, type: String) : ActionEntity?

    @Query("DELETE FROM `action` WHERE _drawing_id = :drawingId AND _page_number = :pageNumber AND _type = :type")
    abstract fun deleteActionByType(drawingId: Long, pageNumber: Int, type: String)
}
