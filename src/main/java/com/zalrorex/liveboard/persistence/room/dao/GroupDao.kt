/*
 * Reads and writes the `group` table through Room, returning either raw GroupEntity rows or
 * GroupMetaFull summaries that add the owner's contact name and per-group counts of boards,
 * recordings and members. The summary queries share three SQL bodies kept as constants in the
 * companion object, and each sort method appends its own ORDER BY to one of them, so the filter
 * and counting logic lives in one place per kind. Owned and joined lists split on whether
 * _owner_id equals the given user id.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.models.GroupMetaFull
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity
import org.intellij.lang.annotations.Language

@Dao
interface GroupDao {

    companion object {
        /**
         * Counts are taken one join per nested subquery, each grouped by _server_id, because
         * joining drawings, recordings and links in one flat query would multiply them: a group
         * with 2 boards and 3 recordings would yield 6 rows and count 6 of each. count() skips the
         * NULLs from the LEFT JOINs, so a group with nothing linked gets 0 boards, 0 recordings
         * and members_count 1, the +1 counting the owner. An empty searchParam turns the name
         * filter off; otherwise it matches as a substring.
         */
        @Language("SQL")
        private const val SELECT_JOINED_GROUP_COMMON_PART =
        "SELECT g.*, count(c._id) + 1 as members_count FROM\n" +
        "                    (SELECT g.*, count(r.id) as recordings_count FROM\n" +
        "                    (SELECT g.*, count(d._id) as boards_count FROM\n" +
        "                    (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c.name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c.server_id\n" +
        "                    WHERE _owner_id != :userId AND (:searchParam = '' OR g._name LIKE '%'||:searchParam||'%')) g\n" +
        "                    LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g\n" +
        "                    LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g\n" +
        "                    LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id"

        /**
         * Same counting as the joined common part, but with no name filter.
         */
        @Language("SQL")
        private const val SELECT_JOINED_GROUP =
            "SELECT g.*, count(c._id) + 1 as members_count FROM\n" +
                    "                    (SELECT g.*, count(r.id) as recordings_count FROM\n" +
                    "                    (SELECT g.*, count(d._id) as boards_count FROM\n" +
                    "                    (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c.name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c.server_id\n" +
                    "                    WHERE _owner_id != :userId) g\n" +
                    "                    LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g\n" +
                    "                    LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g\n" +
                    "                    LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id"

        /**
         * Same counting as the joined query, but keeps only groups whose owner is ownerId.
         */
        @Language("SQL")
        private const val SELECT_OWNER_GROUP_COMMON_PART =
        "SELECT g.*, count(c._id) + 1 as members_count FROM \n" +
        "                    (SELECT g.*, count(r.id) as recordings_count FROM \n" +
        "                    (SELECT g.*, count(d._id) as boards_count FROM \n" +
        "                    (SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, g._modified_date, c.name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c.server_id \n" +
        "                    WHERE _owner_id = :ownerId AND (:searchParam = '' OR g._name LIKE '%'||:searchParam||'%')) g \n" +
        "                    LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g \n" +
        "                    LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g \n" +
        "                    LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id"
    }

    /**
     * REPLACE deletes any row the new one conflicts with and then inserts it, so saving a group
     * that is already stored overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(groupEntity: GroupEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun bulkInsert(groupEntities: List<GroupEntity>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(groupEntity: GroupEntity)

    /**
     * Name order ignores case, so "alpha" sorts before "Beta"; the date variants below list the
     * newest first.
     */
    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _name COLLATE NOCASE")
    fun getOwnerGroupSortedByAlphabetical(ownerId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _name COLLATE NOCASE DESC")
    fun getOwnerGroupSortedByAlphabeticalDesc(ownerId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _created_date DESC")
    fun getOwnerGroupsSortedByCreatedDate(ownerId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _modified_date DESC")
    fun getOwnerGroupsSortedByUpdatedDate(ownerId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _name COLLATE NOCASE")
    fun getJoinedGroupsSortedByAlphabetical(userId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _name COLLATE NOCASE DESC")
    fun getJoinedGroupsSortedByAlphabeticalDesc(userId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _created_date DESC")
    fun getJoinedGroupsSortedByCreatedDate(userId: String, searchParam: String?): List<GroupMetaFull>

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _modified_date DESC")
    fun getJoinedGroupsSortedByUpdatedDate(userId: String, searchParam: String?): List<GroupMetaFull>

    /**
     * Returns null when no group has this server id.
     */
    @Query("SELECT * FROM `group` WHERE _server_id = :serverId")
    fun getGroup(serverId: String): GroupEntity?

    @Query("SELECT * FROM `group` WHERE _owner_id = :ownerId")
    fun getGroupsByOwnerId(ownerId: String): List<GroupEntity>

    /**
     * Counts rows only, giving 0 when the owner has none.
     */
    @Query("SELECT count(*) FROM `group` WHERE _owner_id = :ownerId")
    fun getGroupsCountByOwnerId(ownerId: String): Int

    /**
     * No name filter and no ORDER BY, so row order is whatever SQLite produces after the final
     * GROUP BY.
     */
    @Query(SELECT_JOINED_GROUP)
    fun getJoinedGroups(userId: String): List<GroupMetaFull>

    @Query("SELECT * FROM `group`")
    fun getAll(): List<GroupEntity>

    /**
     * Removes only the group row; this statement does not touch drawings, recordings or contact
     * links that point at it.
     */
    @Query("DELETE FROM `group` WHERE _server_id = :serverId")
    fun delete(serverId: String)
}
