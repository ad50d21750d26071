/*
 * Wraps an assessment, which may be null, as a function that passes it to a listener's
 * assessment-state callback.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.domain.data.Assessment

private class ApplyAssessmentNotifier(val assessment: Assessment?) :
    (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onAssessmentStateChanged(assessment)
    }
}
