package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.actions.DrawingActionGraph

/** Notifies the service's listener that the [DrawingActionGraph] is prepared. */
internal class PrepareGraphActionNotifier(
    private val service: ActionPreparationService,
    private val graphAction: DrawingActionGraph,
) : () -> Unit {
    override fun invoke() {
        // Does nothing while the service has no listener.
        service.listener?.onActionPrepared(graphAction)
    }
}
