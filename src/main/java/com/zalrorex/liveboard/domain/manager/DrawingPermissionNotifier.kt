/*
 * Wraps a drawing-permission flag as a function that reports it to a listener's permission
 * callback.
 */
package com.zalrorex.liveboard.domain.manager

private class DrawingPermissionNotifier(val drawingEnabled: Boolean) :
    (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onDrawPermissionChanged(drawingEnabled)
    }
}
