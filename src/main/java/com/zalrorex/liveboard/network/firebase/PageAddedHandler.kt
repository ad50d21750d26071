/*
 * Decodes each child snapshot into a PageDto, takes its page number from the snapshot key and
 * passes it to onChildAdded.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.PageDto
import dev.gitlive.firebase.database.ChildEvent
import dev.gitlive.firebase.decode

class PageAddedHandler constructor(private val childListener: FirebaseClient.ChildListener<PageDto>) :
    (ChildEvent) -> Unit {

    override fun invoke(event: ChildEvent) {
        decode<PageDto>(event.snapshot.android.value).apply {
            // Key "3" gives number 3. A null key makes !! throw, and a non-numeric key makes toInt
            // throw NumberFormatException.
            number = event.snapshot.key!!.toInt()
            childListener.onChildAdded(this)
        }
    }

}
