/*
 * Holds a PDF page's index together with its width and height.
 */
package com.zalrorex.liveboard.services

data class PdfPageData(val pageIndex: Int, val width: Int, val height: Int)
