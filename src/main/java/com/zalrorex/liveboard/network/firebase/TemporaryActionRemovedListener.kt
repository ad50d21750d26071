/*
 * Child-removed callback that converts the removed child's snapshot into an action and passes it
 * to onChildRemoved when it is Temporary.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.actions.Temporary
import dev.gitlive.firebase.database.ChildEvent

internal class TemporaryActionRemovedListener(
    private val temporaryActionListener: FirebaseClient.ChildListener<Temporary>
) : (ChildEvent) -> Unit {
    override fun invoke(event: ChildEvent) {
        // Unlike AssessmentRemovedListener, this callback builds the reported value from the
        // event's own snapshot and ignores non-Temporary actions.
        when (val action = event.snapshot.toActionDto()) {
            is Temporary -> {
                temporaryActionListener.onChildRemoved(action)
            }
            else -> Unit
        }
    }
}
