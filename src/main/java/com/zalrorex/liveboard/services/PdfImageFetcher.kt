/*
 * A Coil fetcher factory that renders one PDF page to a bitmap inside create and returns a fetcher
 * that just hands that bitmap back as a drawable. The page is opened through PdfFile, the
 * requested size must be in pixels and non-zero, and the bitmap is sized to fit inside the request
 * while keeping the page's aspect ratio.
 */
package com.zalrorex.liveboard.services

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import coil.ImageLoader
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options
import coil.size.Dimension
import coil.size.Size

class PdfImageFetcher(
    private val resources: Resources,
    private val pdfFile: PdfFile
) : Fetcher.Factory<PdfPageData> {

    /**
     * Fits the page inside the target box. Target 1000x1000 with page 600x800: target ratio 1.0
     * exceeds page ratio 0.75, so width becomes 1000 * 0.75 = 750 and the result is 750x1000.
     */
    private fun calculateSize(
        intoWidth: Int,
        intoHeight: Int,
        pageWidth: Int,
        pageHeight: Int,
    ): Size {
        val intoAspectRatio = intoWidth.toFloat() / intoHeight.toFloat()
        val pageAspectRatio: Float = pageWidth.toFloat() / pageHeight.toFloat()
        return if (intoAspectRatio > pageAspectRatio) {
            val wrappedWidth = (intoHeight * pageAspectRatio).toInt()
            Size(wrappedWidth, intoHeight)
        } else {
            val wrappedHeight = (intoWidth / pageAspectRatio).toInt()
            Size(intoWidth, wrappedHeight)
        }
    }

    override fun create(
        data: PdfPageData,
        options: Options,
        imageLoader: ImageLoader
    ): Fetcher? {
        val hasPage = pdfFile.openPage(data.pageIndex)
        check(hasPage) { "Page corrupted. index ${data.pageIndex}" }

        val (width, height) = options.size

        // These casts throw if the request size is not given in pixels.
        width as Dimension.Pixels
        height as Dimension.Pixels
        // Rejecting zero avoids a division by zero in the aspect ratio and a zero-sized bitmap.
        if (width.px == 0 || height.px == 0) throw IllegalArgumentException(
            "Page sizes must be above 0. options.size = ${options.size} data: $data"
        )

        // A HARDWARE request on API 26+ or an ARGB_8888 request gets ARGB_8888, so the bitmap is a
        // plain software one; any other config falls back to RGB_565.
        val config =
            if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    options.config == Bitmap.Config.HARDWARE
                else false) ||
                options.config == Bitmap.Config.ARGB_8888)
                Bitmap.Config.ARGB_8888
            else Bitmap.Config.RGB_565
        val pageSize = pdfFile.getPageSize(data.pageIndex)
        val (finalWidth, finalHeight) = calculateSize(
            width.px,
            height.px,
            pageSize.width,
            pageSize.height
        )
        // calculateSize builds its Size from Ints, so both parts are pixel dimensions here.
        finalWidth as Dimension.Pixels
        finalHeight as Dimension.Pixels
        val bitmap = Bitmap.createBitmap(
            finalWidth.px,
            finalHeight.px,
            config
        )

        pdfFile.renderPageBitmap(
            bitmap, data.pageIndex,
            finalWidth.px, finalHeight.px
        )

        return object : Fetcher {
            // The work is already done in create; fetch only wraps the finished bitmap.
            override suspend fun fetch(): FetchResult {
                return DrawableResult(
                    BitmapDrawable(resources, bitmap),
                    isSampled = false, DataSource.DISK
                )
            }
        }
    }

}
