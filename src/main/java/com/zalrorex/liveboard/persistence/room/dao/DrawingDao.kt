/*
 * Declares the Room queries for the drawing table, which Room implements at compile time. Writes
 * go through insert, update or single-column updates keyed by _id, and reads return rows, counts
 * or DrawingMeta lists. The Flow queries emit again when the tables they read change. The group
 * and out-of-group listings share two SQL fragments in the companion object and differ only in
 * ORDER BY. Flagged rows stay in the table, and queries skip them by filtering on _marked_deleted
 * or _removed.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.persistence.models.LiveSessionMeta
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import kotlinx.coroutines.flow.Flow
import org.intellij.lang.annotations.Language

@Dao
interface DrawingDao {
    @Query("SELECT * FROM drawing")
    fun getAll(): List<DrawingEntity>

    @Query("SELECT * FROM drawing WHERE _id = :id")
    fun getById(id: Long): DrawingEntity?

    @Query("SELECT * FROM drawing WHERE _server_id = :serverId")
    fun getByServerId(serverId: String): DrawingEntity?

    @Insert
    fun insert(drawingEntity: DrawingEntity): Long

    @Query("UPDATE drawing SET _modified_date = :date WHERE _id = :id")
    fun updateLastModified(id: Long, date: Long)

    @Query("UPDATE drawing SET _initialized = :initialized WHERE _id = :id")
    fun updateInitialized(id: Long, initialized: Boolean)

    @Query("UPDATE drawing SET _group_id = :groupId WHERE _id = :id")
    fun updateGroupId(id: Long, groupId: String?)

    @Query("DELETE FROM drawing WHERE _id = :id")
    fun delete(id: Long)

    /**
     * _group_id = NULL is never true in SQL, so a null groupId counts 0 rather than ungrouped
     * rows; marked-deleted rows are counted here, unlike in getBoardsCount.
     */
    @Query("SELECT count(*) FROM drawing WHERE _group_id = :groupId")
    fun getGroupDrawingsCount(groupId: String?): Long

    @Query("SELECT * FROM drawing WHERE _group_id = :groupId")
    fun getGroupDrawings(groupId: String?): List<DrawingEntity>

    /**
     * Only unowned rows change, so drawings that already have an owner keep it.
     */
    @Query("UPDATE drawing SET _owner_id = :ownerId WHERE _owner_id IS NULL")
    fun updateDrawingsOwnerId(ownerId: String)

    @Query("select count(*) from drawing where _owner_id = :ownerId AND _marked_deleted = 0")
    fun getBoardsCount(ownerId: String): Long

    /**
     * Once _group_id is null, these boards match the out-of-group queries below.
     */
    @Query("UPDATE drawing SET _group_id = null WHERE _group_id = :groupId")
    fun moveGroupBoardsToDefault(groupId: String)

    @Query("SELECT count(*) FROM drawing WHERE _group_id = :groupId")
    fun getGroupBoardsCount(groupId: String?): Flow<Int>?

    @Update
    fun update(drawingEntity: DrawingEntity)

    /**
     * Sets the _removed flag that getLiveSessionsFlow filters on, so the board leaves the live
     * list while its row stays.
     */
    @Query("UPDATE drawing SET _removed = 1 WHERE _id = :boardId")
    fun markSessionRemoved(boardId: Long)

    @Query("""
        $SELECT_GROUP_DRAWING_COMMON_PART
        ORDER BY d._name  COLLATE NOCASE DESC
    """)
    /**
     * An empty searchParam lists the whole group; otherwise LIKE matches names containing it,
     * where % and _ act as wildcards. A null searchParam makes the WHERE clause null, so no rows
     * return.
     */
    fun getDrawingsSortedByAlphabeticalDESC(groupId: String?, searchParam: String?): List<DrawingMeta>

    @Query("""
        $SELECT_GROUP_DRAWING_COMMON_PART
        ORDER BY d._name COLLATE NOCASE ASC""")
    fun getDrawingsSortedByAlphabeticalAsc(groupId: String?, searchParam: String?): List<DrawingMeta>

    @Query("""
        $SELECT_GROUP_DRAWING_COMMON_PART
        ORDER BY d._modified_date DESC""")
    fun getDrawingsSortedByUpdatedDate(groupId: String?, searchParam: String?): List<DrawingMeta>

    @Query("""
        $SELECT_GROUP_DRAWING_COMMON_PART
        ORDER BY d._created_date DESC""")
    fun getDrawingsSortedByCreatedDate(groupId: String?, searchParam: String?): List<DrawingMeta>


    /**
     * These overloads list boards whose _group_id is null or matches no stored group.
     */
    @Query("""
        $SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART
        ORDER BY d._name COLLATE NOCASE ASC""")
    fun getDrawingsSortedByAlphabeticalAsc(searchParam: String?): List<DrawingMeta>

    @Query("""
        $SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART
        ORDER BY d._modified_date DESC""")
    fun getDrawingsSortedByUpdatedDate(searchParam: String?): List<DrawingMeta>

    @Query("""
        $SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART
        ORDER BY d._created_date DESC""")
    fun getDrawingsSortedByCreatedDate(searchParam: String?): List<DrawingMeta>

    @Query("""
        $SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART
        ORDER BY d._name COLLATE NOCASE DESC""")
    fun getDrawingsSortedByAlphabeticalDesc(searchParam: String?): List<DrawingMeta>


    /**
     * A board counts if it has no pages or a non-deleted page with order 0, so a board whose only
     * live page has order 1 is left out; DISTINCT counts each board once.
     */
    @Query("""
        SELECT count(DISTINCT d._id) 
        FROM drawing d 
        LEFT JOIN `group` g ON (d._group_id = g._server_id) 
        LEFT JOIN page p ON (d._id = p.drawing_id) 
        WHERE g._id IS NULL AND d._marked_deleted = 0 AND (p.id IS NULL OR (p.`order` = 0 AND p.deleted = 0))""")
    fun getCountOutOfGroupRecentBoardsFLow(): Flow<Int>

    /**
     * GROUP BY d._id collapses join duplicates to one row per board; p.number is null when the
     * board has no pages.
     */
    @Query("""
        SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date,d._owner_id,p.number 
        FROM drawing d 
        LEFT JOIN `group` g ON (d._group_id = g._server_id) 
        LEFT JOIN page p ON (d._id = p.drawing_id) 
        WHERE g._id IS NULL AND d._marked_deleted = 0 AND (p.id IS NULL OR (p.`order` = 0 AND p.deleted = 0)) 
        GROUP BY d._id ORDER BY d._modified_date DESC""")
    fun getOutOfGroupRecentBoardsFLow(): Flow<List<DrawingMeta>>

    @Query("UPDATE drawing SET _chat_enabled = :chatEnabled WHERE _id = :drawingId")
    fun updateDrawingChatState(drawingId: Long, chatEnabled: Boolean)

    /**
     * owner_name is null when no contact matches. A null accountId or _owner_id makes the != test
     * null, so those rows are dropped.
     */
    @Query("""
        SELECT d._id,d._name,d._start_time,d._owner_id,c.name as owner_name FROM drawing d 
        LEFT JOIN contact c ON d._owner_id = c.server_id 
        WHERE d._shared = 1 AND d._finished = 0 AND d._marked_deleted = 0 AND d._removed = 0 
        AND d._start_time > :startDate AND d._owner_id != :accountId ORDER BY d._created_date ASC
        """)
    fun getLiveSessionsFlow(startDate: Long, accountId: String?): Flow<List<LiveSessionMeta>>

    companion object {
        // The subquery keeps each drawing's live page with the smallest order, since SQLite takes
        // bare columns from the min() row: live pages of order 2 and 5 yield the order-2 page's
        // number.
        @Language("SQL")
        private const val SELECT_GROUP_DRAWING_COMMON_PART = """SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date,d._owner_id,p.number FROM drawing d LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p on (d._id = p.drawing_id) WHERE _group_id = :groupId AND (:searchParam = '' OR _name LIKE '%'||:searchParam||'%') AND _marked_deleted = 0"""

        @Language("SQL")
        private const val SELECT_OUT_OF_GROUP_DRAWING_COMMON_PART =
            """SELECT d._id, d._name, d._shared, d._finished, d._thumbnail_url, d._modified_date, d._created_date, d._owner_id,p.number FROM drawing d LEFT JOIN `group` g ON (d._group_id = g._server_id) LEFT JOIN (SELECT * FROM page WHERE deleted = 0 GROUP BY drawing_id HAVING `order` = min(`order`)) p ON (d._id = p.drawing_id) WHERE g._id IS NULL AND (:searchParam = '' OR d._name LIKE '%'||:searchParam||'%') AND d._marked_deleted = 0"""
    }
}
