/*
 * Runs board, group and contact, recording, API version, path template and log-file operations as
 * coroutines launched in the TaskExecutor scope, through one shared instance. Every public method
 * except deleteBoard and resetManagers builds a Task from a type code and a flag. It then launches
 * a coroutine that calls postStart, awaits one call, and hands the response to postEnd, so each
 * task reports its start before its end. Some methods first scan the inherited tasks list and
 * return without launching when a matching entry is found. A few chain a follow-up sync after
 * postEnd, and the three manager fields are read by every coroutine and replaced by resetManagers.
 */
package com.zalrorex.liveboard.domain

import android.app.Application
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.domain.manager.ApiVersionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.domain.manager.ToolsManger
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The private constructor means instances come only from getInstance in the companion.
 */
class SyncTaskExecutor private constructor(application: Application) : TaskExecutor<SyncTaskExecutor.Task>(application) {
    /**
     * These are vars so that resetManagers can swap them. A coroutine reads the field when it
     * reaches its manager call, so tasks launched after a reset use the new managers.
     */
    private var drawingManager: DrawingManager = DrawingManager(application)
    private var groupContactManager: GroupContactManager = GroupContactManager(application)
    private var recordingManager: RecordingManager = RecordingManager(application)
    companion object {
        // Task types
        const val TASK_RENAME_BOARD = 1
        // Each public method tags its Task with one of these codes, and the duplicate checks
        // compare entries in tasks against them.
        const val TASK_CHANGE_BOARD_GROUP = 2
        const val TASK_COPY_BOARD = 5
        const val TASK_SYNC_BOARDS = 6
        const val TASK_DOWNLOAD_BOARD_DATA = 7
        const val TASK_INVITE_TO_SESSION = 20
        const val TASK_REMOVE_FROM_SESSION = 21
        const val TASK_SYNC_GROUPS_CONTACTS = 15
        const val TASK_REMOVE_CONTACT_FROM_GROUPS = 11
        const val TASK_ADD_CONTACT_TO_GROUPS = 12
        const val TASK_ADD_CONTACTS_TO_GROUP = 13
        const val TASK_CREATE_GROUP = 14
        const val TASK_RENAME_GROUP = 16
        const val TASK_DELETE_GROUP = 17
        const val TASK_GET_SUPPORTED_VERSION = 19
        const val TASK_COPY_RECORDING = 22
        const val TASK_SYNC_RECORDINGS = 23
        const val TASK_GET_RECORDING_FILE_URI = 24
        const val TASK_RENAME_RECORDING = 25
        const val TASK_CHANGE_RECORDING_SHARED_STATE = 26
        const val TASK_CHANGE_RECORDING_GROUP = 27
        const val TASK_SHARE_RECORDING_WITH = 28
        const val TASK_GET_RECORDING_SHARED_CONTACTS = 29
        const val TASK_DELETE_RECORDING = 30
        const val TASK_EXPORT_RECORDING = 33
        const val TASK_GET_PATH_DATA_TEMPLATES = 34
        const val TASK_GENERATE_LOG_FILE = 35

        // Holds the shared executor. onClear sets it back to null so the next getInstance call
        // builds a fresh one.
        private var instance: SyncTaskExecutor? = null
        // Only the first call, or the first after onClear, uses the application argument. Later
        // calls return the existing instance and ignore it.
        fun getInstance(application: Application): SyncTaskExecutor  {
            if (instance == null){
                instance = SyncTaskExecutor(application)
                LogUtils.log("Instantiated", SyncTaskExecutor::class.java)
            }
            return instance!!
        }
    }

    /**
     * Adds targetId to the base Task so that the duplicate checks can tell apart tasks of the same
     * type that work on different items.
     */
    class Task : TaskExecutor.Task {
        /**
         * Stays 0 when the two-argument constructor is used. Only download, export and delete
         * tasks set it, and only their checks read it.
         */
        var targetId: Long = 0L

        constructor(task: Int, taskFlag: Int) : super(task, taskFlag)

        constructor(task: Int, taskFlag: Int, targetId: Long) : super(task, taskFlag) {
            this.targetId = targetId
        }
    }

