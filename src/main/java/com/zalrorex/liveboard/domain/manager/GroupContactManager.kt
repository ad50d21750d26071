/*
 * Keeps a local Room store of groups, contacts and group-contact links in step with the group and
 * contact REST clients, and answers UI queries from that store. Each suspend change switches to
 * the IO dispatcher and calls the server first. Only after a Success does it write to the
 * database; a Failure becomes a UiResponse.Failure carrying the server's message resource or a
 * per-operation default string. Sync fetches groups and contacts in parallel, deletes local rows
 * missing from the server lists together with their links, then bulk-inserts the fresh lists.
 * Companion functions read Database.currentOpenDb directly, so callers can query groups without a
 * manager instance.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import android.text.TextUtils
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.converters.toContactEntity
import com.zalrorex.liveboard.domain.converters.toGroupContactEntities
import com.zalrorex.liveboard.domain.converters.toGroupEntity
import com.zalrorex.liveboard.domain.data.GroupMembersData
import com.zalrorex.liveboard.network.data.GroupsDataDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.ContactClient
import com.zalrorex.liveboard.network.rest.client.GroupClient
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.models.GroupMetaFull
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.addSortedWith
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Instance methods check the nullable db handle from Manager and return an empty list, null or a
 * failure, or skip the write, when it is null.
 */
class GroupContactManager(context: Context) : Manager(context) {

    /**
     * Each manager instance creates its own pair of clients, and every server call in this class
     * goes through them.
     */
    private val contactClient = ContactClient()
    private val groupClient = GroupClient()

    /**
     * The search is done by the contact DAO; with no database or DAO the result is an empty list.
     */
    fun getContacts(searchParam: String): List<ContactEntity> {
        val db = this.db ?: return emptyList()
        return db.contactDao()?.searchInContacts(searchParam) ?: emptyList()
    }

    /**
     * A null searchParam reaches the DAO as an empty string, so callers may pass null.
     */
    fun getContactsNotInGroup(excludedGroupId: String, searchParam: String?): List<ContactEntity> {
        val db = this.db ?: return emptyList()
        return db.contactDao()
            ?.getContactsNotInGroup(excludedGroupId, searchParam ?: "")
            ?: emptyList()
    }

    /**
     * Builds three parts: the owner slot, the member list and the invited emails, each filtered by
     * searchName. Returns null when there is no database, DAO or current account, or when the
     * group is not stored locally.
     */
    fun getGroupMembers(groupId: String, searchName: String?): GroupMembersData? {
        val db = this.db ?: return null
        val contactDao = db.contactDao() ?: return null

        val account =
            AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return null
        // The current user is built from account preferences with local id 0L, so this entry is
        // not a stored contact row.
        val owner = ContactEntity(0L, account.accountId, account.name, account.imageUrl)
        val group = getGroup(groupId) ?: return null

        val members = contactDao
            .searchGroupContacts(groupId, searchName ?: "")
            .toMutableList()

        var filteredOwner: ContactEntity? = owner
        val isOwner = group.ownerId == account.accountId

        // A null search matches anyone; otherwise the owner's name must contain it, ignoring case,
        // and a null name never matches. Example: search "an" against "Anna" gives true.
        val isMatch = searchName?.let { owner.name?.contains(it, ignoreCase = true) == true } ?: true
        // When the current user owns the group they fill the owner slot, and only if their name
        // matches the search.
        if (isOwner) {
            if (!isMatch)
                filteredOwner = null
        } else {
            // The current user is listed among the members, the group owner is shown separately
            if (isMatch)
                // The current user is inserted into members keyed by name, with a null name keyed
                // as an empty string.
                members.addSortedWith(owner) {
                    it.name ?: ""
                }
            // The owner slot then holds the owner's stored contact. It is null when that contact
            // is not stored locally; a null ownerId is looked up as an empty string.
            filteredOwner = getContact(group.ownerId ?: "")
            // The owner is dropped when their name does not contain the search, ignoring case. An
            // owner whose name is null is kept whatever the search.
            if (searchName != null) {
                filteredOwner?.name?.let {
                    if (!it.contains(searchName, true))
                        filteredOwner = null
                }
            }
        }

        val invitedMembers = mutableListOf<String>()
        // invitedEmails is one comma-separated string, and an empty string yields no entries.
        // Entries are not trimmed, so "a@x, b@x" gives " b@x" with a leading space.
        group.invitedEmails?.let {
            if (it.isNotEmpty()) {
                val emails = it.split(",")
                emails.forEach { entry ->
                    if (searchName != null) {
                        // This email filter is case-sensitive, while the name filters above ignore
                        // case.
                        if (entry.contains(searchName))
                            invitedMembers.add(entry)
                        // Ends only the current entry, so the plain add below runs only when there
                        // is no search.
                        return@forEach
                    }
                    invitedMembers.add(entry)
                }
            }
        }

        return GroupMembersData(filteredOwner, members, invitedMembers)
    }

