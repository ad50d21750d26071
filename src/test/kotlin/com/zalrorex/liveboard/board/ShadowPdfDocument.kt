/*
 * Keeps finished pages in order in a list and the open page in one slot, so startPage and
 * finishPage must alternate. writeTo numbers the objects from 1: the catalog, the page tree, then
 * for page i a page at 3+3i, its image at 4+3i and its content stream at 5+3i. A cross-reference
 * table built from the byte offset recorded before each object lets a reader find every object,
 * and close drops the kept pages.
 */
package com.zalrorex.liveboard.board

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument, which a device has and
 * Robolectric's native runtime lacks: each page's canvas draws into a bitmap, and writeTo writes the
 * pages as a PDF of one JPEG image per page, at the page's size.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * The order here fixes each page's object numbers in writeTo.
     */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    /**
     * Set only between startPage and finishPage.
     */
    private var current: Pair<PdfDocument.PageInfo, Bitmap>? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // A fresh ARGB_8888 bitmap is transparent black and would come out black in the JPEG, so
        // it is cleared to white; parts nothing draws on stay white.
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        current = info to bitmap
        // Page's constructor is not public, so it is called by reflection with a canvas over the
        // bitmap, and whatever the caller draws on the page's canvas lands in that bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The page argument is not consulted: the open slot already pairs the info with its
        // bitmap, and the !! throws if no page was started.
        pages += current!!
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // The offset is recorded before the write, so the object number is the list size after
        // adding it. The first call writes object 1 at offset 9, right after the 9-byte header
        // line.
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Kids lists every page object; with two pages it reads [3 0 R 6 0 R].
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        pages.forEachIndexed { i, (info, bitmap) ->
            val (w, h) = info.pageWidth to info.pageHeight
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            // The content stream scales the unit image square to the page and paints it; a 612 by
            // 792 page gives "q 612 0 0 792 0 0 cm /Im Do Q".
            val draw = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            // Page i points at image 4+3i and contents 5+3i, which matches the order of the next
            // two obj calls; for i = 1 those are objects 7 and 8.
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${4 + i * 3} 0 R >> >> /Contents ${5 + i * 3} 0 R >>")
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
            obj("<< /Length ${draw.size} >>", draw)
        }
        val xref = pdf.size()
        // After the free entry for object 0, each object gets one 20-byte line holding its offset
        // padded to 10 digits. Size is therefore the object count plus one.
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n${offsets.joinToString("") { "%010d 00000 n \n".format(it) }}".toByteArray())
        // startxref gives the byte offset where the xref keyword begins.
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() = pages.clear()
}