    /**
     * After this, the cleared object is no longer reachable through getInstance.
     */
    override fun onClear() {
        instance = null
        LogUtils.log("Instance cleared", SyncTaskExecutor::class.java)
    }

    fun renameBoard(id: Long, name: String){
        val task = Task(TASK_RENAME_BOARD, 1, id)
        launch {
            postStart(task)
            val response = drawingManager.changeBoardName(id, name)
            postEnd(task, response)
        }
    }

    /**
     * requestCode defaults to -1 and rides on the Task so the caller can match the postEnd result
     * to its own request.
     */
    fun copyBoard(id: Long, requestCode: Int = -1){
        val task = Task(TASK_COPY_BOARD, 1, id)
        task.requestCode = requestCode
        launch {
            postStart(task)
            val response = drawingManager.copyBoard(id)
            postEnd(task, response)
        }
    }

    fun changeBoardGroup(drawingId: Long, groupId: String?){
        val task = Task(TASK_CHANGE_BOARD_GROUP, 1)
        launch {
            postStart(task)
            val response = drawingManager.changeBoardGroup(drawingId, groupId)
            postEnd(task, response)
            // This runs after postEnd whatever the response was. It launches nothing if a group
            // and contact sync is already in tasks.
            syncGroupsContacts()
        }
    }

    /**
     * Unlike the other operations, this runs directly on the caller's thread with no Task, launch
     * or postStart/postEnd. It returns the manager's Boolean as is.
     */
    fun deleteBoard(id: Long): Boolean {
        return drawingManager.deleteBoard(id)
    }

    fun syncBoardsPreviews() {
        // Any TASK_SYNC_BOARDS entry blocks a new one, whatever its targetId, so repeated calls
        // while one is listed are dropped.
        val adapterExist = tasks.any { it.task == TASK_SYNC_BOARDS }
        if (adapterExist) return
        val task = Task(TASK_SYNC_BOARDS, 1)
        launch {
            postStart(task)
            val response = drawingManager.syncBoardsPreview()
            postEnd(task, response)
        }
    }

    fun inviteToSession(boardId: Long, inviteData: ParticipantsData){
        val task = Task(TASK_INVITE_TO_SESSION, 1)
        launch {
            postStart(task)
            val response = drawingManager.inviteParticipantsToSession(boardId, inviteData)
            postEnd(task, response)
        }
    }

    fun removeFromSession(boardId: Long, removeData: ParticipantsData){
        val task = Task(TASK_REMOVE_FROM_SESSION, 1)
        launch {
            postStart(task)
            val response = drawingManager.removeParticipantsFromSession(boardId, removeData)
            postEnd(task, response)
        }
    }

    fun downloadBoardData(id: Long, requestCode: Int = -1) {
        // Ensure only one download task is running for the same board at any time
        val isDownloading = tasks.any { it.targetId == id && it.task == TASK_DOWNLOAD_BOARD_DATA }
        if (isDownloading) return

        // Both targetId and requestCode are set before launch, so the duplicate check and the
        // postEnd listeners see them.
        val task = Task(TASK_DOWNLOAD_BOARD_DATA, 1, id).apply {
            this.requestCode = requestCode
        }

        launch {
            postStart(task)
            val response = drawingManager.checkAndDownloadSessionData(id)
            postEnd(task, response)
        }
    }

    fun syncGroupsContacts(contactId: String? = null) {
        val adapterExist = tasks.any { it.task == TASK_SYNC_GROUPS_CONTACTS }
        if (adapterExist) return
        // contactId is not passed to syncGroupsAndContactsNew. It only travels on the Task as
        // returnData and is null by default. A call that is skipped by the check above drops its
        // contactId.
        val task = Task(TASK_SYNC_GROUPS_CONTACTS, 6).apply {
            this.returnData = contactId // returnData carries the optional contact id
        }
        launch {
            postStart(task)
            val response = groupContactManager.syncGroupsAndContactsNew()
            postEnd(task, response)
        }
    }

