package com.zalrorex.liveboard.util.image

import android.content.Context

import coil.size.Dimension
import coil.size.Size
import coil.size.SizeResolver

import com.zalrorex.liveboard.util.dpToPixel

/**
 * Resizes images in markdown to be 300dp wide
 * The height is left undefined, so it follows the width proportionally.
 */
private const val ImageWidthResizeDP = 300f
internal class MarkdownCoilSizeResolver(private val context: Context) : SizeResolver {
    override suspend fun size(): Size {
        // The width is converted on every call using the given context; nothing is cached between
        // requests.
        return Size(
            dpToPixel(ImageWidthResizeDP, context),
            Dimension.Undefined
        )
    }

}
