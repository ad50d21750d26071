/*
 * Callback for exporting the page with the given id as a PDF.
 */
package com.zalrorex.liveboard.pages

interface PdfExportHandler {
    fun onExportAsPdf(pageId: Long)
}
