package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.actions.DrawingActionUrlImage

/** Notifies the service's listener that the [DrawingActionUrlImage] is prepared. */
internal class UpdateNullPathImageNotifier(
    private val service: ActionPreparationService,
    private val imageAction: DrawingActionUrlImage,
) : () -> Unit {
    override fun invoke() {
        // Does nothing while the service has no listener.
        service.listener?.onActionPrepared(imageAction)
    }
}
