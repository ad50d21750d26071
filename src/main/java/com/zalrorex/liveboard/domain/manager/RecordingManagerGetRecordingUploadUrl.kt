/*
 * Asks the recording client for an upload URL for a server-side recording id and turns the network
 * result into a UiResponse. A present URL becomes Success, and a missing one becomes an
 * invalid-response failure.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

internal suspend fun RecordingManager.getRecordingUploadUrlBody(serverId: String): UiResponse<String> {

    LogUtils.log("Trying to get recording upload url. serverId: $serverId", RecordingManager::class.java)
    val response = recordingClient.getUploadUrl(serverId)
    when (response) {
        is Success -> {
            LogUtils.log("Get recording upload url succeeded. serverId: $serverId", RecordingManager::class.java)
            return response.data.uploadUrl
                ?.let { UiResponse.Success(it) }
                ?: UiResponse.Failure(R.string.error_invalid_response)
        }
        is Failure -> {
            LogUtils.log("Get recording upload URL failed. serverId: $serverId ${response.error}", RecordingManager::class.java)
            // Uses the error's own message resource when it has one, otherwise the generic unknown
            // error.
            return UiResponse.Failure(response.error.msgRes ?: R.string.error_unknown)
        }
    }
}
