/*
 * Child-changed callback that converts the snapshot to an action and calls onChildChanged only if
 * the result is Temporary.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.actions.Temporary
import dev.gitlive.firebase.database.ChildEvent

internal class TemporaryActionChangedListener(
    private val temporaryActionListener: FirebaseClient.ChildListener<Temporary>
) : (ChildEvent) -> Unit {

    override fun invoke(event: ChildEvent) {
        val action = event.snapshot.toActionDto()
        // Other action types are skipped, so the listener sees changes only to temporary actions.
        if (action is Temporary) {
            temporaryActionListener.onChildChanged(action)
        }
    }
}
