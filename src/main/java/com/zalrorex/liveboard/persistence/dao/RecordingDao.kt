/*
 * Room access for recordings. Each recording may belong to a group through group_id, matched
 * against group._server_id. A recording is out of group when no group row matches, which covers a
 * null group_id and the id of a group that no longer exists. removeGroupIds moves recordings into
 * that state by nulling the column. The listing queries combine a group filter with an optional
 * name search and order results newest first, by created or updated date.
 */
package com.zalrorex.liveboard.persistence.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zalrorex.liveboard.persistence.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.entity.UploadState

/**
 * An empty searchParam turns off the name filter. Otherwise names containing it match; for
 * example, "lec" matches "Lecture 2". A null groupId or searchParam compares as NULL, so no row
 * matches.
 */
private const val SELECT_GROUP_RECORDING_COMMON_PART = "SELECT * FROM recording WHERE group_id = :groupId AND (:searchParam = '' OR name LIKE '%'||:searchParam||'%')"
/**
 * The LEFT JOIN keeps every recording, and g._id IS NULL then keeps only those with no matching
 * group.
 */
private const val SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART = "SELECT r.* FROM recording r LEFT JOIN `group` g ON (r.group_id = g._server_id) WHERE g._id IS NULL  AND (:searchParam = '' OR r.name LIKE '%'||:searchParam||'%')"

@Dao
abstract class RecordingDao {

    /**
     * REPLACE removes a conflicting row and inserts the new one. The returned value is the new row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(recording: RecordingEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(recordings: List<RecordingEntity>)

    @Query("SELECT * FROM recording WHERE id = :id")
    abstract fun getLive(id: Long): LiveData<RecordingEntity>

    @Query("SELECT * FROM recording WHERE id = :id")
    abstract fun get(id: Long): RecordingEntity?

    @Query("DELETE FROM recording WHERE id = :id")
    abstract fun delete(id: Long)

    /**
     * group_id = NULL is never true, so passing null yields 0. getOutOfGroupRecordingCount counts
     * ungrouped recordings instead.
     */
    @Query("SELECT count() FROM recording WHERE group_id = :groupId")
    abstract fun getGroupRecordingCount(groupId: String?): Long

    @Query(
        "SELECT count() " +
                "FROM recording r LEFT JOIN `group` g ON (r.group_id = g._server_id) " +
                "WHERE g._id IS NULL"
    )
    abstract fun getOutOfGroupRecordingCount(): Long

    @Query("SELECT * FROM recording WHERE upload_state = :state")
    abstract fun getRecordingsByUploadState(state: UploadState): List<RecordingEntity>

    @Query("SELECT * FROM recording WHERE server_id IS NOT NULL")
    abstract fun getServerRecordings(): List<RecordingEntity>

    @Query("SELECT * FROM recording")
    abstract fun getRecordings(): List<RecordingEntity>

    @Query("SELECT * FROM recording WHERE group_id = :groupId")
    abstract fun getGroupRecordings(groupId: String?): List<RecordingEntity>

    @Query("$SELECT_GROUP_RECORDING_COMMON_PART ORDER BY updated_date DESC")
    abstract fun getRecordingsSortedByUpdatedDate(groupId: String?, searchParam: String?): List<RecordingEntity>

    @Query("$SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART ORDER BY updated_date DESC")
    abstract fun getRecordingsSortedByUpdatedDate(searchParam: String?): List<RecordingEntity>

    @Query("$SELECT_GROUP_RECORDING_COMMON_PART ORDER BY created_date DESC")
    abstract fun getRecordingsSortedByCreatedDate(groupId: String?, searchParam: String?): List<RecordingEntity>

    @Query("$SELECT_OUT_OF_GROUP_RECORDING_COMMON_PART ORDER BY created_date DESC")
    abstract fun getRecordingsSortedByCreatedDate(searchParam: String?): List<RecordingEntity>

    @Update
    abstract fun update(recording: RecordingEntity)

    @Query("UPDATE recording SET group_id = NULL WHERE group_id = :groupId")
    abstract fun removeGroupIds(groupId: String)

    @Query("UPDATE recording SET group_id = :groupId WHERE id = :id")
    abstract fun updateGroup(id: Long, groupId: String?)

    @Query("UPDATE recording SET name = :name WHERE id = :id")
    abstract fun updateName(id: Long, name: String?)

    @Query("UPDATE recording SET local_file_name = :fileName WHERE id = :id")
    abstract fun updateLocalFileName(id: Long, fileName: String)

    @Query("UPDATE recording SET upload_state = :state WHERE id = :id")
    abstract fun updateUploadState(id: Long, state: UploadState)

}
