/*
 * Keeps the local recordings database in step with the server and manages the recording files on
 * disk. Server-facing methods switch to a coroutine dispatcher and load the local row by id. They
 * call RecordingClient with that row's serverId, turn the returned DTO into an entity, and pass it
 * through margeLocalIntoServerRecording so it keeps the local id, file name and, unless the server
 * reports it finished, the upload state. The merged entity is then written back. Recordings
 * without a serverId are handled only in the database and the account's videos directory. Failures
 * come back as UiResponse.Failure, preferring the server error's own message resource.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.converters.toRecordingEntity
import com.zalrorex.liveboard.domain.manager.FileManager.AccountFilesDir
import com.zalrorex.liveboard.network.data.RecordingDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.FailureN
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.SuccessN
import com.zalrorex.liveboard.network.rest.client.RecordingClient
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.room.entity.RecordingType
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.util.LogUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

/**
 * Instance methods use db and context from Manager, and every DAO access is null-safe. With no
 * database, writes do nothing and lookups return null or an empty list.
 */
class RecordingManager(context: Context) : Manager(context) {
    /**
     * One client shared by every server call in this class; it is internal, so code in the same
     * module can use it too.
     */
    internal val recordingClient = RecordingClient()

    //region Local Recordings

    fun getRecording(id: Long) = db?.recordingDao()?.get(id)

    /**
     * Returns the rows whose upload state is UPLOADING, or null when db is null.
     */
    fun getUploadingRecordings() = db?.recordingDao()?.getRecordingsByUploadState(UploadState.UPLOADING)

    fun updateRecordingUploadState(recordingId: Long, status: UploadState) {
        db?.recordingDao()?.updateUploadState(recordingId, status)
    }

    fun updateLocalFileName(recordingId: Long, fileName: String) {
        db?.recordingDao()?.updateLocalFileName(recordingId, fileName)
    }

    /**
     * Builds an in-memory entity of type SCREEN_RECORDING; nothing is written to the database
     * here.
     */
    fun createScreenRecording() = RecordingEntity(type = RecordingType.SCREEN_RECORDING)

    /**
     * Picks one of six DAO queries by group and sort type. A null groupId uses the overloads
     * without a group argument, and any sort type other than the two date types falls back to
     * alphabetical. Example: groupId "g1" with UPDATED_DATE calls
     * getRecordingsSortedByUpdatedDate("g1", param). A null db gives an empty list.
     */
    fun getRecordingsSorted(groupId: String?, searchParam: String?, sortType: CollectionSortType): List<RecordingEntity> {
        // A null search text is passed on as an empty string, so the queries always receive a
        // non-null argument.
        val param = searchParam.orEmpty()
        return db?.recordingDao()?.let { dao ->
            when (groupId) {
                null -> {
                    when (sortType) {
                        CollectionSortType.CREATED_DATE -> dao.getRecordingsSortedByCreatedDate(param)
                        CollectionSortType.UPDATED_DATE -> dao.getRecordingsSortedByUpdatedDate(param)
                        else -> dao.getRecordingsSortedByAlphabetically(param)
                    }
                }
                else -> {
                    when (sortType) {
                        CollectionSortType.CREATED_DATE -> dao.getRecordingsSortedByCreatedDate(groupId, param)
                        CollectionSortType.UPDATED_DATE -> dao.getRecordingsSortedByUpdatedDate(groupId, param)
                        else -> dao.getRecordingsSortedByAlphabetically(groupId, param)
                    }
                }
            }
        }.orEmpty()
    }

    /**
     * Removes every recording the DAO returns for this group, both file and row, through
     * deleteLocalRecording; the server is not contacted.
     */
    fun deleteGroupLocalRecordings(groupId: String?) {
        db?.recordingDao()?.let { recordingDao ->
            val groupRecordings = recordingDao.getGroupRecordings(groupId)
            groupRecordings.forEach { deleteLocalRecording(it) }
        }
    }

    //endregion

    //region Server Recordings

    suspend fun syncRecordings(): UiResponse<Unit> = withContext(IO) {
        // Fetches the whole server list. On success applyRecordingDTOs reconciles it with the
        // local rows; on failure nothing local changes.
        LogUtils.log("Trying to sync recording", RecordingManager::class.java)
        when(val call = recordingClient.getRecordings()) {
            is Success -> {
                LogUtils.log("Sync recording succeeded", RecordingManager::class.java)
                applyRecordingDTOs(call.data)
                UiResponse.Success(Unit)

            }
            is Failure -> {
                LogUtils.log("Sync recording failed. " + call.error, RecordingManager::class.java)
                // Uses the server error's message when it has one, otherwise the generic sync
                // error.
                UiResponse.Failure(call.error.msgRes ?: R.string.error_sync_recordings)
            }
        }
    }

