/*
 * Writes a call participant's presence to the realtime database under
 * sessionConferences/session/conference/participant, using server-side timestamps.
 * setParticipantStatus first reads the node to decide whether createdAt is needed. It then merges
 * the update and finally sets or clears a disconnect hook on the same node.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.rest.Success
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.database.DatabaseReference
import dev.gitlive.firebase.database.ServerValue
import dev.gitlive.firebase.database.database
import dev.gitlive.firebase.decode
import kotlinx.serialization.Serializable
import kotlin.annotation.AnnotationRetention

/**
 * Client for Firebase RTDB operations related to call conferences and presence.
 */
internal class FirebaseConferenceClient(databaseUrl: String) {

    private val databaseReference: DatabaseReference = Firebase.database(url = databaseUrl).reference()

    suspend fun setParticipantStatus(
        sessionId: String,
        conferenceId: String,
        callParticipantId: Int,
        userId: String,
        status: Int
    ) {
        val statusMap = mutableMapOf<String, Any?>()
        statusMap["status"] = status
        statusMap["userId"] = userId
        statusMap["updatedAt"] = ServerValue.TIMESTAMP
        val reference = databaseReference
            .child("sessionConferences")
            .child(sessionId)
            .child(conferenceId)
            .child(callParticipantId.toString())
        // Include created time if first participant update
        val initialValueResult = reference.readRawValue()
        // A failed read is treated like a missing node, so createdAt is written again in that
        // case.
        val initialValue: ParticipantDto? = if (initialValueResult is Success) {
            decode<ParticipantDto?>(initialValueResult.data.android.value)
        } else {
            null
        }
        // createdAt is added only when the stored node has none. Later updates keep the first
        // time, because updateChildren merges only the listed keys.
        if (initialValue?.createdAt == null) {
            statusMap["createdAt"] = ServerValue.TIMESTAMP
        }
        // Update value
        reference.updateChildren(update = statusMap)
        // on disconnect callbacks
        if (status == USER_STATUS_ONLINE) {
            val disconnectStatusMap = mapOf(
                "status" to USER_STATUS_OFFLINE,
                "updatedAt" to ServerValue.TIMESTAMP
            )
            // Going online registers a server-side write that marks the participant offline when
            // this client's connection drops.
            reference.onDisconnect()
                .updateChildren(disconnectStatusMap)
        } else {
            // Any other status cancels pending disconnect writes on this node, so an earlier
            // online hook no longer fires.
            reference.onDisconnect()
                .cancel()
        }
    }

    companion object {

        const val USER_STATUS_OFFLINE: Int = 0

        const val USER_STATUS_ONLINE: Int = 1

        @Retention(AnnotationRetention.SOURCE)
        private annotation class UserStatus
    }

    @Serializable
    private data class ParticipantDto(
        val userId: String? = null,
        val status: Int? = null,
        val createdAt: Long? = null,
        val updatedAt: Long? = null
    )
}
