/*
 * Asks the Firebase client whether the session is initialized, caches the answer on the local
 * board row and maps the network result to a UI response carrying either the flag or a connection
 * error.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils

internal class GetBoardInitializedAction(
    private val sessionId: String,
    private val firebaseClient: FirebaseClient,
    private val manager: DrawingManager,
    private val boardId: Long
) {
    suspend operator fun invoke(): UiResponse<Boolean?> {
        LogUtils.log("Trying to get board initialized. sessionId = $sessionId", DrawingManager::class)
        val response = firebaseClient.getSessionInitialized(sessionId)
        when (response) {
            is Success -> {
                LogUtils.log("Get board initialized succeeded. sessionId = $sessionId", DrawingManager::class)
                // A null flag is stored as false, while the success response still carries the raw
                // nullable value; with no database the cache write is skipped.
                manager.db?.drawingDao()?.updateInitialized(boardId, response.data ?: false)
                return UiResponse.Success(response.data)
            }
            is Failure -> {
                LogUtils.log("Get board initialized failed. sessionId = $sessionId error: ${response.error}", DrawingManager::class)
                // The failure detail is only logged; the caller always gets the generic connection
                // message.
                val error = R.string.error_connection_failed
                return UiResponse.Failure(error)
            }
        }
    }
}
