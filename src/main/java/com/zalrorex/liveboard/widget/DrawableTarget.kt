/*
 * Coil target that passes a successfully loaded drawable to a BoardPreview; start and error
 * callbacks do nothing.
 */
package com.zalrorex.liveboard.widget

import android.graphics.drawable.Drawable
import coil.target.Target

class DrawableTarget(private val preview: BoardPreview) : Target {
    override fun onSuccess(result: Drawable) {
        preview.setDrawable(result)
    }

    override fun onError(error: Drawable?) {
    }

    override fun onStart(placeholder: Drawable?) {
    }
}
