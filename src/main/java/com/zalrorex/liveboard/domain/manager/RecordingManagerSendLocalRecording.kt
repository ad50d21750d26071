/*
 * Registers a locally stored recording with the server and returns the upload URL the server hands
 * back. The video file must exist in the account's videos directory. On success the new server id
 * is written to the passed entity and to the database row with the same id, which links the local
 * recording to its server copy.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.data.CreateRecordingDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.util.LogUtils
import java.io.File

internal suspend fun RecordingManager.sendLocalRecordingBody(postRecording: RecordingEntity): UiResponse<String> {
    val fileName = postRecording.localFileName
        ?: return UiResponse.Failure(R.string.error_file_not_found)

    val file = File(
        FileManager.getInstance(context).getAccountDir(FileManager.AccountFilesDir.VIDEOS),
        fileName
    )

    if (file.exists().not())
        return UiResponse.Failure(R.string.error_file_not_found)

    // The file's real extension is appended to the recording name, e.g. name "Lecture" and file
    // "abc.mp4" give "Lecture.mp4".
    val request = CreateRecordingDto(
        fileName = "${postRecording.name}.${file.extension}",
        createdDate = postRecording.createdDate,
        groupId = postRecording.groupId,
        sessionId = postRecording.sessionId
    )

    LogUtils.log("Trying to post local recording", RecordingManager::class.java)
    val response = recordingClient.postLocalRecording(request)
    when (response) {
        is Success -> {
            LogUtils.log("Post local recording succeeded", RecordingManager::class.java)
            val serverId = response.data.id
            // A success without an upload URL fails before any server id is stored.
            val uploadUrl = response.data.uploadUrl
                ?: return UiResponse.Failure(R.string.error_invalid_response)
            postRecording.serverId = serverId

            val dao = db?.recordingDao() ?: return UiResponse.Failure(R.string.error_unknown)
            // The stored row is fetched again and updated. If no row has this id, nothing is saved
            // but Success is still returned.
            dao.get(postRecording.id)?.let {
                it.serverId = serverId
                dao.update(it)
            }
            return UiResponse.Success(uploadUrl)
        }
        is Failure -> {
            LogUtils.log("Post local recording failed. ${response.error}", RecordingManager::class.java)
            // API code the server sends when the recording upload limit is reached
            val errorMessage = if (response.error.apiCode == "130013"){
                R.string.error_upload_recording_limit_reached
            }
            else{
                response.error.msgRes
            }
            return UiResponse.Failure(errorMessage ?: R.string.error_unknown)
        }
    }
}
