/*
 * Replaces a session's thumbnail in three steps. It fetches upload credentials for the file's
 * extension, uploads the file to the returned URL, then stores that URL without its query string
 * as the session thumbnail. The first step that fails ends the call and its response is returned.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils
import java.io.File

internal suspend fun DrawingManager.uploadBoardThumbnailBody(serverId: String, thumbnail: File): UiResponse<Unit> {
    LogUtils.log("Trying to change drawing thumbnail. serverId = $serverId", DrawingManager::class)
    val extension = thumbnail.extension

    val credentialsResponse = sessionClient.getThumbnailCredentials(serverId, extension)
    val thumbnailUrl: String
    when (credentialsResponse) {
        is Failure -> {
            LogUtils.log("Get thumbnail credential failed. ${credentialsResponse.error}", DrawingManager::class)
            // Falls back to the sync-boards message when the error carries no string resource.
            return UiResponse.Failure(credentialsResponse.error.msgRes ?: R.string.error_sync_boards)
        }
        is Success -> {
            thumbnailUrl = credentialsResponse.data.url
            LogUtils.log("Thumbnail credentials got", DrawingManager::class)
        }
    }

    // This check runs only after credentials have been requested.
    if (!thumbnail.exists()) {
        LogUtils.log("Thumbnail doesn't exist", DrawingManager::class)
        return UiResponse.Failure()
    }
    val uploadResponse = uploadThumbnail(thumbnailUrl, thumbnail)
    if (uploadResponse !is UiResponse.Success) {
        return uploadResponse
    }
    // Drop the query part of the upload URL
    val data = thumbnailUrl
        .split("\\?".toRegex())
        .dropLastWhile { it.isEmpty() }.toTypedArray()
    // For example, ".../t.png?sig=1" becomes ".../t.png". A URL without "?" is kept whole.
    return changeSessionThumbnailUrl(serverId, data[0])
}
