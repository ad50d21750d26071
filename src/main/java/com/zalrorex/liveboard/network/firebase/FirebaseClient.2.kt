package com.zalrorex.liveboard.network.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.zalrorex.liveboard.domain.serializers.convertToMap
import com.zalrorex.liveboard.network.data.actions.ActionDto

// region Send action

internal fun FirebaseClient.sendAction(
    sessionId: String,
    action: ActionDto,
    callback: FirebaseClient.ActionTransactionCallback
) {
    // When the action cannot be converted to a map, nothing is written and the callback is never
    // called.
    val actionMap = action.convertToMap()?.toMutableMap() ?: return
    // The server replaces this placeholder with its own clock at write time, so all clients share
    // one time base.
    actionMap["createdTime"] = ServerValue.TIMESTAMP
    // A null order or id throws here, before any write is attempted.
    startSendActionAttempts(
        sessionId = sessionId,
        actionOrder = action.order!!,
        actionId = action.id!!,
        actionMap = actionMap,
        errorAttempts = SEND_TO_FIREBASE_TRIES,
        callback = callback
    )
}

/**
 * Writes the action at [actionOrder] only if that slot is still empty. An aborted write moves on to
 * the next order, a failed one is retried at the same order while [errorAttempts] remain.
 */
internal fun FirebaseClient.startSendActionAttempts(
    sessionId: String,
    actionOrder: Int,
    actionId: String,
    actionMap: Map<String, Any?>,
    errorAttempts: Int,
    callback: FirebaseClient.ActionTransactionCallback
) {
    getSessionReference(sessionId = sessionId).child("actions")
        .child(actionOrder.toString())
        .android
        .runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                // Only an empty slot is claimed. Returning abort leaves an existing action at this
                // order untouched.
                return if (mutableData.value == null) {
                    mutableData.value = actionMap
                    Transaction.success(mutableData)
                } else {
                    Transaction.abort()
                }
            }

            override fun onComplete(
                error: DatabaseError?,
                committed: Boolean,
                dataSnapshot: DataSnapshot?
            ) {
                // Not committed with no error means the slot was already taken, so the next order
                // is tried. The error budget is shared across orders and never reset. With 5, one
                // order gets up to 6 attempts.
                if (!committed) {
                    if (error != null) {
                        if (errorAttempts > 0) {
                            startSendActionAttempts(
                                sessionId = sessionId,
                                actionOrder = actionOrder,
                                actionId = actionId,
                                actionMap = actionMap,
                                errorAttempts = errorAttempts - 1,
                                callback = callback
                            )
                        } else {
                            callback.onError(
                                actionId = actionId,
                                error = error.toException()
                            )
                        }
                    } else {
                        // Moves one order up for each occupied slot, with no upper limit.
                        startSendActionAttempts(
                            sessionId = sessionId,
                            actionOrder = actionOrder + 1,
                            actionId = actionId,
                            actionMap = actionMap,
                            errorAttempts = errorAttempts,
                            callback = callback
                        )
                    }
                } else {
                    // The snapshot holds the action as stored at the order that was finally
                    // claimed.
                    callback.onCommitted(dataSnapshot!!.toActionDto()!!)
                }
            }
        })
}

// endregion

private const val SEND_TO_FIREBASE_TRIES: Int = 5
