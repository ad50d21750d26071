/*
 * Room data-access object for the drawing table. It also has list queries that join groups, pages
 * and contacts into DrawingMeta and LiveSessionMeta rows. Two SQL prefixes in the companion build
 * the board lists, one for a given group and one for drawings whose _group_id matches no group
 * _server_id. Each prefix is finished with an ORDER BY on modified or created date. The list
 * queries skip drawings with _marked_deleted set.
 */
package com.zalrorex.liveboard.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.data.DrawingMeta
import com.zalrorex.liveboard.persistence.data.LiveSessionMeta
import com.zalrorex.liveboard.persistence.entity.DrawingEntity

@Dao
abstract class DrawingDao{
    companion object {
        /**
         * Joins each drawing to its non-deleted page with the smallest order to supply p.number,
         * and the LEFT JOIN keeps drawings without pages with a null number. An empty searchParam
         * turns off the name filter. Otherwise _name must contain it, so 'ma' matches 'Summary'.
         */
        private const val SELECT_GROUP_DRAWING_COMMON_PART = "SELECT d._id,d._name,d._shared,d._finished,d._thumbnail_url,d._modified_date,d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p on (d._id = p.drawing_id)" +
                                                                                                    " WHERE _group_id = :groupId AND (:searchParam = '' OR _name LIKE '%'||:searchParam||'%') AND _marked_deleted = 0"
        /**
         * A drawing counts as out of group when its _group_id matches no row in group, which
         * includes a null _group_id.
         */
        private const val SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART =
            "SELECT d._id,d._name,d._shared,d._finished,d._thumbnail_url,d._modified_date,d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN `group` g ON (d._group_id = g._server_id) LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p ON (d._id = p.drawing_id)" +
                                                                                                    " WHERE g._id IS NULL AND (:searchParam = '' OR d._name LIKE '%'||:searchParam||'%') AND d._marked_deleted = 0"
    }

    /**
     * Returns the row id of the new drawing.
     */
    @Insert
    abstract fun insert(drawingEntity: DrawingEntity) : Long

    @Update
    abstract fun update(drawingEntity: DrawingEntity)

    @Query("SELECT * FROM drawing")
    abstract fun getAll() : List<DrawingEntity>

    /**
     * Returns null when no drawing has that id.
     */
    @Query("SELECT * FROM drawing WHERE _id = :id")
    abstract fun getById(id: Long) : DrawingEntity?

    @Query("SELECT * FROM drawing WHERE _group_id = :groupId")
    abstract fun getGroupDrawings(groupId: String?) : List<DrawingEntity>

    @Query("DELETE FROM drawing WHERE _id = :id")
    abstract fun delete(id: Long)

    @Query("UPDATE drawing SET _name = :name WHERE _id = :id")
    abstract fun updateName(id: Long, name: String?)

    @Query("UPDATE drawing SET _group_id = :groupId WHERE _id = :id")
    abstract fun updateGroupId(id: Long, groupId: String?)

    @Query("UPDATE drawing SET _shared = :shared WHERE _id = :id")
    abstract fun updateShared(id: Long, shared: Boolean)

    @Query("UPDATE drawing SET _initialized = :initialized WHERE _id = :id")
    abstract fun updateInitialized(id: Long, initialized: Boolean)

    @Query("UPDATE drawing SET _modified_date = :date WHERE _id = :id")
    abstract fun updateLastModified(id: Long, date: Long)

    @Query("SELECT * FROM drawing WHERE _server_id = :serverId")
    abstract fun getByServerId(serverId: String): DrawingEntity?

    @Query("SELECT count(*) FROM drawing WHERE _group_id = :groupId")
    abstract fun getGroupDrawingsCount(groupId: String?): Long

    /**
     * Clearing _group_id makes these drawings show up in the out-of-group lists.
     */
    @Query("UPDATE drawing SET _group_id = null WHERE _group_id = :groupId")
    abstract fun moveGroupBoardsToDefault(groupId: String)

    /**
     * REPLACE overwrites drawings that conflict with existing rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun bulkInsert(drawingEntities: List<DrawingEntity>)

    /**
     * Drawings that have never received a server id.
     */
    @Query("SELECT * FROM drawing WHERE _server_id IS NULL")
    abstract fun getLocalDrawings(): List<DrawingEntity>