    fun removeContactFromGroups(contactId: String, groupIds: List<String>) {
        val task = Task(TASK_REMOVE_CONTACT_FROM_GROUPS, 2)
        launch {
            postStart(task)
            val response = groupContactManager.removeContactFromGroups(contactId, groupIds)
            postEnd(task, response)
        }
    }

    fun addGroupMembers(groupServerId: String, contacts: List<ContactEntity>, emails: List<String>) {
        val task = Task(TASK_ADD_CONTACTS_TO_GROUP, 2)
        launch {
            postStart(task)
            val response = groupContactManager.addGroupMembers(groupServerId, contacts, emails)
            postEnd(task, response)
        }
    }

    fun createGroupAndInvite(groupName: String, emails: List<String>, contactIds: List<String>) {
        val task = Task(TASK_CREATE_GROUP, 4)
        launch {
            postStart(task)
            // contactIds goes to the manager before emails, the reverse of this method's own
            // parameter order.
            val response = groupContactManager.createGroupAndInvite(groupName, contactIds, emails)
            postEnd(task, response)
        }
    }

    fun renameGroup(serverId: String, name: String) {
        val task = Task(TASK_RENAME_GROUP, 4)
        launch {
            postStart(task)
            val response = groupContactManager.renameGroup(serverId, name)
            postEnd(task, response)
        }
    }

    fun deleteGroup(serverId: String, deleteBoards: Boolean) {
        val task = Task(TASK_DELETE_GROUP, 4)
        launch {
            postStart(task)
            val response = groupContactManager.deleteGroup(serverId, deleteBoards)
            postEnd(task, response)
            // After postEnd, the board previews are synced whatever the delete result was. That
            // call is skipped if a TASK_SYNC_BOARDS entry is already in tasks.
            syncBoardsPreviews()
        }
    }

    fun getSupportedVersionDetails() {
        val adapterExist = tasks.any { it.task == TASK_GET_SUPPORTED_VERSION }
        if (adapterExist) return
        val task =  Task(TASK_GET_SUPPORTED_VERSION, 8)
        launch {
            postStart(task)
            // A new ApiVersionManager is built on each call, so resetManagers does not touch it.
            val response = ApiVersionManager().getSupportedVersionDetails()
            postEnd(task, response)
        }
    }

    fun copyRecording(recordingId: Long) {
        val task = Task(TASK_COPY_RECORDING, 32)
        launch {
            postStart(task)
            val response = recordingManager.copyRecording(recordingId)
            postEnd(task, response)
        }
    }

    /**
     * There is no duplicate check here, so every call, including the one chained from
     * deleteRecording, launches its own sync.
     */
    fun syncRecordings() {
        val task = Task(TASK_SYNC_RECORDINGS, 32)
        launch {
            postStart(task)
            val response = recordingManager.syncRecordings()
            postEnd(task, response)
        }
    }

    /**
     * requestCode and returnData are copied onto the Task unchanged, so the caller's values come
     * back with the URI at postEnd.
     */
    fun getRecordingFileUri(recordingId: Long, requestCode: Int = -1, returnData: Any? = null) {
        val task = Task(TASK_GET_RECORDING_FILE_URI, 32).apply {
            this.requestCode = requestCode
            this.returnData = returnData
        }
        launch {
            postStart(task)
            val response = recordingManager.getRecordingFileUri(recordingId)
            postEnd(task, response)
        }
    }

    fun renameRecording(recordingId: Long, newName: String) {
        val task = Task(TASK_RENAME_RECORDING, 32)
        launch {
            postStart(task)
            val response = recordingManager.changeRecordingName(recordingId, newName)
            postEnd(task, response)
        }
    }

    fun setRecordingInGroupSharedState(recordingId: Long, shared: Boolean) {
        val task = Task(TASK_CHANGE_RECORDING_SHARED_STATE, 32)
        launch {
            postStart(task)
            val response = recordingManager.setRecordingInGroupSharedState(recordingId, shared)
            postEnd(task, response)
        }
    }

