/*
 * Gives a view a rounded-rectangle outline using the fixed radius passed in, so elevation shadows
 * follow the same corners that RoundFrameLayout clips to.
 */
package com.zalrorex.liveboard.widget

import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class RoundOutlineProvider(private val cornerRadius: Float) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val path = Path()
        // The size comes from the view's measured width and height, and the path is rebuilt on
        // each call.
        path.addRoundRect(RectF(0f, 0f, view.measuredWidth.toFloat(), view.measuredHeight.toFloat()),
                floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius), Path.Direction.CW)
        path.close()
        outline.setConvexPath(path)
    }

}
