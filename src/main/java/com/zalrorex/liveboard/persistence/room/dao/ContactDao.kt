/*
 * Room data access for the `contact` table, with search queries that reuse one WHERE fragment
 * spliced into their annotations as a compile-time constant. Group membership comes from
 * `group_contact_link`, either joined in or excluded by subquery.
 */
package com.zalrorex.liveboard.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import org.intellij.lang.annotations.Language

@Dao
interface ContactDao {

    /**
     * A contact that clashes on a unique key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun bulkInsert(contactEntities: List<ContactEntity>)

    @Query("SELECT * FROM contact")
    fun getAllContacts(): List<ContactEntity>

    /**
     * The join keeps only contacts linked to the group, sorted by name.
     */
    @Query("SELECT c.* FROM contact c JOIN group_contact_link gcl ON (c.server_id = gcl._contact_id AND gcl._group_id = :groupId) WHERE $SEARCH_CONTACT_QUERY ORDER BY c.name")
    fun searchGroupContacts(groupId: String, searchParam: String): List<ContactEntity>

    /**
     * Unsorted, unlike the group search.
     */
    @Query("SELECT * FROM contact WHERE $SEARCH_CONTACT_QUERY")
    fun searchInContacts(searchParam: String): List<ContactEntity>

    /**
     * Null when no contact has that server id.
     */
    @Query("SELECT * FROM contact WHERE server_id = :serverId")
    fun getContact(serverId: String): ContactEntity?

    @Query("SELECT * FROM contact c WHERE c.server_id NOT IN (SELECT _contact_id FROM group_contact_link WHERE _group_id = :excludedGroupId) AND ($SEARCH_CONTACT_QUERY)")
    fun getContactsNotInGroup(excludedGroupId: String, searchParam: String): List<ContactEntity>

    /**
     * Deleting an unknown server id changes nothing.
     */
    @Query("DELETE FROM contact WHERE server_id = :serverId")
    fun delete(serverId: String)

    companion object {
        // An empty searchParam matches every row; otherwise name must contain it, so "an" matches
        // "Anna" and "Jan". Because of the OR, the query excluding a group wraps this fragment in
        // parentheses so that it stays within its AND.
        @Language("SQL")
        private const val SEARCH_CONTACT_QUERY = " :searchParam = '' OR name LIKE '%'||:searchParam||'%' "
    }
}
