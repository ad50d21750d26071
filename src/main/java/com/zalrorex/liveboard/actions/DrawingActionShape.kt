/*
 * Base class for draggable shape actions. Subclasses supply the geometry, hit testing and drag
 * handling. The base computes where a floating toolbar and an optional options bar go around the
 * shape. getRemovePoint writes into the caller's toolBarPoint and optionsBarPoint: x comes from
 * getToolbarStartPoint, and y comes from a chain of vertical cases checked in order.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.util.ArrayPointF
import kotlin.math.max

abstract class DrawingActionShape(deserialized: Boolean) : DrawingAction(deserialized),
    Draggable {

    abstract val isIdeal: Boolean

    abstract val verticesCount: Int

    override var isDragStarted = false

    /**
     * The cast only works if the parent copy returns an instance of the same subclass; otherwise
     * it throws.
     */
    override fun copy(): DrawingActionShape {
        return super.copy() as DrawingActionShape
    }

    override fun onTouchDown(x: Float, y: Float) {

    }

    abstract fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF)

    abstract fun setPoints(startX: Float, startY: Float, endX: Float, endY: Float)

    abstract fun contains(x: Float, y: Float): Boolean

    abstract fun onInitialDragStart(x: Float, y: Float)

    abstract fun onInitialDrag(x: Float, y: Float)

    abstract fun onDrag(deltaX: Float, deltaY: Float)

    override fun onTouchMove(x: Float, y: Float) {

    }

    override fun onTouchUp(x: Float, y: Float) {

    }

    /**
     * Places the toolbar and the optional options bar above or below the shape,
     * keeping both inside the visible screen area.
     */
    open fun getRemovePoint(
        invertedToolBarWidth: Float,
        invertedToolBarHeight: Float,
        invertedOptionBarWidth: Float,
        invertedOptionBarHeight: Float,
        visibleX: Float,
        visibleY: Float,
        toolBarPoint: ArrayPointF,
        optionsBarPoint: ArrayPointF?,
        displayWidth: Int,
        displayHeight: Int,
        offset: BoardOffsets,
        outline: Float,
        toolbarsBetween: Float,
        top: Float = 0f,
        bottom: Float = 0f,
        end: Float = 0f,
        start: Float = 0f
    ) {
        // The combined height of both bars, used where they are stacked on one side of the shape.
        val overallToolBarHeights = invertedToolBarHeight + invertedOptionBarHeight
        toolBarPoint.x = getToolbarStartPoint(
            invertedToolBarWidth,
            displayWidth,
            visibleX,
            offset,
            end,
            start
        )
        val moreOptionsToolbarStartX = getToolbarStartPoint(
            invertedOptionBarWidth,
            displayWidth,
            visibleX, offset, end, start
        )
        optionsBarPoint?.x = moreOptionsToolbarStartX
        // The shape's top lies below the screen, so the toolbar is pinned to the bottom edge above
        // the bottom offset and the options bar is stacked above it.
        if (top + offset.topOffset + outline > displayHeight) {
            toolBarPoint.y =
                displayHeight.toFloat() - invertedToolBarHeight - offset.bottomOffset
            optionsBarPoint?.y = (toolBarPoint.y -
                    invertedOptionBarHeight -
                    toolbarsBetween)
        } else if (top - overallToolBarHeights - offset.topOffset - outline > visibleY) {
            // There is room above the shape for both bars plus the outline and top offset, so the
            // toolbar sits just above the outline.
            toolBarPoint.y = top - outline - invertedToolBarHeight
            optionsBarPoint?.y = (toolBarPoint.y -
                    invertedOptionBarHeight -
                    toolbarsBetween)
        } else if (bottom + overallToolBarHeights + offset.bottomOffset + outline > displayHeight) {
            // There is no room below the shape, so both bars are pinned to the bottom edge, with
            // the options bar again on top.
            toolBarPoint.y =
                displayHeight.toFloat() - offset.bottomOffset - overallToolBarHeights - outline
            optionsBarPoint?.y = (toolBarPoint.y -
                    invertedOptionBarHeight -
                    toolbarsBetween)
        } else {
            // The bars go below the shape. If the shape ends above the visible area, they are
            // pinned near visibleY using the larger offset; otherwise the toolbar sits just under
            // the outline. The options bar follows beneath the toolbar in both cases.
            if (bottom + invertedToolBarHeight < visibleY +
                offset.bottomOffset
            ) {
                toolBarPoint.y = (visibleY +
                        max(offset.bottomOffset, offset.topOffset))
                optionsBarPoint?.y = (toolBarPoint.y +
                        invertedToolBarHeight +
                        toolbarsBetween)
            } else {
                toolBarPoint.y = (bottom +
                        outline)
                optionsBarPoint?.y = (toolBarPoint.y +
                        invertedToolBarHeight +
                        toolbarsBetween)
            }
        }

    }


    private fun getOptionToolbarStartPoint(
        point: Float,
        allVisibleShapesWidths: Float,
        barWidth: Float,
        displayWidth: Float,

        ): Float {
        val paddingOffset = (barWidth - allVisibleShapesWidths) / 2
        val x = point - paddingOffset
        return when {
            x < 0 -> {
                0f
            }
            x + barWidth > displayWidth -> {
                displayWidth - barWidth
            }
            else -> x
        }
    }

    private fun getToolbarStartPoint(
        barWidth: Float,
        displayWidth: Int,
        scrollX: Float,
        offset: BoardOffsets,
        rightEdge: Float,
        leftEdge: Float
    ): Float {
        // Centres the bar on the span from start to end. With start 100, end 300 and barWidth 80,
        // compareValue is (400 - 80) / 2 = 160, so the bar's middle is at 200.
        val allShapesAvailableWith = rightEdge + leftEdge
        val compareValue = (allShapesAvailableWith - barWidth) / 2
        return when {
            // A centred position left of scrollX plus the left offset falls back to that edge. The
            // result is then capped so the bar's right side stays within displayWidth minus the
            // right offset.
            compareValue > offset.leftOffset + scrollX -> {
                compareValue.coerceAtLeast(scrollX)
            }
            else -> {
                scrollX + offset.leftOffset
            }
        }.coerceAtMost(displayWidth - barWidth - offset.rightOffset)

    }

    abstract fun getDragPoints(outlineX: Float, outlineY: Float, points: List<ArrayPointF>)

}
