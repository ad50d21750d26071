/*
 * Places an SVG rendering of a LaTeX string inside the rectangle spanned by the start and end
 * points. prepare must succeed before draw shows anything: it loads the SVG from the formula file,
 * or first converts the LaTeX through the converter service and stores the result, then renders it
 * to a Picture tinted with the paint colour. draw scales that Picture to the current rectangle, so
 * resizing through setPoint or transformSize stretches the cached picture rather than rendering it
 * again.
 */
package com.zalrorex.liveboard.actions

import android.app.Application
import android.graphics.Canvas
import android.graphics.Picture
import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.services.Result as ServiceResult
import com.zalrorex.liveboard.services.Success
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.LogUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.abs
import kotlinx.coroutines.runBlocking

class DrawingActionFormula : DrawingActionRectangle, Draggable {

    override val name get() = NAME

    // Latex code for conversion to svg
    var latex: String? = null

    // Picture prepared for draw from svg
    var picture: Picture? = null

    constructor(deserialized: Boolean) : super(deserialized)

    override fun draw(canvas: Canvas, scale: Float) {
        // Use prepared picture
        val picture = this.picture
        if (picture != null) {
            canvas.save()
            canvas.translate(startX, startY)
            // The scale factors map the picture's own size onto the rectangle; when the end lies
            // left of or above the start they are negative, which mirrors the picture.
            canvas.scale((endX - startX) / picture.width, (endY - startY) / picture.height)
            canvas.drawPicture(picture)
            canvas.restore()
        }
    }

    override fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF) {
        //Resize base of rect

        val px = point.x
        val py = point.y

        // Each index moves one edge to the dragged point, inset by the outline: 0 sets startY, 1
        // endX, 2 endY, 3 startX. Clamping to the opposite edge applies only while start is not
        // past end, so for a normally ordered rectangle an edge cannot cross its opposite and the
        // size stops at zero.
        when (index) {
            0 -> {
                var sy: Float = if(startY <= endY) py + outlineY else py - outlineY
                if(startY <= endY && sy > endY)
                    sy = endY
                startY = sy
            }
            1 -> {
                var ex: Float = if (startX <= endX) px - outlineX else px + outlineX
                if(startX <= endX && ex < startX)
                    ex = startX
                endX = ex
            }
            2 -> {
                var ey: Float = if (startY <= endY) py - outlineY else py + outlineY
                if(startY <= endY && ey < startY)
                    ey = startY
                endY = ey
            }
            3 -> {
                var sx: Float = if (startX <= endX) px + outlineX else px - outlineX
                if(startX <= endX && sx > endX)
                    sx = endX
                startX = sx
            }
        }
    }

    fun transformSize(scale: Float) {
        //calculate diff
        val dw = (width * scale - width) / 2.0f
        // Grows each side by half the added size around the centre: width 100 and scale 1.2 give
        // dw 10, so the width becomes 120 with the centre fixed; a scale below 1 makes dw negative
        // and shrinks it.
        if (startX < endX) {
            startX -= dw
            endX += dw
        } else {
            startX += dw
            endX -= dw
        }
        val dh = (height * scale - height) / 2.0f
        if (startY < endY) {
            startY -= dh
            endY += dh
        } else {
            startY += dh
            endY -= dh
        }
    }

    val width: Float get() = abs(startX - endX)

    val height: Float get() = abs(startY - endY)

    /**
     * Returns one of the PREPARE_RESULT codes; drawingId and id must be set, because both are
     * forced non-null with !! when the file path is built.
     */
    fun prepare(application: Application): Int {
        val latex=this.latex // Local val to allow smart cast

        // We have no latex for convert to svg
        if (latex == null) {
            return PREPARE_RESULT_INVALID
        }

        // Picture already initialized
        if (picture != null)
            return PREPARE_RESULT_ALREADY_PREPARED

        // Get file for svg
        val fileManager = FileManager.getInstance(application)
        val svgFile = fileManager.getFormulaAction(
            drawingId!!, id!!
        )
        // A stored SVG file is reused, so the converter is needed only the first time this formula
        // is prepared.
        if (!svgFile.exists()) {
            // Try to convert latex to svg
            val instance = LatexToSVGService.getInstance(application)
            // Converter must be in its ready state
            if (instance.state != 3) {
                return PREPARE_RESULT_CONVERTER_REQUIRED
            }

            var cacheFile: File?=null
            // runBlocking holds the calling thread until the suspending conversion finishes; a
            // failed conversion leaves cacheFile null, which returns INVALID.
            runBlocking {


            val convertResult: ServiceResult<String?> = instance.convertToSvg(latex)

            if (convertResult is Success) {
                // Store converted svg
                cacheFile = fileManager.storeFormulaAction(
                    drawingId!!, id!!, convertResult.data as String
                )
            }
            }

            if (cacheFile == null) {
                return PREPARE_RESULT_INVALID
            }

        }

        // Parse svg
        var input: InputStream? = null
        try {
            input = try {
                FileInputStream(svgFile)
            } catch (e: Exception) {
                LogUtils.logException(e)
                return PREPARE_RESULT_INVALID
            }
            val svg = SVG.getFromInputStream(input)
            // Keeps only the low 24 colour bits and drops alpha, so the CSS colour has the form
            // #RRGGBB.
            val color = String.format("#%06X", 0xFFFFFF and paint.color)
            picture = svg.renderToPicture(RenderOptions.create().css("svg { color: $color; }"))

            // Raw formula width and height
            if (endX == 0f) {
                // An endX of 0 is taken to mean the formula has no size yet, so it gets the SVG's
                // document width and height measured from its start point.
                endX = startX + svg.documentWidth
                endY = startY + svg.documentHeight
            }
        } catch (e: Exception) {
            LogUtils.logException(e)
            return PREPARE_RESULT_INVALID
        } finally {
            input?.close()
        }
        return PREPARE_RESULT_PREPARED
    }

    override fun copy(): DrawingActionFormula {
        // The clone is given the same Picture object and does not render its own.
        val clone = super.copy() as DrawingActionFormula
        clone.latex = latex
        clone.picture = picture
        return clone
    }

    companion object {
        const val NAME = "formula"

        // Everything right
        const val PREPARE_RESULT_PREPARED = 0

        // Picture already prepared
        const val PREPARE_RESULT_ALREADY_PREPARED = 1

        // Cant prepare - some errror
        const val PREPARE_RESULT_INVALID = 2

        // Cant prepare - converter required
        const val PREPARE_RESULT_CONVERTER_REQUIRED = 3
    }
}
