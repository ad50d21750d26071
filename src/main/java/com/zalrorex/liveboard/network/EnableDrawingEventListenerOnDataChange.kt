/*
 * Function object that passes its fixed drawing-permission flag to whichever listener invokes it.
 */
package com.zalrorex.liveboard.network

class EnableDrawingEventListenerOnDataChange(
    private val drawingEnabled: Boolean
) : (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onDrawPermissionChanged(drawingEnabled)
    }
}