    /**
     * Runs sendLocalRecordingBody on the IO dispatcher and returns its result unchanged.
     */
    suspend fun sendLocalRecording(postRecording: RecordingEntity): UiResponse<String> {
        return withContext(IO) {
            sendLocalRecordingBody(postRecording)
        }
    }

    /**
     * Runs getRecordingUploadUrlBody on the IO dispatcher and returns its result unchanged.
     */
    suspend fun getRecordingUploadUrl(serverId: String): UiResponse<String> {
        return withContext(IO) {
            getRecordingUploadUrlBody(serverId)
        }
    }

    suspend fun getRecordingFileUri(recordingId: Long): UiResponse<Uri> {
        return withContext(IO) {
            val recording = getRecording(recordingId)

            // Requires a stored, non-empty serverId. A missing row or an empty id is logged as an
            // exception and reported as not found, with no network call.
            if (recording == null || TextUtils.isEmpty(recording.serverId)) {
                LogUtils.logException(IllegalArgumentException("Recording not found. recording: $recording"))
                return@withContext UiResponse.Failure(R.string.error_recording_not_found)
            }
            val serverId = recording.serverId!!
            LogUtils.log("Trying to get recording url. serverId: $serverId", RecordingManager::class.java)
            when(val call = recordingClient.getRecordingFileUrl(serverId)) {
                is Success -> {
                    LogUtils.log("Get recording url succeeded. serverId: $serverId", RecordingManager::class.java)
                    // The server's string is parsed as-is into a Uri.
                    UiResponse.Success(Uri.parse(call.data))
                }
                is Failure -> {
                    LogUtils.log("Get recording URL failed. serverId: $serverId ${call.error}", RecordingManager::class.java)
                    UiResponse.Failure(call.error.msgRes ?: R.string.error_unknown)
                }
            }
        }
    }

