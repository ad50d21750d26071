/*
 * Subclasses the free-drawing stroke with no overrides; its companion only holds a NAME constant.
 */
package com.zalrorex.liveboard.actions

class DrawingActionEraseV2 : DrawingActionFreeV2 {

    constructor(deserialized: Boolean) : super(deserialized)

    companion object {
        const val NAME = "erase_v2"
    }

}
