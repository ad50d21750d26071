/*
 * Exposes four conference operations from ConferenceClient (create, start, join, stop) as suspend
 * functions that run on the IO dispatcher. Each turns the client's Success or Failure into a
 * UiResponse for callers. Every method follows the same path: it logs the attempt, calls the
 * client with the session id, logs the outcome, and returns Success with the client's data or an
 * argument-less Failure. The client's error reaches only the log. The methods share no state
 * beyond the single ConferenceClient created with the manager.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import com.zalrorex.liveboard.network.conference.ConferenceClient
import com.zalrorex.liveboard.network.data.CallResponseDto
import com.zalrorex.liveboard.network.data.LiveKitCredentialDto
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class ConferenceManager(
    context: Context
) : Manager(context) {
    private val conferenceClient = ConferenceClient()

    /**
     * mutedOnJoin is forwarded unchanged, and on success the client's LiveKitCredentialDto is
     * returned as is.
     */
    suspend fun createLiveKitVideoConference(
        sessionId: String,
        mutedOnJoin: Boolean
    ): UiResponse<LiveKitCredentialDto> = withContext(Dispatchers.IO) {
        log("Trying to create video conference")
        when (val result = conferenceClient.createLiveKitVideoConference(sessionId, mutedOnJoin)) {
            is Success -> {
                log("Create video conference succeeded")
                UiResponse.Success(result.data)
            }

            is Failure -> {
                log("Create video conference failed. ${result.error}")
                // Failure is built without a message, so callers learn only that the call failed,
                // not why.
                UiResponse.Failure()
            }
        }
    }


    /**
     * Unlike create and join, success here yields the client's raw JsonObject rather than a typed
     * DTO.
     */
    suspend fun startLiveKitConference(
        sessionId: String
    ): UiResponse<JsonObject> = withContext(Dispatchers.IO) {
        log("Trying to start video conference")
        when (val result = conferenceClient.startLiveKitConference(sessionId)) {
            is Success -> {
                log("Start video conference succeeded")
                UiResponse.Success(result.data)
            }

            is Failure -> {
                log("Start video conference failed. ${result.error}")
                UiResponse.Failure()
            }
        }
    }


    /**
     * Yields credentials like create, but takes no mute flag.
     */
    suspend fun joinLiveKitConference(
        sessionId: String
    ): UiResponse<LiveKitCredentialDto> = withContext(Dispatchers.IO) {
        log("Trying to join video conference")
        when (val result = conferenceClient.joinLiveKitConference(sessionId)) {
            is Success -> {
                log("Join video conference succeeded")
                UiResponse.Success(result.data)
            }

            is Failure -> {
                log("Join video conference failed. ${result.error}")
                UiResponse.Failure()
            }
        }
    }

    suspend fun stopLiveKitConference(
        sessionId: String
    ): UiResponse<CallResponseDto> = withContext(Dispatchers.IO) {
        log("Trying to stop video conference")
        when (val result = conferenceClient.stopLiveKitConference(sessionId)) {
            is Success -> {
                log("Stop video conference succeeded")
                UiResponse.Success(result.data)
            }

            is Failure -> {
                log("Stop video conference failed. ${result.error}")
                UiResponse.Failure()
            }
        }
    }

    /**
     * Tags every log line from this class with ConferenceManager rather than the Manager base
     * class.
     */
    private fun log(message: String) {
        LogUtils.log(message, ConferenceManager::class)
    }
}
