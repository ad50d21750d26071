/*
 * Tests the shape tool on a fresh board through its toolbar and reads the results from the board's
 * saved actions. The first test draws every entry of the shapes list, in adapter order and each on
 * its own row. Before applying, it sets the oval's outline colour and the rectangle's fill and
 * thickness. The second test pulls a rectangle's corner handle and checks that the stored height
 * grew. The expectations tie list positions to action classes, colour entries to
 * R.array.marker_color_group, and stroke width to ShapeThicknessToolbar's size table times the
 * activity's ratio.
 */
package com.zalrorex.liveboard.board

import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionArrow
import com.zalrorex.liveboard.actions.DrawingActionCircle
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionOval
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.DrawingActionRect
import com.zalrorex.liveboard.actions.DrawingActionRectangle
import com.zalrorex.liveboard.actions.DrawingActionShape
import com.zalrorex.liveboard.actions.DrawingActionTriangle
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.ratio
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.board.ToolSteps.shown
import com.zalrorex.liveboard.board.ToolSteps.tap
import com.zalrorex.liveboard.board.ToolSteps.tapItem
import com.zalrorex.liveboard.board.ToolSteps.views
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.widget.DraggableShapeView
import com.zalrorex.liveboard.widget.redesign.toolbar.ShapeThicknessToolbar
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Line, arrow, oval, circle, rectangle, triangle and the path templates, with fill, outline and thickness. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShapesJobTest {
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    @Test
    fun everyShapeIsDrawnWithItsFillOutlineAndThickness() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        // Palette colours in resource order; the outline and fill positions tapped below are
        // expected to give the colours at the same indices.
        val palette = activity.resources.getIntArray(R.array.marker_color_group)
        tap(activity, R.id.shapeButton)
        // The six shapes, then the backend's path templates (fetched as the board opens).
        val count = shown<RecyclerView>(activity, R.id.shapesLayout).adapter!!.itemCount
        for (shape in 0 until count) {
            // Every pick after the first starts by tapping the shape button again, to bring the
            // list back.
            if (shape > 0) tap(activity, R.id.shapeButton)
            tapItem(activity, R.id.shapesLayout, shape)
            // Each shape gets its own row 60 px below the last and spans 40 px, so the drags never
            // overlap; shape 7 starts at y 500.
            val y = 80f + shape * 60f
            drag(view, 60f to y, 100f to y + 20, 160f to y + 40)
            // Shape 2 is the oval; outline entry 2 should make it a palette[2] stroke.
            if (shape == 2) {
                tap(activity, R.id.color_change_button)
                tapItem(activity, R.id.outlines, 2)
            }
            // Shape 4 is the rectangle; fill entry 1 should fill it with palette[1], and thickness
            // entry 3 sets its stroke width.
            if (shape == 4) {
                tap(activity, R.id.color_change_button)
                tapItem(activity, R.id.fills, 1)
                tap(activity, R.id.thickness_button)
                tapItem(activity, R.id.thickness, 3)
            }
            // A tap beside the shape applies it.
            tap(view)
        }

        // One saved action comes before the shapes, hence 1 + count here and drop(1) below.
        ScreenDriver.waitFor { saved(board.id).size == 1 + count }
        // A failed cast here means a saved entry past the first is not a shape action.
        val shapes = saved(board.id).drop(1).map { it as DrawingActionShape }
        assertEquals(listOf(DrawingActionLine::class.java, DrawingActionArrow::class.java, DrawingActionOval::class.java,
            DrawingActionCircle::class.java, DrawingActionRectangle::class.java, DrawingActionTriangle::class.java,
            DrawingActionPathShape::class.java, DrawingActionPathShape::class.java), shapes.map { it.javaClass })
        // Only the entries after the six built-in shapes carry pathData, and both are expected in
        // list order.
        assertEquals(listOf("M12,2 L22,22 L2,22 Z", "M12,2 L22,12 L12,22 L2,12 Z"), shapes.drop(6).map { (it as DrawingActionPathShape).pathData })
        val (oval, rectangle) = shapes[2].paint to shapes[4].paint
        assertEquals(listOf(palette[2], Paint.Style.STROKE), listOf(oval.color, oval.style))
        assertEquals(listOf(palette[1], Paint.Style.FILL), listOf(rectangle.color, rectangle.style))
        // Stroke width is the first value of table entry 3 times the ratio, compared within 0.01
        // to absorb float rounding.
        assertEquals(ShapeThicknessToolbar.SHAPE_SIZES_DATA[3].first * ratio(activity), rectangle.strokeWidth, 0.01f)
    }

    @Test
    fun aRectangleGrowsWhenItsCornerIsPulledStraightDown() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        tap(activity, R.id.shapeButton)
        tapItem(activity, R.id.shapesLayout, 4)
        drag(view, 60f to 320f, 100f to 340f, 160f to 360f)
        // The drag leaves the rectangle in an editable box, not yet saved, and exactly one such
        // box must be on screen.
        val box = views(view.rootView, DraggableShapeView::class.java).single()
        // Height before the resize, read from the box's live action.
        val drawnHeight = (box.action as DrawingActionRect).run { bottom - top }
        // The corner handle below the rectangle's bottom-right corner, pulled down only.
        val corner = DraggableShapeView::class.java.getDeclaredField("scaleCornerView").apply { isAccessible = true }.get(box) as View
        // All three points share x 10, so the pull is straight down; the stored height must end up
        // more than a tenth above the drawn one.
        drag(corner, 10f to 10f, 10f to 40f, 10f to 80f)
        tap(view)

        // The tap above applies the resized box, which brings the saved count to 2.
        ScreenDriver.waitFor { saved(board.id).size == 2 }
        val rectangle = saved(board.id).last() as DrawingActionRectangle
        assertTrue(rectangle.bottom - rectangle.top > drawnHeight * 1.1f)
    }
}
