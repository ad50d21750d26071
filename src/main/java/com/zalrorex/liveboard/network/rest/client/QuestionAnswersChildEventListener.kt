/*
 * Forwards added and changed answers to a ChildListener, each converted by
 * wrapAnswerSnapshotToDto.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ChildListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.Companion.wrapAnswerSnapshotToDto
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.SimpleChildEventListener

internal class QuestionAnswersChildEventListener(private val childListener: ChildListener) : SimpleChildEventListener() {

    /**
     * Only additions and changes are overridden here; the previous sibling key is ignored, so the
     * listener gets no position information.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        childListener.onChildAdded(wrapAnswerSnapshotToDto(dataSnapshot))
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        childListener.onChildChanged(wrapAnswerSnapshotToDto(dataSnapshot))
    }
}