    /**
     * Looks up one stored contact by its server id; null when there is no database or no match.
     */
    fun getContact(serverId: String): ContactEntity? {
        val db = this.db ?: return null
        return db.contactDao()?.getContact(serverId)
    }

    /**
     * Sends the contacts' server ids and the raw emails in one request. On success it stores the
     * group the server returns and its links, and fetches contacts only when a returned member is
     * not yet stored.
     */
    suspend fun addGroupMembers(
        groupId: String,
        contacts: List<ContactEntity>,
        emails: List<String>
    ): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log(
                "Trying to add contacts to group. groupId: ${groupId}, contactsCount: ${contacts.size}, " +
                        "emailsSize: ${emails.size}", GroupContactManager::class
            )
            val serverIds = contacts.map { it.serverId }
            when (val cloudResult = groupClient.addMembers(groupId, serverIds, emails)) {
                is Success -> {
                    LogUtils.log(
                        "Added contacts to group. groupId: $groupId",
                        GroupContactManager::class
                    )

                    // This check comes after the server accepted the change, so a missing database
                    // reports error_unknown even though the members were added remotely.
                    val db = this@GroupContactManager.db
                        ?: return@withContext UiResponse.Failure(R.string.error_unknown)

                    val group = cloudResult.data.toGroupEntity()
                        ?: return@withContext UiResponse.Failure(R.string.error_unknown)

                    db.groupDao().insert(group)

                    // Contacts unknown locally require a contacts sync
                    var shouldSyncContacts = false
                    // Checks each returned contact id against local contacts. The return only
                    // leaves the current lambda call, so every id is still visited.
                    cloudResult.data.contacts?.forEach {
                        if (db.contactDao().getContact(it) == null) {
                            shouldSyncContacts = true
                            return@forEach
                        }
                    }

                    // Links are written before any contacts sync, so they can point to contacts
                    // that sync has not stored yet.
                    db.groupContactDao()
                        .bulkInsert(cloudResult.data.toGroupContactEntities())

                    // The contacts sync result becomes the method's result, so a failed sync
                    // reports failure even though the members were added.
                    if (shouldSyncContacts) {
                        syncContacts()
                    } else
                        UiResponse.Success(Unit)
                }
                is Failure -> {
                    LogUtils.log(
                        "Add contacts to group failed. ${cloudResult.error}",
                        GroupContactManager::class
                    )
                    UiResponse.Failure(
                        cloudResult.error.msgRes ?: R.string.error_add_members_to_group
                    )
                }
            }
        }
    }

    /**
     * Local links are removed only for the group ids the server returns in cloudResult.data, not
     * for every id in groupIds.
     */
    suspend fun removeContactFromGroups(
        contactId: String, groupIds: List<String>
    ): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log(
                "Trying to remove contact from groups contactId = $contactId, groupIds: $groupIds",
                GroupContactManager::class.java
            )
            when (val cloudResult = contactClient.removeFromGroups(contactId, groupIds)) {
                is Success -> {
                    LogUtils.log(
                        "Removed contact from groups contactId = $contactId, groupIds: ${cloudResult.data.contentToString()}",
                        GroupContactManager::class.java
                    )
                    // With no database after a server success, the remote removal stands and the
                    // caller gets error_unknown.
                    val dao = this@GroupContactManager.db?.groupContactDao()
                        ?: return@withContext UiResponse.Failure(R.string.error_unknown)

                    // Each returned group id removes one link between that group and contactId.
                    cloudResult.data.forEach {
                        dao.delete(it, contactId)
                    }
                    UiResponse.Success(Unit)
                }
                is Failure -> {
                    LogUtils.log(
                        "Remove contact from groups. ${cloudResult.error}",
                        GroupContactManager::class.java
                    )

                    UiResponse.Failure(
                        cloudResult.error.msgRes ?: R.string.error_remove_member_from_groups
                    )
                }
            }
        }
    }

    /**
     * On success the server's copy of the group replaces the local row through updateOrInsert,
     * which keeps the local primary key.
     */
    suspend fun renameGroup(serverId: String, newName: String): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log(
                "Trying to rename group server id = $serverId",
                GroupContactManager::class.java
            )
            when (val cloudResult = groupClient.rename(serverId, newName)) {
                is Success -> {
                    LogUtils.log(
                        "Group renamed",
                        GroupContactManager::class.java
                    )
                    cloudResult.data.toGroupEntity().let {
                        updateOrInsert(it)
                    }
                    UiResponse.Success(Unit)
                }
                is Failure -> {
                    LogUtils.log(
                        "Rename group failed. ${cloudResult.error}",
                        GroupContactManager::class.java
                    )

                    UiResponse.Failure(
                        cloudResult.error.msgRes ?: R.string.error_rename_group
                    )
                }
            }
        }
    }

    /**
     * On success returns the new group's server id. The local insert is skipped without error when
     * no database is open.
     */
    suspend fun createGroupAndInvite(
        groupName: String,
        contactIds: List<String>,
        emails: List<String>
    ): UiResponse<String> {
        return withContext(Dispatchers.IO) {
            // A non-null result from canCreateGroup means creation is refused; its message is
            // returned before any server call.
            AccountUIConfigs.canCreateGroup()?.let {
                return@withContext UiResponse.Failure(it.msg)
            }
            LogUtils.log("Trying to create group", GroupContactManager::class)
            when (val cloudResult = groupClient.createAndInvite(groupName, emails, contactIds)) {
                is Success -> {
                    LogUtils.log("Group created. ${cloudResult.data}", GroupContactManager::class)
                    val group = cloudResult.data.toGroupEntity()
                    this@GroupContactManager.db?.groupDao()?.insert(group)
                    UiResponse.Success(cloudResult.data.id)
                }
                is Failure -> {
                    LogUtils.log(
                        "Group creating failed. ${cloudResult.error}",
                        GroupContactManager::class
                    )
                    // Server codes for a duplicate group name and the group count limit
                    val errorResId = when {
                        cloudResult.error.apiCode == "110001" ->
                            R.string.error_group_with_same_name
                        cloudResult.error.apiCode == "130006" ->
                            R.string.error_max_groups_count_reached
                        else ->
                            cloudResult.error.msgRes
                    }
                    // A null message from the else branch falls back to error_create_group.
                    UiResponse.Failure(errorResId ?: R.string.error_create_group)
                }
            }
        }
    }

    /**
     * deleteBoards picks whether the group's local boards and recordings are deleted or moved to
     * the default collection before the group row and its links are removed.
     */
    suspend fun deleteGroup(groupServerId: String, deleteBoards: Boolean): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log(
                "Trying to delete group server id = $groupServerId",
                GroupContactManager::class.java
            )
            when (val cloudResult = groupClient.delete(groupServerId, deleteBoards)) {
                is Success -> {
                    LogUtils.log(
                        "Group deleted server id = $groupServerId",
                        GroupContactManager::class.java
                    )

                    // This file work runs before the database check below, so it happens even when
                    // no database is open.
                    if(deleteBoards){
                        DrawingManager(context).deleteGroupLocalBoards(groupServerId)
                        RecordingManager(context).deleteGroupLocalRecordings(groupServerId)
                    }else {
                        DrawingManager.moveGroupBoardsToDefault(groupServerId)
                        RecordingManager.moveGroupRecordingsToDefault(groupServerId)
                    }

                    val db = this@GroupContactManager.db
                        ?: return@withContext UiResponse.Failure()

                    // Both the group row and every link to it are removed, so no orphan links
                    // point to the deleted group.
                    db.groupDao().delete(groupServerId)
                    db.groupContactDao().deleteByGroupId(groupServerId)
                    UiResponse.Success(Unit)
                }
                is Failure -> {
                    LogUtils.log(
                        "Group deleting failed. ${cloudResult.error}",
                        GroupContactManager::class.java
                    )
                    UiResponse.Failure(
                        cloudResult.error.msgRes ?: R.string.error_delete_group
                    )
                }
            }
        }
    }

    /**
     * Both syncs run at once as async children of this IO scope, and both are awaited before the
     * results are compared. Example: groups Failure A with contacts Failure B returns A; groups
     * Success with contacts Failure B returns B; both Success returns Success.
     */
    suspend fun syncGroupsAndContactsNew(): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log("Trying to sync groups and contacts", GroupContactManager::class.java)
            var result1: UiResponse<Unit>?
            var result2: UiResponse<Unit>?

            val syncGroupsJob = async {
                syncGroups()
            }

            val syncContactsJob = async {
                syncContacts()
            }

            result1 = syncGroupsJob.await()
            result2 = syncContactsJob.await()

            // A groups failure takes precedence over a contacts failure
            if (result1 is UiResponse.Success && result2 !is UiResponse.Success)
                return@withContext result2

            result1
        }
    }

    /**
     * Runs on the caller's dispatcher. Inside this class it is only called from blocks already on
     * Dispatchers.IO.
     */
    suspend fun syncContacts(): UiResponse<Unit> {
        LogUtils.log("Trying to sync contacts", GroupContactManager::class.java)
        return when (val cloudResult = contactClient.getContacts()) {
            is Success -> {
                LogUtils.log("Contacts synced", GroupContactManager::class.java)
                // Contacts that fail conversion are dropped. A null list becomes empty, and
                // applyContacts then deletes every stored contact and its links.
                val contacts = cloudResult.data.data?.mapNotNull {
                    it.toContactEntity()
                }
                applyContacts(contacts ?: emptyList())
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Sync contacts failed. ${cloudResult.error}", GroupContactManager::class.java)
                UiResponse.Failure(
                    cloudResult.error.msgRes ?: R.string.error_sync_members
                )
            }
        }
    }

    /**
     * Runs on the caller's dispatcher. A Success replaces local groups and links through
     * applyGroups.
     */
    private suspend fun syncGroups(): UiResponse<Unit> {
        LogUtils.log("Trying to sync groups", GroupContactManager::class.java)
        return when (val cloudResult = groupClient.getGroups()) {
            is Success -> {
                LogUtils.log("Groups synced", GroupContactManager::class.java)
                applyGroups(cloudResult.data)
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Sync groups failed. ${cloudResult.error}", GroupContactManager::class.java)
                UiResponse.Failure(
                    cloudResult.error.msgRes ?: R.string.error_sync_groups
                )
            }
        }
    }

    /**
     * Deletion runs first so it compares stored rows against the incoming list; the insert is
     * skipped for an empty list.
     */
    private fun applyContacts(contacts: List<ContactEntity>) {
        removeDeletedContacts(contacts)
        if (contacts.isNotEmpty())
            db?.contactDao()?.bulkInsert(contacts)
    }

    /**
     * Compares every stored contact with every synced one by server id. TextUtils.equals treats
     * two nulls as equal. A deleted contact also loses all its group links.
     */
    private fun removeDeletedContacts(syncedContacts: List<ContactEntity>) {
        val db = this.db ?: return
        val contactDao = db.contactDao()
        val contacts = contactDao.getAllContacts()
        contacts.forEach {
            val serverId = it.serverId
            var isDeleted = true
            for (contact in syncedContacts) {
                if (TextUtils.equals(serverId, contact.serverId)) {
                    isDeleted = false
                    break
                }
            }
            if (isDeleted) {
                contactDao.delete(serverId)
                db.groupContactDao().deleteByContactId(serverId)
            }
        }
    }

    /**
     * Owned and invited groups are merged into one list; groups that fail conversion are dropped
     * before the stale-row removal and the insert.
     */
    private fun applyGroups(groupsData: GroupsDataDto) {
        val db = this.db ?: return
        val myGroups = groupsData.my ?: emptyList()
        val invitedGroups = groupsData.invited ?: emptyList()
        val groups = mutableListOf<GroupEntity>()
        groups.addAll(myGroups.mapNotNull { it.toGroupEntity() })
        groups.addAll(invitedGroups.mapNotNull { it.toGroupEntity() })
        removeDeletedGroups(groups)
        db.groupDao().bulkInsert(groups)

        // Links for owned and invited groups are built with the same flag.
        val groupContactEntities = myGroups.flatMap { it.toGroupContactEntities(true) } +
                invitedGroups.flatMap { it.toGroupContactEntities(true) }
        // Every link is deleted and then rebuilt, so after a sync the link table holds only the
        // links from this server response.
        db.groupContactDao().deleteAllLinks()
        db.groupContactDao().bulkInsert(groupContactEntities)
    }

    /**
     * A stored group is stale when no synced group has the same serverId. Its links are removed
     * before its row.
     */
    private fun removeDeletedGroups(syncedGroups: List<GroupEntity>) {
        val db = this.db ?: return
        val groupDao = db.groupDao()
        val groups = groupDao.getAll()
        groups.forEach {
            var isDeleted = true
            for (group in syncedGroups) {
                if (TextUtils.equals(group.serverId, it.serverId)) {
                    isDeleted = false
                    break
                }
            }
            if (isDeleted) {
                db.groupContactDao().deleteByGroupId(it.serverId!!)
                groupDao.delete(it.serverId!!)
            }
        }
    }

    /**
     * Copies the stored row's local id onto the incoming entity so update targets that row; with
     * no stored match the entity is inserted. A null serverId is looked up as an empty string.
     */
    private fun updateOrInsert(group: GroupEntity) {
        val db = this.db ?: return
        val groupDao = db.groupDao() ?: return
        val fetched = groupDao.getGroup(group.serverId ?: "")
        if (fetched != null) {
            group.id = fetched.id
            groupDao.update(group)
        } else {
            groupDao.insert(group)
        }
    }


    companion object {
        const val EMPTY_GROUP_ID = "group_id"
        const val EMPTY_SEARCH_ID = "search_param"

        /**
         * Like the other companion functions, falls back to an empty list when no database is
         * open.
         */
        fun getOwnerGroups(ownerId: String): List<GroupEntity> {
            return Database.currentOpenDb?.groupDao()?.getGroupsByOwnerId(ownerId) ?: ArrayList()
        }

        /**
         * Returns 0 when no database or DAO is available.
         */
        fun getOwnerGroupsCount(ownerId: String): Int {
            return Database.currentOpenDb?.groupDao()?.getGroupsCountByOwnerId(ownerId) ?: 0
        }

        /**
         * Each half is already sorted by its DAO query. The combined list is sorted again in
         * memory on the same key so owned and joined groups interleave. Example: ALPHABETICAL_ASC
         * with owned ["b"] and joined ["a"] gives ["a", "b"].
         */
        fun getAllGroups(
            userId: String?,
            sortType: CollectionSortType,
            searchParam: String?
        ): List<GroupMetaFull> {
            val myGroups = getMyGroups(
                userId, sortType, searchParam
            )
            val joinedGroups = getJoinedGroups(
                userId, sortType, searchParam
            )
            val groups = ArrayList<GroupMetaFull>()
            groups.addAll(myGroups)
            groups.addAll(joinedGroups)
            // The when covers every CollectionSortType value, so a new value must be handled here
            // and in the two DAO dispatchers below.
            return when (sortType) {
                CollectionSortType.CREATED_DATE -> groups.sortedByDescending {
                    it.createdDate
                }
                CollectionSortType.UPDATED_DATE -> groups.sortedByDescending {
                    it.modifiedDate
                }
                CollectionSortType.ALPHABETICAL_ASC -> groups.sortedBy {
                    it.name
                }
                CollectionSortType.ALPHABETICAL_DESC -> groups.sortedByDescending {
                    it.name
                }
            }
        }

        /**
         * Picks one DAO query per sort order; a null ownerId or searchParam reaches the query as
         * an empty string.
         */
        fun getMyGroups(
            ownerId: String?, sortType: CollectionSortType, searchParam: String?
        ): List<GroupMetaFull> {
            return Database.currentOpenDb?.groupDao()?.let {
                when (sortType) {
                    CollectionSortType.CREATED_DATE ->
                        it.getOwnerGroupsSortedByCreatedDate(
                            ownerId ?: "",
                            searchParam ?: ""
                        )
                    CollectionSortType.UPDATED_DATE ->
                        it.getOwnerGroupsSortedByUpdatedDate(
                            ownerId ?: "",
                            searchParam ?: ""
                        )
                    CollectionSortType.ALPHABETICAL_ASC ->
                        it.getOwnerGroupSortedByAlphabetical(
                            ownerId ?: "",
                            searchParam ?: ""
                        )
                    CollectionSortType.ALPHABETICAL_DESC ->
                        it.getOwnerGroupSortedByAlphabeticalDesc(
                            ownerId ?: "",
                            searchParam ?: ""
                        )
                }
            } ?: ArrayList()
        }


        /**
         * Unlike getJoinedGroups, takes no sort order or search and returns the DAO's list as is.
         */
        fun getJoinedGroup(userId: String): List<GroupMetaFull> {
            return Database.currentOpenDb?.groupDao()?.getJoinedGroups(userId) ?: ArrayList()
        }

        /**
         * Mirrors getMyGroups using the joined-group queries; null arguments become empty strings.
         */
        fun getJoinedGroups(
            userId: String?, sortType: CollectionSortType, searchParam: String?
        ): List<GroupMetaFull> {
            return Database.currentOpenDb?.groupDao()?.let {
                when (sortType) {
                    CollectionSortType.CREATED_DATE ->
                        it.getJoinedGroupsSortedByCreatedDate(
                            userId ?: "",
                            searchParam ?: ""
                        )
                    CollectionSortType.UPDATED_DATE ->
                        it.getJoinedGroupsSortedByUpdatedDate(
                            userId ?: "",
                            searchParam ?: ""
                        )
                    CollectionSortType.ALPHABETICAL_ASC ->
                        it.getJoinedGroupsSortedByAlphabetical(
                            userId ?: "",
                            searchParam ?: ""
                        )
                    CollectionSortType.ALPHABETICAL_DESC ->
                        it.getJoinedGroupsSortedByAlphabeticalDesc(
                            userId ?: "",
                            searchParam ?: ""
                        )
                }
            } ?: ArrayList()
        }

        /**
         * True only when the group is stored locally and its ownerId equals the current account id
         * from settings; false when no database is open.
         */
        fun isMyGroup(groupServerId: String): Boolean {
            val db = Database.currentOpenDb
            val dao = db?.groupDao()
            val group =
                if (db != null && dao != null) dao.getGroup(groupServerId) else null
            val settings = SettingsPreferencesFactory.settings
            return group != null && group.ownerId == settings.currentAccountId
        }

        /**
         * Reads one group by server id from the open database; null when none is open or no row
         * matches.
         */
        fun getGroup(serverId: String): GroupEntity? {
            return Database.currentOpenDb?.groupDao()?.getGroup(serverId)
        }
    }

}