    suspend fun changeRecordingName(recordingId: Long, newName: String): UiResponse<Unit> = withContext(IO) {
        val recording = getRecording(recordingId)
        if (recording == null) {
            LogUtils.logException(IllegalArgumentException("Recording not found. recording: $recording"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }
        // Recordings never sent to the server are renamed only in their local row.
        if (recording.serverId.isNullOrEmpty()) {
            db?.recordingDao()?.updateName(recordingId,newName)
            return@withContext UiResponse.Success(Unit)
        }
        val serverId = recording.serverId
        LogUtils.log("Trying to rename recording. serverId: $serverId, newName: $newName", RecordingManager::class.java)
        when (val response = recordingClient.changeRecordingName(serverId!!, newName)) {
            is Success -> {
                val recordingDTO = response.data
                LogUtils.log("Recording name changed. serverId: ${recordingDTO.id}, name: ${recordingDTO.name}", RecordingManager::class.java)
                // The server's version replaces the local row, keeping the local id, the file name
                // and, unless finished, the upload state.
                recordingDTO.toRecordingEntity().let { newRecording ->
                    margeLocalIntoServerRecording(recording, newRecording)
                    db?.recordingDao()?.update(newRecording)
                }
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Rename recording failed. serverId: $serverId ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_unknown)
            }
        }
    }

    /**
     * Requires the recording to exist with both a serverId and a groupId; otherwise it fails as
     * not found. On success it returns the merged entity that was stored.
     */
    suspend fun setRecordingInGroupSharedState(
        id: Long,
        shared: Boolean
    ): UiResponse<RecordingEntity> = withContext(IO) {
        val recording = getRecording(id)
        val serverId = recording?.serverId
        val groupId = recording?.groupId
        if (recording == null || serverId.isNullOrEmpty() || groupId.isNullOrEmpty()) {
            LogUtils.logException(IllegalArgumentException("Recording not found. recording: $recording"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }
        LogUtils.log("Trying to change recording shared state. serverId: ${recording.serverId}, shared: ${recording.shared}", RecordingManager::class.java)
        when (val response = recordingClient.setRecordingInGroupSharedState(serverId, shared)) {
            is Success -> {
                val recordingDTO = response.data
                LogUtils.log("Recording shared state changed. serverId: ${recordingDTO.sessionId}, shared: ${recordingDTO.shared}", RecordingManager::class.java)
                val newRecording = recordingDTO.toRecordingEntity()
                margeLocalIntoServerRecording(recording, newRecording)
                db?.recordingDao()?.update(newRecording)
                UiResponse.Success(newRecording)
            }
            is Failure -> {
                LogUtils.log("Failed to change recording state. serverId: $serverId ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_unknown)
            }
        }
    }

    suspend fun changeRecordingGroup(id: Long, groupId: String?): UiResponse<Unit> = withContext(IO) {
        val recording = getRecording(id)
        if (recording == null) {
            LogUtils.logException(IllegalArgumentException("Recording not found. recordingId: $id"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }
        // Same split as rename: without a serverId only the local group column changes. A null
        // groupId is passed through on both paths.
        if (recording.serverId.isNullOrEmpty()) {
            db?.recordingDao()?.updateGroup(id, groupId)
            return@withContext UiResponse.Success(Unit)
        }
        val serverId = recording.serverId
        LogUtils.log("Trying to change recording group. serverId: ${recording.serverId}, groupId: $groupId", RecordingManager::class.java)
        when(val response = recordingClient.changeRecordingGroup(serverId!!, groupId)) {
            is Success -> {
                val recordingDTO = response.data
                LogUtils.log("Recording group changed. serverId: ${recordingDTO.id}, groupId: ${recordingDTO.groupId}", RecordingManager::class.java)
                recordingDTO.toRecordingEntity().let { newRecording ->
                    margeLocalIntoServerRecording(recording, newRecording)
                    db?.recordingDao()?.update(newRecording)
                }
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Failed to change recording group. serverId: $serverId ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_unknown)
            }
        }
    }

    /**
     * Adds and removes contacts in one server call, then replaces the local row with the merged
     * server result. Local-only recordings fail as not found.
     */
    suspend fun shareRecordingWithContacts(
        recordingId: Long,
        addContactIds: List<String>,
        removeContactIds: List<String>
    ): UiResponse<Unit> = withContext(IO) {
        val recording = getRecording(recordingId)
        val serverId = recording?.serverId
        if (recording == null || serverId.isNullOrEmpty()) {
            LogUtils.logException(IllegalArgumentException("Recording not found. recording: $recording"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }
        LogUtils.log("Trying to share recording with. serverId: $serverId, contactIds: $addContactIds, removeContactIds: $removeContactIds", RecordingManager::class.java)
        when (val response = recordingClient.shareRecordingWith(serverId, addContactIds, removeContactIds)) {
            is Success -> {
                val recordingDTO = response.data
                LogUtils.log("Recording shared. serverId: ${recordingDTO.id}, groupId: ${recordingDTO.groupId}", RecordingManager::class.java)
                recordingDTO.toRecordingEntity().let { newRecording ->
                    margeLocalIntoServerRecording(recording, newRecording)
                    db?.recordingDao()?.update(newRecording)
                }
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Failed to share recording with. serverId: $serverId ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_unknown)
            }
        }
    }

    suspend fun getRecordingSharedContacts(recordingId: Long): UiResponse<List<ContactEntity>> = withContext(IO) {
        val recording = getRecording(recordingId)
        val serverId = recording?.serverId
        if (recording == null || serverId.isNullOrEmpty()) {
            LogUtils.logException(IllegalArgumentException("Recording not found. id: $recordingId"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }
        LogUtils.log("Trying to get recording shared users. serverId: ${recording.serverId}", RecordingManager::class.java)
        when (val response = recordingClient.getRecordingSharedUsers(serverId)) {
            is Success -> {
                LogUtils.log("Get recording shared users succeed", RecordingManager::class.java)
                val groupContactManager = GroupContactManager(context)
                // Users without an id are dropped. Known contacts come from GroupContactManager.
                // Others become a ContactEntity with id 0 and the DTO's name, which is returned
                // but not saved here.
                val contacts = response.data.mapNotNull { userDTO->
                    userDTO.id?.let { userId ->
                        groupContactManager.getContact(userId) ?: ContactEntity(0, userId, userDTO.name)
                    }
                }
                UiResponse.Success(contacts)
            }
            is Failure -> {
                LogUtils.log("Failed to get recording shared users. serverId: $serverId ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_unknown)
            }
        }
    }

    suspend fun copyRecording(recordingId: Long): UiResponse<Unit> = withContext(Default){
        // Runs on the Default dispatcher. AccountUIConfigs is asked first, and any non-null answer
        // stops the copy with that answer's message.
        AccountUIConfigs.canCreateRecording()?.let { return@withContext UiResponse.Failure(errorStringRes = it.msg ?: R.string.error_unknown) }
        val recording = getRecording(recordingId)
        if (recording == null) {
            LogUtils.logException(IllegalArgumentException("Recording not found. id: $recordingId"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }


        // Copies on the server only when the recording has a serverId and is UPLOADED. Otherwise
        // an existing local file is copied locally. Example: a recording with a serverId that is
        // still UPLOADING and has a file takes the local path. A recording with neither path
        // available fails as not found.
        if (recording.serverId != null && recording.uploadState == UploadState.UPLOADED) {
            copyServerRecording(recording)
        }
        else if (recording.localFileName != null) {
            // Clearing serverId on the loaded entity makes the copy local-only, because
            // copyLocalRecording inserts this same object.
            recording.serverId = null
            copyLocalRecording(recording)
        }
        else {
            UiResponse.Failure(R.string.error_recording_not_found)
        }
    }

    /**
     * Runs exportRecordingBody on the IO dispatcher and returns its result unchanged.
     */
    suspend fun exportRecording(id: Long): UiResponse<Any?> = withContext(IO) {
        exportRecordingBody(id)
    }

    suspend fun deleteRecording(id: Long): UiResponse<Unit> = withContext(IO) {
        val recording = getRecording(id)
        if (recording == null) {
            LogUtils.logException(IllegalArgumentException("Recording not found. id: $id"))
            return@withContext UiResponse.Failure(R.string.error_recording_not_found)
        }
        val serverId = recording.serverId
        // Recordings with no serverId are deleted locally at once. Others are deleted on the
        // server first and locally only after success, so a failed call leaves both file and row
        // in place.
        if (serverId == null) {
            deleteLocalRecording(recording)
            return@withContext UiResponse.Success(Unit)
        }
        LogUtils.log("Trying to delete recording. serverId: $serverId", RecordingManager::class.java)
        when(val response = recordingClient.deleteRecording(serverId)) {
            is SuccessN -> {
                LogUtils.log("Recording has been deleted. serverId: $serverId", RecordingManager::class.java)
                deleteLocalRecording(recording)
                UiResponse.Success(Unit)
            }
            is FailureN -> {
                LogUtils.log("Delete recording failed. serverId: $serverId ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_delete_recording)
            }
        }
    }

    /**
     * Does not switch dispatcher, so the DAO and network calls run in the caller's context. A
     * recording without a serverId fails as not found.
     */
    suspend fun postRecordingUploaded(recordingId: Long): UiResponse<RecordingEntity> {
        LogUtils.log("Trying to post recording uploaded", RecordingManager::class.java)
        val recording = getRecording(recordingId)
        val serverId = recording?.serverId
        if (recording == null || serverId == null) {
            LogUtils.logException(IllegalArgumentException("Recording not found. id: $recordingId"))
            return UiResponse.Failure(R.string.error_recording_not_found)
        }
        return when (val response = recordingClient.postRecordingUploaded(serverId)) {
            is Success -> {
                LogUtils.log("Post recording uploaded succeeded", RecordingManager::class.java)
                // Only the status is taken from the server response and the other local fields
                // stay. uploadState becomes UPLOADED whatever that status is.
                recording.status = response.data.toRecordingEntity().status
                recording.uploadState = UploadState.UPLOADED
                db?.recordingDao()?.update(recording)
                UiResponse.Success(recording)
            }
            is Failure -> {
                LogUtils.log("Post recording uploaded failed. ${response.error}", RecordingManager::class.java)
                UiResponse.Failure(response.error.msgRes ?: R.string.error_connection_failed)
            }
        }
    }

    //endregion

    //region Export Recording

    /**
     * Copies the recording video file to the public Movies folder (API 29+) or to Downloads.
     */
    internal fun exportRecordingLocally(videoFile: File, name: String?): UiResponse<Unit> {
        val errorCopy = R.string.error_copy_recording
        val errorUnknown = R.string.error_unknown

        var count = 1
        var extension=""
        var fileName = ""
        var exportFile: File? = null
        // On API 29 and above the file is written through MediaStore into Movies/<app name>. Older
        // versions copy it directly into the public Downloads directory.
        if (SDK_INT >= 29) {

            try {
                val resolver = context.applicationContext.contentResolver

                // A file without an extension is exported under the display name "<name>.mp4".
                extension = videoFile.extension
                if (extension.isEmpty())
                    extension = "mp4"

                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.$extension")
                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}/${context.getString(R.string.app_name)}"
                )
                // IS_PENDING 1 hides the entry from other apps while it is being written. It is
                // reset to 0 after the copy so the video becomes visible.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

                val pdfFile =
                    resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

                // A null Uri from insert means no MediaStore entry was created, so there is
                // nothing to copy into.
                if (pdfFile == null)
                    return UiResponse.Failure(errorStringRes = errorUnknown)

                if (!FileManager.copyFile(resolver, pdfFile, videoFile)) {
                    return UiResponse.Failure(errorStringRes = errorCopy)
                }

                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(pdfFile, contentValues, null, null)
            } catch (e: IllegalStateException) {
                LogUtils.logException(e)
                return UiResponse.Failure(errorStringRes = errorUnknown)
            }
        } else {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            fileName = videoFile.name
            // Finds a free name by putting a counter before the extension, always built from the
            // original base name. Example: if "clip.mp4" and "clip (1).mp4" both exist, the loop
            // tries "clip (1).mp4", then settles on "clip (2).mp4".
            while (File(downloadsDir, fileName).exists()) {
                fileName = if (videoFile.extension.isEmpty())
                    "${videoFile.nameWithoutExtension} ($count)"
                else
                    "${videoFile.nameWithoutExtension} ($count).${videoFile.extension}"
                count++
            }
            exportFile = File(downloadsDir, fileName)

            if (!FileManager.copyFile(videoFile, exportFile)) {
                return UiResponse.Failure(errorStringRes = errorCopy)
            }
            // Asks the media scanner to index the new file so gallery apps can see it.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(exportFile)))
        }
        LogUtils.log("Recording exported.", RecordingManager::class.java)
        return UiResponse.Success(Unit)
    }

    //endregion

    //region Private

    private fun deleteLocalRecording(recording: RecordingEntity) {
        // The file is looked up in the account's VIDEOS directory and skipped if it is missing;
        // the database row is deleted either way.
        recording.localFileName?.let {
            File(FileManager.getInstance(context).getAccountDir(AccountFilesDir.VIDEOS), it).let { videoFile ->
                if (videoFile.exists()) {
                    videoFile.delete()
                }
            }
        }
        db?.recordingDao()?.delete(recording.id)
    }

    private fun copyLocalRecording(localRecording: RecordingEntity): UiResponse<Unit> {
        // The caller must ensure localFileName is non-null. The passed entity itself becomes the
        // copy and is changed in place.
        val localFileName = localRecording.localFileName!!
        // The id is zeroed before the entity is inserted as the copy, so the write is not aimed at
        // the source row's id.
        localRecording.id = 0
        val videosDir = FileManager.getInstance(context).getAccountDir(AccountFilesDir.VIDEOS)
        val videoFile = File(videosDir, localFileName)

        // The extension is read from the path, and the new file name is a random UUID plus that
        // extension. Example: "a1.mp4" gives "<uuid>.mp4"; a file with no extension gets the bare
        // UUID.
        val extension = MimeTypeMap.getFileExtensionFromUrl(videoFile.path)
        val newName = UUID.randomUUID().toString() + if (extension.isNotEmpty()) {
            ".$extension"
        } else {
            ""
        }

        val copiedVideoFile = File(videosDir, newName)

        // If the copy fails, nothing is inserted, although the passed entity's id has already been
        // zeroed.
        if (!FileManager.copyFile(videoFile, copiedVideoFile)) {
            return UiResponse.Failure(R.string.error_file_not_found)
        }

        // The copy's name is the copied_item_name format applied to the old name.
        localRecording.name = context.getString(R.string.copied_item_name, localRecording.name)
        localRecording.localFileName = newName
        localRecording.createdDate = System.currentTimeMillis()
        localRecording.updatedDate = System.currentTimeMillis()
        // The copy starts as NOT_UPLOADED with fresh created and updated times, even when it came
        // from a server recording.
        localRecording.uploadState = UploadState.NOT_UPLOADED

        localRecording.let { db?.recordingDao()?.insert(it) }
        return UiResponse.Success(Unit)
    }

    private suspend fun copyServerRecording(serverRecording: RecordingEntity): UiResponse<Unit> {

        // Without a serverId this returns Failure with its default arguments.
        val serverId = serverRecording.serverId ?: return UiResponse.Failure()

        LogUtils.log("Trying to copy recording. id: $serverId", RecordingManager::class.java)

        return when(val call = recordingClient.copyRecording(serverId)) {
            is Success -> {
                LogUtils.log("Recording copied. serverId: $serverId", RecordingManager::class.java)
                // The server returns the new recording. It is inserted as a new row with no local
                // file and is not merged with the source.
                call.data.toRecordingEntity().let {
                    db?.recordingDao()?.insert(it)
                }
                UiResponse.Success(Unit)
            }
            is Failure -> {
                LogUtils.log("Copy recording failed. serverId: $serverId ${call.error}", RecordingManager::class.java)
                var errorMessageId = call.error.msgRes
                // This particular server API code gets the upload-limit message instead of the
                // server's own.
                if (call.error.apiCode == "130013") {
                    errorMessageId = R.string.error_upload_recording_limit_reached
                }
                UiResponse.Failure(errorStringRes = errorMessageId ?: R.string.error_delete_recording)
            }
        }
    }

    private fun applyRecordingDTOs(recordingDTOs: List<RecordingDto>) {
        // Reconciles the server list with local server-backed rows. Example: local rows A (s1), B
        // (s2, UPLOADED) and C (s3, UPLOADING) meet a server list of s1 and s4. A is merged into
        // the s1 entity, B is deleted, C is kept untouched, and s1 and s4 are inserted.
        val newServerRecordings = ArrayList<RecordingEntity>(recordingDTOs.map { it.toRecordingEntity() })
        db?.recordingDao()?.let { recordingDao ->
            val localRecordings = ArrayList(recordingDao.getServerRecordings())
            for (localRecording in localRecordings) {
                // Rows are matched only by serverId. The merge writes the local id and file into
                // the entity already held in newServerRecordings.
                val newServerRecording = newServerRecordings.firstOrNull { localRecording.serverId == it.serverId }
                if (newServerRecording != null) {
                    margeLocalIntoServerRecording(localRecording, newServerRecording) // new server recording has all necessary info to create a local recording so just marge it
                    continue
                }
                // An unmatched row that was already uploaded is deleted, both file and row.
                // Unmatched rows in any other upload state are kept.
                if (localRecording.uploadState == UploadState.UPLOADED) {
                    deleteLocalRecording(localRecording)
                }
            }
            // All server recordings, including the merged ones that now carry local ids, are
            // written in one batch insert.
            recordingDao.insert(newServerRecordings)
        }
    }

    private fun margeLocalIntoServerRecording(
        localRecording: RecordingEntity,
        serverRecording: RecordingEntity
    ): RecordingEntity {
        // Copies local-only fields onto the server entity and returns that same object. The local
        // id makes the later write target the existing row, and localFileName keeps the on-disk
        // file linked.
        serverRecording.id = localRecording.id
        serverRecording.localFileName = localRecording.localFileName

        // The local upload state is kept unless the server reports the recording as finished.
        if (serverRecording.status !=  RecordingStatus.FINISHED)
            // Example: a local row in UPLOADING against a server status other than FINISHED stays
            // UPLOADING. With FINISHED, the state set by toRecordingEntity is kept.
            serverRecording.uploadState = localRecording.uploadState

        return serverRecording
    }

    //endregion

    companion object {
        /**
         * Companion helpers go through Database.currentOpenDb, so they need no manager instance.
         * They return null when no database is open.
         */
        fun getGroupRecordingCount(groupId: String?) = Database.currentOpenDb?.recordingDao()?.getGroupRecordingCount(groupId)

        fun getRecordingsCounts() = Database.currentOpenDb?.recordingDao()?.getRecordingsCounts()

        /**
         * Calls the DAO's removeGroupIds for this group, leaving the recordings themselves in
         * place.
         */
        fun moveGroupRecordingsToDefault(groupId: String) {
            Database.currentOpenDb?.recordingDao()?.removeGroupIds(groupId)
        }

        /**
         * Returns the DAO's insert result, or 0 when no database is open.
         */
        fun insertRecording(recording: RecordingEntity): Long = Database.currentOpenDb?.recordingDao()?.insert(recording) ?: 0L

        /**
         * Returns 0 when no database is open.
         */
        fun getRecordingsCount(ownerId: String): Long = Database.currentOpenDb?.recordingDao()?.getRecordingsCount(ownerId) ?: 0L
    }
}
