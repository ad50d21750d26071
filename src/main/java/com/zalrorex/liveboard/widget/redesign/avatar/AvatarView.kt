/*
 * Shows a round avatar whose size comes from a five-step size type in XML. The matching dimension
 * resource sets layout params and the min and max size together. Images load through Coil with a
 * circle crop and FILL scaling. A single placeholder drawable serves for loading, for failures and
 * for null data. One overload takes a drawable, the other a URL string, and only the URL overload
 * makes the view visible.
 */
package com.zalrorex.liveboard.widget.redesign.avatar

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.image.CoilCircleTransformation

class AvatarView(
    context: Context, attrs: AttributeSet?
) : AppCompatImageView(context, attrs) {

    init {
        // ImageView applies maxWidth and maxHeight only when adjustViewBounds is on, and setSize
        // relies on them.
        adjustViewBounds = true

        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AvatarView,
            0,
            0,
        )

        scaleType = ImageView.ScaleType.FIT_CENTER

        try {
            // index 1 holds the size type
            val sizeType = attributes.getInt(1, M)
            setSizeType(sizeType)
        } finally {
            attributes.recycle()
            invalidate()
        }
    }

    /**
     * Sending a ready drawable through Coil gives it the same circle crop and scaling as a loaded
     * URL.
     */
    fun setAvatarImage(drawable: Drawable, placeholder: Drawable) {
        val dataRequest = drawable

        val imageLoader = Coil.imageLoader(context)
        val networkRequest = ImageRequest.Builder(context)
            .data(dataRequest)
            .target(this)
            .apply {
                scale(Scale.FILL)
                transformations(CoilCircleTransformation())
                placeholder(placeholder)
                error(placeholder)
                fallback(placeholder)
            }
            .build()
        imageLoader.enqueue(networkRequest)
    }

    fun setAvatarImage(urlImage: String?, placeholder: Drawable) {
        // Only this overload shows the view, so a caller that hid it gets it back on each URL
        // load.
        isVisible = true
        val dataRequest = urlImage

        val imageLoader = Coil.imageLoader(context)
        val networkRequest = ImageRequest.Builder(context)
            .data(dataRequest)
            .target(this)
            .apply {
                scale(Scale.FILL)
                transformations(CoilCircleTransformation())
                placeholder(placeholder)
                error(placeholder)
                // fallback covers a null urlImage, so a missing URL still shows the placeholder.
                fallback(placeholder)
            }
            .build()
        imageLoader.enqueue(networkRequest)
    }

    private fun setSizeType(size: Int) = context.apply {
        when (size) {
            S -> setSize(R.dimen.AVATAR_S_size)
            XXS -> setSize(R.dimen.AVATAR_XXS_size)
            XS -> setSize(R.dimen.AVATAR_XS_size)
            L -> setSize(R.dimen.AVATAR_L_size)
            M -> setSize(R.dimen.AVATAR_M_size)
        }
    }

    /**
     * Layout params, minimum and maximum all use the same dimension, so width and height are
     * pinned to one square size.
     */
    private fun setSize(sizeDimen: Int) = context.apply {
        layoutParams = ViewGroup.LayoutParams(
            getDimenValue(this, sizeDimen),
            getDimenValue(this, sizeDimen),
        )
        minimumHeight = getDimenValue(this, sizeDimen)
        minimumWidth = getDimenValue(this, sizeDimen)
        maxHeight = getDimenValue(this, sizeDimen)
        maxWidth = getDimenValue(this, sizeDimen)
        invalidate()
    }

    companion object {
        private const val XXS = 0
        private const val XS = 1
        private const val S = 2
        private const val M = 3
        private const val L = 4
    }


}
