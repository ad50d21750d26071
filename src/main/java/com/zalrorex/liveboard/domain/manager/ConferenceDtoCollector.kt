/*
 * Collects conference DTOs from a flow and passes each emitted value, including null, to the
 * session manager's applyConference.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.network.data.ConferenceDto

import kotlinx.coroutines.flow.FlowCollector

private class ConferenceDtoCollector(private val manager: SessionManager) :
    FlowCollector<ConferenceDto?> {
    override suspend fun emit(value: ConferenceDto?) {
        manager.applyConference(value)
    }
}
