/*
 * Child-removed callback for assessments that never reads the event. It always passes the child
 * listener a fixed DTO whose status is COMPLETED.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.domain.data.AssessmentPaperStatus
import com.zalrorex.liveboard.domain.data.toStringData
import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto
import dev.gitlive.firebase.database.ChildEvent

internal class AssessmentRemovedListener(
    private val childListener: FirebaseClient.ChildListener<AssessmentFirebaseDto>
) : (ChildEvent) -> Unit {

    override fun invoke(event: ChildEvent) {
        // No field of the event is used, so every removal reaches onChildRemoved as the same
        // value, whichever child was removed.
        childListener.onChildRemoved(
            AssessmentFirebaseDto(
                "",
                AssessmentPaperStatus.COMPLETED.toStringData()
            )
        )
    }
}
