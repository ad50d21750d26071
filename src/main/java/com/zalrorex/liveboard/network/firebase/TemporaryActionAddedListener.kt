/*
 * Child-added callback that converts the event's snapshot with toActionDto. The result goes to the
 * listener only if it is a Temporary action.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.actions.Temporary
import dev.gitlive.firebase.database.ChildEvent

internal class TemporaryActionAddedListener(
    private val temporaryActionListener: FirebaseClient.ChildListener<Temporary>
) : (ChildEvent) -> Unit {
    override fun invoke(event: ChildEvent) {
        // Any other action type falls into the else branch and is dropped without notice.
        when (val action = event.snapshot.toActionDto()) {
            is Temporary -> {
                temporaryActionListener.onChildAdded(action)
            }
            else -> Unit
        }
    }
}
