/*
 * Coil target that behaves like DrawableTarget: a loaded drawable goes to
 * BoardPreview.setDrawable, and placeholders and errors are ignored.
 */
package com.zalrorex.liveboard.widget

import android.graphics.drawable.Drawable
import coil.target.Target

class DrawableTarget2(private val preview: BoardPreview) : Target {
    override fun onSuccess(result: Drawable) {
        preview.setDrawable(result)
    }

    override fun onError(error: Drawable?) {
    }

    override fun onStart(placeholder: Drawable?) {
    }
}
