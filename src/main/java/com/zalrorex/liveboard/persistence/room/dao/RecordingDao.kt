/*
 * Room data-access interface for the recording table: counts, name-filtered listings, single-row
 * lookups, single-column updates, inserts and deletes. Each listing comes in two forms, one scoped
 * to a group id and one for recordings whose group_id matches no row in the group table. The two
 * companion constants hold the shared SELECT and WHERE text, and each listing query adds only its
 * ORDER BY. Methods returning LiveData are re-queried by Room when the table changes, while the
 * others return their result directly.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.UploadState

import org.intellij.lang.annotations.Language

@Dao
interface RecordingDao {

    @Query("SELECT count() FROM recording WHERE owner_id = :ownerId")
    fun getRecordingsCount(ownerId: String): Long

    /**
     * SQL equality with NULL is never true, so a null groupId counts zero rows; ungrouped rows are
     * counted by getRecordingsCounts, which uses IS NULL.
     */
    @Query("SELECT count() FROM recording WHERE group_id = :groupId")
    fun getGroupRecordingCount(groupId: String?): LiveData<Int>

    /**
     * Only rows with a null group_id are counted, so this can be lower than the out-of-group
     * listings, which also include rows pointing at a group that is not stored.
     */
    @Query("SELECT count() FROM recording WHERE group_id is null")
    fun getRecordingsCounts(): LiveData<Int>

    /**
     * If searchParam is an empty string, return all recordings.
     */
    @Query("$SELECT_GROUP_RECORDING_COMMON_PART ORDER BY name COLLATE NOCASE ASC")
    fun getRecordingsSortedByAlphabetically(groupId: String?, searchParam: String?): List<RecordingEntity>

    /**
     * If searchParam is an empty string, return all recordings.
     */
    @Query("$SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART ORDER BY name COLLATE NOCASE ASC")
    fun getRecordingsSortedByAlphabetically(searchParam: String?): List<RecordingEntity>

    /**
     * If searchParam is an empty string, return all recordings.
     */
    @Query("$SELECT_GROUP_RECORDING_COMMON_PART ORDER BY created_date DESC")
    fun getRecordingsSortedByCreatedDate(groupId: String?, searchParam: String?): List<RecordingEntity>

    /**
     * If searchParam is an empty string, return all recordings.
     */
    @Query("$SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART ORDER BY created_date DESC")
    fun getRecordingsSortedByCreatedDate(searchParam: String?): List<RecordingEntity>

    /**
     * If searchParam is an empty string, return all recordings.
     */
    @Query("$SELECT_GROUP_RECORDING_COMMON_PART ORDER BY updated_date DESC")
    fun getRecordingsSortedByUpdatedDate(groupId: String?, searchParam: String?): List<RecordingEntity>

    /**
     * If searchParam is an empty string, return all recordings.
     */
    @Query("$SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART ORDER BY updated_date DESC")
    fun getRecordingsSortedByUpdatedDate(searchParam: String?): List<RecordingEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM recording WHERE id = :id")
    fun get(id: Long): RecordingEntity?

    @Query("SELECT * FROM recording WHERE id = :id")
    fun getLive(id: Long): LiveData<RecordingEntity>

    /**
     * As with getGroupRecordingCount, a null groupId matches no rows.
     */
    @Query("SELECT * FROM recording WHERE group_id = :groupId")
    fun getGroupRecordings(groupId: String?): List<RecordingEntity>

    @Query("SELECT * FROM recording WHERE server_id IS NOT NULL")
    fun getServerRecordings(): List<RecordingEntity>

    @Query("SELECT * FROM recording WHERE upload_state = :state")
    fun getRecordingsByUploadState(state: UploadState): List<RecordingEntity>

    @Query("UPDATE recording SET upload_state = :state WHERE id = :id")
    fun updateUploadState(id: Long, state: UploadState)

    @Query("UPDATE recording SET local_file_name = :fileName WHERE id = :id")
    fun updateLocalFileName(id: Long, fileName: String)

    @Query("DELETE FROM recording WHERE id = :id")
    fun delete(id: Long)

    /**
     * REPLACE deletes any row that clashes on the primary key or a unique constraint, then inserts
     * the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(recordings: List<RecordingEntity>)

    /**
     * Returns the row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(recording: RecordingEntity): Long

    /**
     * Matches the row by primary key and changes nothing if no such row exists.
     */
    @Update
    fun update(recording: RecordingEntity)

    @Query("UPDATE recording SET name = :name WHERE id = :id")
    fun updateName(id: Long, name: String?)

    @Query("UPDATE recording SET group_id = :groupId WHERE id = :id")
    fun updateGroup(id: Long, groupId: String?)

    /**
     * Makes every recording in the group ungrouped, so these rows then count in
     * getRecordingsCounts.
     */
    @Query("UPDATE recording SET group_id = NULL WHERE group_id = :groupId")
    fun removeGroupIds(groupId: String)

    companion object {
        // An empty searchParam short-circuits the OR and keeps every row of the group; otherwise
        // the name must contain it, so "meet" matches "Team meeting". SQLite LIKE ignores ASCII
        // case, and any % or _ in searchParam acts as a wildcard. A null searchParam makes both
        // tests null, so nothing matches.
        @Language("SQL")
        private const val SELECT_GROUP_RECORDING_COMMON_PART = "SELECT * FROM recording WHERE group_id = :groupId AND (:searchParam = '' OR name LIKE '%'||:searchParam||'%')"

        // The LEFT JOIN leaves g._id null when group_id is null or names a group that has no row
        // with that _server_id, and both cases are kept. `group` is quoted because GROUP is an SQL
        // keyword.
        @Language("SQL")
        private const val SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART =
            "SELECT r.* FROM recording r LEFT JOIN `group` g ON (r.group_id = g._server_id) WHERE g._id IS NULL  AND (:searchParam = '' OR r.name LIKE '%'||:searchParam||'%')"
    }
}
