/*
 * Sends each newly added question to a ChildListener as a FirebaseQuestionDto carrying its child
 * key as id.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.zalrorex.liveboard.domain.data.FirebaseQuestionDto
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ChildListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.SimpleChildEventListener

internal class QuestionChildEventListener(private val childListener: ChildListener) : SimpleChildEventListener() {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Only additions are handled here; a child without data fails the non-null assertion.
        val dto = dataSnapshot.getValue(FirebaseQuestionDto::class.java)!!
        dto.id = dataSnapshot.key!!
        childListener.onChildAdded(dto)
    }
}
