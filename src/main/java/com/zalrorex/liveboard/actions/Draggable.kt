package com.zalrorex.liveboard.actions

/**
 * Implemented by objects that can be dragged around.
 */
interface Draggable {
    /**
     * Tracks whether a drag on this object has begun.
     */
    var isDragStarted: Boolean
}
