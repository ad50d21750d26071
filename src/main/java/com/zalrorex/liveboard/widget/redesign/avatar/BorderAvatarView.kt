/*
 * Applies the size-type sizing and Coil circle loading of the plain avatar view to a
 * ShapeableImageView. The XML size type picks one of five dimension resources, which set layout
 * params and the min and max size together. setAvatarImage loads a URL with a circle crop and FILL
 * scaling, using one placeholder for loading, for errors and for null data. Unlike the plain
 * avatar view, it doesn't change visibility.
 */
package com.zalrorex.liveboard.widget.redesign.avatar

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import com.google.android.material.imageview.ShapeableImageView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.image.CoilCircleTransformation

class BorderAvatarView(
    context: Context,
    attrs: AttributeSet?
) : ShapeableImageView(context, attrs) {

    init {
        // maxWidth and maxHeight from setSize take effect only with adjustViewBounds on.
        adjustViewBounds = true

        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.BorderAvatarView,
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

    fun setAvatarImage(urlImage: String?, placeholder: Drawable) {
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
                // A null urlImage shows the placeholder through fallback.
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
     * Width, height, minimum and maximum all take one dimension, which fixes a square size.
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
