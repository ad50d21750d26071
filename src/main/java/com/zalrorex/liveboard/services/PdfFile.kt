/*
 * Wraps an opened Pdfium document, remembers for each page whether opening it worked, and refuses
 * use after the document is closed. openPage must run for a page before getPageSize, which throws
 * for pages never tried. recycle closes the document once and forgets the page state.
 */
package com.zalrorex.liveboard.services

import android.graphics.Bitmap
import android.net.Uri
import android.util.SparseBooleanArray
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size

class PdfFile(
    val uri: Uri,
    private val pdfiumCore: PdfiumCore,
    private var pdfDocument: PdfDocument
) {
    private var recycled = false
    private val lock = Any()
    private val openedPages = SparseBooleanArray()
    /**
     * Read once at construction.
     */
    val pageCount = pdfiumCore.getPageCount(pdfDocument)

    fun openPage(pageIndex: Int): Boolean {
        if (recycled) throw IllegalStateException("File has been disposed")
        // Valid indices run from 0 to pageCount minus 1; with 3 pages, index 3 throws.
        if (pageIndex < 0 || pageIndex >= pageCount) throw ArrayIndexOutOfBoundsException("$pageIndex [0..$pageCount]")

        var hasPage = false
        synchronized(lock) {
            // The lock keeps two threads from opening the same page at once.
            val index = openedPages.indexOfKey(pageIndex)
            hasPage = if (index < 0) {
                try {
                    pdfiumCore.openPage(pdfDocument, pageIndex)
                    openedPages.put(pageIndex, true)
                    true
                } catch (e: Exception) {
                    // The failure is recorded as false, so only the first call throws; later calls
                    // return false without retrying.
                    openedPages.put(pageIndex, false)
                    throw PageRenderingException(pageIndex, e)
                }
            } else openedPages[pageIndex]
        }
        return hasPage
    }

    fun renderPageBitmap(
        bitmap: Bitmap?,
        pageIndex: Int,
        finalWidth: Int,
        finalHeight: Int
    ) {
        if (recycled) throw IllegalStateException("File has been disposed")
        pdfiumCore.renderPageBitmap(
            pdfDocument, bitmap, pageIndex, 0, 0,
            finalWidth, finalHeight
        )
    }

    fun getPageSize(index: Int): Size {
        // Any recorded attempt passes this check, including one stored as false.
        val keyIndex = openedPages.indexOfKey(index)
        if (keyIndex < 0) throw IllegalStateException("Page is closed") else {
            return pdfiumCore.getPageSize(pdfDocument, index)
        }
    }

    fun recycle() {
        // The flag makes repeated calls close the document only once.
        if (!recycled) {
            pdfiumCore.closeDocument(pdfDocument)
            openedPages.clear()
            recycled = true
        }
    }

    class PageRenderingException(
        val page: Int, cause: Throwable?
    ) : Exception(cause)
}
