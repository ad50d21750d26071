/*
 * Clear marker action: draw, touch and transform calls do nothing, so only its name and metadata
 * matter. It is open so ClearActionV2 can reuse it under another name.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas

open class ClearAction(deserialized: Boolean) : DrawingAction(deserialized) {

    override val name: String = NAME

    override fun draw(canvas: Canvas, scale: Float) {

    }

    override fun onTouchDown(x: Float, y: Float) {

    }

    override fun onTouchMove(x: Float, y: Float) {

    }

    override fun onTouchUp(x: Float, y: Float) {

    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {

    }

    companion object {
        const val NAME = "clear"
    }
}