    /**
     * Sets the owner only where it is missing.
     */
    @Query("UPDATE drawing SET _owner_id = :ownerId WHERE _owner_id IS NULL")
    abstract fun updateDrawingsOwnerId(ownerId:String)

    @Query("SELECT count() FROM drawing WHERE _finished = 1")
    abstract fun getFinishedSessionsCount(): Long

    /**
     * Returns shared drawings that are not finished, deleted or removed, that started after
     * startDate and that another account owns. They come oldest created first, capped at
     * countLimit. owner_name is null when no contact matches the owner. With a null accountId the
     * != comparison is never true, so no rows are returned.
     */
    @Query("SELECT d._id,d._name,d._start_time,d._owner_id,c._name as owner_name FROM drawing d LEFT JOIN contact c ON d._owner_id = c._server_id \n" +
            "        WHERE d._shared = 1 AND d._finished = 0 AND d._marked_deleted = 0 AND d._removed = 0 \n" +
            "        AND d._start_time > :startDate AND d._owner_id != :accountId ORDER BY d._created_date LIMIT :countLimit")
    abstract fun getLiveSessions(countLimit: Int, startDate: Long, accountId: String?): List<LiveSessionMeta>

    @Query("SELECT count(*) FROM drawing WHERE _owner_id = :ownerId AND _marked_deleted = 0")
    abstract fun getBoardsCount(ownerId: String): Long

    @Query("UPDATE drawing SET _chat_enabled = :chatEnabled WHERE _id = :drawingId")
    abstract fun updateDrawingChatState(drawingId:Long, chatEnabled:Boolean)

    /**
     * Setting _removed excludes the drawing from getLiveSessions.
     */
    @Query("UPDATE drawing SET _removed = 1 WHERE _id = :boardId")
    abstract fun markSessionRemoved(boardId: Long)

    @Query(
        SELECT_GROUP_DRAWING_COMMON_PART +
                " ORDER BY d._modified_date DESC"
    )
    /**
     * The list for one group, newest modified first. A null groupId matches no rows, because
     * _group_id = NULL is never true.
     */
    abstract fun getDrawingsSortedByUpdatedDate(groupId: String?, searchParam: String?): List<DrawingMeta>

    @Query(
        SELECT_GROUP_DRAWING_COMMON_PART +
                " ORDER BY d._created_date DESC"
    )
    abstract fun getDrawingsSortedByCreatedDate(groupId: String?, searchParam: String?): List<DrawingMeta>

    @Query(
        SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART +
                " ORDER BY d._modified_date DESC"
    )
    /**
     * The out-of-group list, newest modified first.
     */
    abstract fun getDrawingsSortedByUpdatedDate(searchParam: String?): List<DrawingMeta>

    @Query(
        SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART +
                " ORDER BY d._created_date DESC"
    )
    abstract fun getDrawingsSortedByCreatedDate(searchParam: String?): List<DrawingMeta>

    /**
     * Unlike the list queries, this count also includes drawings marked deleted.
     */
    @Query("SELECT count() FROM drawing d LEFT JOIN `group` g ON(d._group_id = g._server_id) WHERE g._id IS NULL")
    abstract fun getNotJoinedGroupsDrawingCount(): Long

    /**
     * Joins all pages instead of only the first one. A drawing with pages is kept only if one of
     * them has order 0 and is not deleted. GROUP BY d._id gives one row per drawing, newest
     * modified first, capped at countLimit.
     */
    @Query("SELECT d._id,d._name,d._shared,d._finished,d._thumbnail_url,d._modified_date,d._created_date,d._owner_id,p.number FROM drawing d \n" +
            "        LEFT JOIN `group` g ON (d._group_id = g._server_id) \n" +
            "        LEFT JOIN page p ON (d._id = p.drawing_id) \n" +
            "        WHERE g._id IS NULL AND d._marked_deleted = 0 AND (p.id IS NULL OR (p.`order` = 0 AND p.deleted = 0)) GROUP BY d._id ORDER BY d._modified_date DESC LIMIT :countLimit")
    abstract fun getOutOfGroupRecentBoards(countLimit:Int): List<DrawingMeta>
}