    fun changeRecordingGroup(recordingId: Long, groupId: String?) {
        val task = Task(TASK_CHANGE_RECORDING_GROUP, 32)
        launch {
            postStart(task)
            val response = recordingManager.changeRecordingGroup(recordingId, groupId)
            postEnd(task, response)
        }
    }

    fun shareRecordingWith(recordingId: Long, addContactIds: List<String>, removeContactIds: List<String>, returnData: Any? = null) {
        val task = Task(TASK_SHARE_RECORDING_WITH, 32).apply {
            this.returnData = returnData // Carries any potential data for post task actions
        }
        launch {
            postStart(task)
            val response = recordingManager.shareRecordingWithContacts(recordingId, addContactIds, removeContactIds)
            postEnd(task, response)
        }
    }

    fun getRecordingSharedContacts(recordingId: Long) {
        val task = Task(TASK_GET_RECORDING_SHARED_CONTACTS, 32)
        launch {
            postStart(task)
            val response = recordingManager.getRecordingSharedContacts(recordingId)
            postEnd(task, response)
        }
    }

    fun exportRecording(recordingId: Long) {
        // Ensure only one export task is running for the same recording at any time
        val isExporting = tasks.any { it.task == TASK_EXPORT_RECORDING && it.targetId == recordingId }
        if (isExporting) return
        // recordingId is stored as targetId, which lets the check above tell apart exports of
        // different recordings.
        val task = Task(TASK_EXPORT_RECORDING, 32, recordingId)
        launch {
            postStart(task)
            val response = recordingManager.exportRecording(recordingId)
            postEnd(task, response)
        }
    }

    fun deleteRecording(recordingId: Long) {
        // Ensure only one delete task is running for the same recording at any time
        val isDeleteInProgress = tasks.any { it.task == TASK_DELETE_RECORDING && it.targetId == recordingId }
        if (isDeleteInProgress) return

        val task = Task(TASK_DELETE_RECORDING, 32, recordingId)
        launch {
            postStart(task)
            val response = recordingManager.deleteRecording(recordingId)
            postEnd(task, response)
            // After postEnd, a recording sync always starts, even if the delete failed, because
            // syncRecordings never checks tasks.
            syncRecordings()
        }
    }

    fun fetchPathDataTemplates() {
        val alreadyRunning = tasks.any { it.task == TASK_GET_PATH_DATA_TEMPLATES }
        if (alreadyRunning) return
        val task = Task(TASK_GET_PATH_DATA_TEMPLATES, 1)
        launch {
            postStart(task)
            // Like ApiVersionManager, this manager is created per call and lies outside
            // resetManagers.
            val response = ToolsManger().fetchPathDataTemplates()
            postEnd(task, response)
        }
    }

    fun generateLogFile() {
        val alreadyRunning = tasks.any { it.task == TASK_GENERATE_LOG_FILE }
        if (alreadyRunning) return

        // This is the only task using flag 255. Any TASK_GENERATE_LOG_FILE entry in tasks blocks a
        // second one.
        val task = Task(TASK_GENERATE_LOG_FILE, 255)
        launch {
            postStart(task)

            // 1. Get the File object directly from FileManager
            val logFile = FileManager.generateTempLogFile(application)

            // 2. Wrap it in the appropriate response
            val response = when (logFile != null && logFile.exists()) {
                // A file that was returned but is missing on disk is treated the same as null:
                // both end as Failure, and only an existing file is wrapped in Success.
                true -> UiResponse.Success(logFile)
                false -> UiResponse.Failure()
            }

            // 3. Pass it into the executor system
            postEnd(task, response)
        }
    }

    /**
     * Cancels all running tasks and recreates the internal managers.
     */
    fun resetManagers() {
        // Cancel all active child coroutines
        coroutineContext.cancelChildren()

        // Re-instantiate all managers with the same application context
        drawingManager = DrawingManager(application)
        // Children were cancelled just above, before these assignments. Tasks launched afterwards
        // use the new managers, but ApiVersionManager and ToolsManger are unaffected because they
        // are built per call.
        groupContactManager = GroupContactManager(application)
        recordingManager = RecordingManager(application)
    }

}
