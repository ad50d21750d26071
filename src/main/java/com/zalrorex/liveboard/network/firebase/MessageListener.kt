package com.zalrorex.liveboard.network.firebase

import dev.gitlive.firebase.database.ChildEvent

/**
 * A null key listens to the whole messages node, so already stored messages arrive too.
 */
suspend fun FirebaseClient.observeMessages(startingFromThisKey: String?, sessionId:String, callback: (ChildEvent) -> Unit) {
    if (startingFromThisKey == null) {
        getSessionReference(sessionId).child("messages").onChildAdded(callback)

    } else {
        // Only messages whose key is at or after the given key
        getSessionReference(sessionId).child("messages")
            .orderByKey().startAt(startingFromThisKey).onChildAdded(callback)
    }


}
