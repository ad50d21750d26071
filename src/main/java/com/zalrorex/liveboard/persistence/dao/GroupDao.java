/*
 * Declares Room queries for the group table: plain single-group reads and writes, counts of boards
 * and recordings outside any group, and listings that attach owner name and per-group counts of
 * boards, recordings and members. Listings of groups the user owns and groups the user joined
 * share one SQL body each and differ only in the ORDER BY appended per method. An empty search
 * string turns the name filter off; any other string keeps groups whose name contains it.
 */
package com.zalrorex.liveboard.persistence.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.zalrorex.liveboard.persistence.data.GroupMeta;
import com.zalrorex.liveboard.persistence.data.GroupMetaFull;
import com.zalrorex.liveboard.persistence.entity.GroupEntity;

import java.util.List;

@Dao
public abstract class GroupDao {

    /**
     * Counts are taken one layer at a time: the innermost select filters by owner and name and
     * adds owner_name from contact, then each outer layer LEFT JOINs one table and groups by
     * _server_id. Joining drawings, recordings and links together would multiply rows: a group
     * with 2 boards and 3 recordings would get 6 rows and report 6 of each, where this nesting
     * gives 2 and 3. count(column) skips the NULLs from an unmatched LEFT JOIN, so an empty group
     * reports 0. Drawings with _marked_deleted set are not counted.
     */
    private final static String SELECT_OWNER_GROUP_COMMON_PART =
            "SELECT g.*, count(c._id) as members_count FROM " +
            "(SELECT g.*, count(r.id) as recordings_count FROM " +
            "(SELECT g.*, count(d._id) as boards_count FROM " +
            "(SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, " +
            "g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id " +
            "WHERE _owner_id = :ownerId AND (:searchParam = '' OR g._name LIKE '%'||:searchParam||'%')) g " +
            "LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g " +
            "LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g " +
            "LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id";

    /**
     * Same layers as the owner query, but keeps groups whose _owner_id differs from userId; a row
     * with NULL _owner_id fails "!=" in SQL and is left out.
     */
    private final static String SELECT_JOINED_GROUP_COMMON_PART =
            "SELECT g.*, count(c._id) as members_count FROM " +
            "(SELECT g.*, count(r.id) as recordings_count FROM " +
            "(SELECT g.*, count(d._id) as boards_count FROM " +
            "(SELECT g._server_id, g._primary_color, g._primary_color_dark, g._owner_id, g._name, g._created_date, " +
            "g._modified_date, c._name as owner_name FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id " +
            "WHERE _owner_id != :userId AND (:searchParam = '' OR g._name LIKE '%'||:searchParam||'%')) g " +
            "LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g " +
            "LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g " +
            "LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id";

    /**
     * REPLACE deletes a conflicting row before writing, so re-inserting a known group overwrites
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(GroupEntity groupEntity);

    @Query("DELETE FROM `group` WHERE _server_id = :serverId")
    public abstract void delete(String serverId);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(GroupEntity groupEntity);

    @Query("SELECT * FROM `group` WHERE _server_id = :serverId")
    public abstract GroupEntity getGroup(String serverId);

    @Query("SELECT count(*) FROM `group` WHERE _owner_id = :ownerId")
    public abstract int getGroupsCountByOwnerId(String ownerId);

    /**
     * "Joined" here means only "not owned by userId"; membership in group_contact_link is not
     * checked.
     */
    @Query("SELECT * FROM `group` WHERE _owner_id != :userId")
    public abstract List<GroupEntity> getJoinedGroups(String userId);

    @Query("SELECT * FROM `group` WHERE _owner_id = :ownerId")
    public abstract List<GroupEntity> getGroupsByOwnerId(String ownerId);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void bulkInsert(List<GroupEntity> groups);

    @Query("SELECT * FROM `group`")
    public abstract List<GroupEntity> getAll();

    @Query("DELETE FROM `group`")
    public abstract void deleteAll();


    /**
     * Same counting layers without owner or search filter and with fewer group columns (no
     * _primary_color_dark or _modified_date); returns the newest groups first, at most limitCount
     * rows, and in SQLite a negative LIMIT returns all.
     */
    @Query("SELECT g.*, count(c._id) as members_count FROM \n" +
            "(SELECT g.*, count(r.id) as recordings_count FROM\n" +
            "(SELECT g.*, count(d._id) as boards_count FROM \n" +
            "(SELECT g._server_id, g._primary_color, g._owner_id, g._name, g._created_date, c._name as owner_name " +
            "FROM `group` g LEFT JOIN contact c ON g._owner_id = c._server_id) g\n" +
            "LEFT JOIN drawing d ON g._server_id = d._group_id AND d._marked_deleted = 0 GROUP BY g._server_id) g\n" +
            "LEFT JOIN recording r ON g._server_id = r.group_id GROUP BY g._server_id) g\n" +
            "LEFT JOIN group_contact_link c ON g._server_id = c._group_id GROUP BY g._server_id " +
            "ORDER BY g._created_date DESC LIMIT :limitCount")
    public abstract List<GroupMeta> getGroups(int limitCount);

    /**
     * Counts boards with no group, skipping those marked deleted.
     */
    @Query("SELECT count(*) FROM drawing WHERE _group_id is null AND _marked_deleted = 0")
    public abstract int getOutOfGroupBoardsCount();

    @Query("SELECT count(*) FROM recording WHERE group_id is null")
    public abstract int getOutOfGroupRecordingsCount();

    /**
     * Sorts by _name with SQLite's default binary collation, so uppercase names come before
     * lowercase ones.
     */
    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _name")
    public abstract List<GroupMetaFull> getOwnerGroupSortedByAlphabetical(String ownerId, String searchParam);

    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _name DESC")
    public abstract List<GroupMetaFull> getOwnerGroupSortedByAlphabeticalDesc(String ownerId, String searchParam);

    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _created_date DESC")
    public abstract List<GroupMetaFull> getOwnerGroupsSortedByCreatedDate(String ownerId, String searchParam);


    /**
     * "Updated" order uses _modified_date, newest first.
     */
    @Query(SELECT_OWNER_GROUP_COMMON_PART + " ORDER BY _modified_date DESC")
    public abstract List<GroupMetaFull> getOwnerGroupsSortedByUpdatedDate(String ownerId, String searchParam);




    /**
     * The joined variants mirror the owner ones; userId is the owner to exclude, not the owner to
     * match.
     */
    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _name")
    public abstract List<GroupMetaFull> getJoinedGroupsSortedByAlphabetical(String userId, String searchParam);

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _name DESC")
    public abstract List<GroupMetaFull> getJoinedGroupsSortedByAlphabeticalDesc(String userId, String searchParam);

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _created_date DESC")
    public abstract List<GroupMetaFull> getJoinedGroupsSortedByCreatedDate(String userId, String searchParam);

    @Query(SELECT_JOINED_GROUP_COMMON_PART + " ORDER BY _modified_date DESC")
    public abstract List<GroupMetaFull> getJoinedGroupsSortedByUpdatedDate(String userId, String searchParam);
}
