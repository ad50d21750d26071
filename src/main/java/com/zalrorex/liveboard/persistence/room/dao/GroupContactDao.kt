/*
 * Maintains the group_contact_link rows that join groups to contacts by server id, inserted in
 * bulk and deleted by pair, contact, group or all.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalrorex.liveboard.persistence.room.entity.GroupContactEntity

@Dao
interface GroupContactDao {
    /**
     * REPLACE removes a row that conflicts on a unique key before inserting, so re-sent links do
     * not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun bulkInsert(groupContactEntities: List<GroupContactEntity>)

    @Query("DELETE FROM group_contact_link WHERE _group_id = :groupId AND _contact_id = :contactId")
    fun delete(groupId: String, contactId: String)

    @Query("DELETE FROM group_contact_link")
    fun deleteAllLinks()

    @Query("DELETE FROM group_contact_link WHERE _contact_id = :contactServerId")
    fun deleteByContactId(contactServerId: String)

    @Query("DELETE FROM group_contact_link WHERE _group_id = :groupServerId")
    fun deleteByGroupId(groupServerId: String)
}
