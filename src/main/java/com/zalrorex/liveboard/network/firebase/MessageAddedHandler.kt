/*
 * Decodes the raw Android value of each added child into a MessageDto, stamps it with the snapshot
 * key and passes it to onChildAdded.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.MessageDto
import dev.gitlive.firebase.database.ChildEvent
import dev.gitlive.firebase.decode

class MessageAddedHandler constructor(private val childListener: FirebaseClient.ChildListener<MessageDto>) :
    (ChildEvent) -> Unit {

    override fun invoke(event: ChildEvent) {
        // Events of any other type are dropped.
        if (event.type == ChildEvent.Type.ADDED) {
            decode<MessageDto>(event.snapshot.android.value).apply {
                // The database key replaces id, so listeners receive the key as the message id.
                id = event.snapshot.key
                childListener.onChildAdded(this)
            }
        }
    }
}
