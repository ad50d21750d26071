/*
 * A URL image variant that differs from its parent only in its name and in the narrower return
 * type of copy.
 */
package com.zalrorex.liveboard.actions

class DrawingActionLockedImage(deserialized: Boolean) : DrawingActionUrlImage(deserialized) {
    override val name: String = NAME
    companion object {
        const val NAME = "lockedImageMeta"
    }

    override fun copy(): DrawingActionLockedImage {
        return super.copy() as DrawingActionLockedImage
    }
}
