/*
 * Collects assessment DTOs from a flow and passes each emitted value, including null, straight to
 * the session manager's applyAssessment.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto

import kotlinx.coroutines.flow.FlowCollector

private class AssessmentDtoCollector(private val manager: SessionManager) :
    FlowCollector<AssessmentFirebaseDto?> {
    override suspend fun emit(value: AssessmentFirebaseDto?) {
        manager.applyAssessment(value)
    }
}
