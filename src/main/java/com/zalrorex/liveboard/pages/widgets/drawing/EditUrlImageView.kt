/*
 * Image editor for a URL image action that, when a feature flag allows, adds rotation to the base
 * editor's move and scale handling. The rotation lives on the action and is applied around the
 * center of actionRect to the canvas, the image view, the four drag points and the toolbar
 * placement. Each two-finger move is first classified as scale or rotate; scale goes to the base
 * class, and rotate snaps to multiples of 45 degrees.
 */
package com.zalrorex.liveboard.pages.widgets.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.databinding.ToolbarImageBinding
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.mapPoints
import com.zalrorex.liveboard.util.pixelToMM

class EditUrlImageView(context: Context, action: DrawingActionUrlImage): EditImageView<DrawingActionUrlImage>(context, action) {

    companion object {
        /**
         * Half-width of the snap zone: a rotation within 3 degrees of a multiple of 45 snaps to
         * it.
         */
        private const val DELTA_SNAP_ANGLE: Float = 3f

        /**
         * Degrees the two-finger angle must move from initialAngle before the gesture switches to
         * rotate.
         */
        private const val THRESHOLD_ANGLE: Float = 2f
        private const val UNIT_SNAP_ANGLE: Int = 45
        /**
         * Summed degrees of rotation needed to pull the image away from a snapped angle.
         */
        private const val THRESHOLD_ROTATION: Int = 7
        /**
         * Weights the rotation delta against the span change in millimetres when classifying a
         * gesture.
         */
        private const val DELTA_ROTATION_MULTIPLIER: Float = 1.5f
    }

    private var rotateLabelSize: Int = dpToPixel(28f, context)
    private val rotateLabel: ImageView = ImageView(context)
    private var scaleThreshold: Int = dpToPixel(2f, context)
    /**
     * Kept across move events; it stays NONE until a threshold in detectGesture is crossed.
     */
    private var gestureType = GestureType.GESTURE_TYPE_NONE
    private var initialAngle: Float = 0F
    private var initialSpan: Float = 0F
    private var isSnapped: Boolean = false
    private var sumDeltaRotation = 0f
    private var isRotationEnable: Boolean

    init {
        AppCompatResources.getDrawable(context, R.drawable.ic_crop)?.let {
            toolbarBinding.editButton.setIconImage(it)
        }
        // The flag is read once here, so later changes don't affect this view.
        isRotationEnable = UnleashClient.isRotationEnable()

        if(isRotationEnable){
            initRotateLabel()
        }
    }

    private fun initRotateLabel(){
        val labelParams = FrameLayout.LayoutParams(rotateLabelSize, rotateLabelSize)
        rotateLabel.setImageResource(R.drawable.ic_rotate)
        addView(rotateLabel, labelParams)
    }

    /**
     * Set only through the Uri overload of loadImage.
     */
    var imageUri: Uri? = null
        private set

    override fun onDraw(canvas: Canvas) {
        if(!action.isDragStarted) return
        if(action.rotation == 0f) {
            super.onDraw(canvas)
            return
        }
        val saveCount = canvas.save()
        canvas.rotate(action.rotation, (actionRect.left + actionRect.right)/2, (actionRect.top + actionRect.bottom)/2)
        super.onDraw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun updateControllersVisibility() {
        super.updateControllersVisibility()
        rotateLabel.visibility = if(action.isDragStarted) View.VISIBLE else View.INVISIBLE
    }

    override fun loadImage(imageUri: Uri) {
        this.imageUri = imageUri
        super.loadImage(imageUri)
    }

    override fun resetImageFileAndSize() {
        action.imageUrl = null
        super.resetImageFileAndSize()
    }

    override fun resetAction() {
        this.resetAction(DrawingActionUrlImage(false))
    }

    override fun updatePositions() {
        super.updatePositions()

        updateRotationLabelPosition()
    }

    override fun updateImageViewPosition() {
        super.updateImageViewPosition()

        // Pivots are in the view's own coordinates, so translation is subtracted: with actionRect
        // left 100, width 200 and translationX 90, pivotX is 110, the action's center.
        imageView.pivotX = actionRect.left + actionRect.width()/2 - imageView.translationX
        imageView.pivotY = actionRect.top + actionRect.height()/2 - imageView.translationY
        imageView.rotation = action.rotation
    }

    override fun updateDragPointsPositions() {
        super.updateDragPointsPositions()

        // Each drag point turns around the same action center so the handles follow the rotated
        // frame.
        setProportionalRotation(dragPoints[0], action.rotation)
        setProportionalRotation(dragPoints[1], action.rotation)
        setProportionalRotation(dragPoints[2], action.rotation)
        setProportionalRotation(dragPoints[3], action.rotation)
    }

    private fun setProportionalRotation(dragPoint: DragPoint, degree: Float){
        dragPoint.pivotX = actionRect.left + actionRect.width()/2 - dragPoint.translationX
        dragPoint.pivotY = actionRect.top + actionRect.height()/2 - dragPoint.translationY
        dragPoint.rotation = degree
    }

    override fun updateToolbarPosition(): ToolbarImageBinding {
        val result = toolbarBinding
        // Frame corners, expanded by paddingFromAction, rotated with the action before the top
        // edge is chosen.
        val corners = arrayOf(
            PointF(actionRect.left - paddingFromAction, actionRect.top - paddingFromAction),
            PointF(actionRect.right + paddingFromAction, actionRect.top - paddingFromAction),
            PointF(actionRect.right + paddingFromAction, actionRect.bottom + paddingFromAction),
            PointF(actionRect.left - paddingFromAction, actionRect.bottom + paddingFromAction)
        )
        val matrix = Matrix()
        matrix.postRotate(action.rotation, actionRect.left + actionRect.width()/2, actionRect.top + actionRect.height()/2)
        matrix.mapPoints(*corners)
        toolbarBinding.root.x = actionRect.left + (actionRect.width() - toolbarBinding.root.width)/2.0f
        // Place the toolbar above the topmost corner of the rotated frame
        toolbarBinding.root.y = corners.minOf { it.y } - toolbarBinding.root.height - toolbarPadding
        adjustToolbarBounds()
        return result
    }

    private fun updateRotationLabelPosition(){
        rotateLabel.x = actionRect.left + actionRect.width()/2 - rotateLabelSize/2
        rotateLabel.y = actionRect.top + actionRect.height()/2 - rotateLabelSize/2
    }

    override fun onScaleMove(handler: TouchHandler) {
        val deltaAngle = handler.rotationDelta
        detectGesture(handler)
        // Controllers are hidden on every move, whichever gesture is chosen.
        hideControllers()

        when(gestureType) {
            GestureType.GESTURE_TYPE_ROTATE -> {
                if(isRotationEnable){
                    rotateAction(deltaAngle)
                    updatePositions()
                }
            }
            GestureType.GESTURE_TYPE_SCALE -> super.onScaleMove(handler)
            else -> {}
        }


    }

    private fun detectGesture(touchHandler: TouchHandler){
        // Span change since the last move, in millimetres.
        val widthChange = Math.abs(pixelToMM(touchHandler.currSpan - touchHandler.prevSpan, context))
        // Example: a rotation delta of 2 degrees weighs 3, so a 4 mm span change picks the scale
        // branch.
        if(Math.abs(touchHandler.rotationDelta) * DELTA_ROTATION_MULTIPLIER < widthChange) {
            val scaleDif = Math.abs(touchHandler.currSpan - initialSpan)
            // Scale takes over only after the span moved more than scaleThreshold pixels since the
            // last switch.
            if(scaleDif > scaleThreshold){
                initialSpan = touchHandler.currSpan
                initialAngle = touchHandler.currentAngle
                gestureType = GestureType.GESTURE_TYPE_SCALE
            }
        } else {
            if (Math.abs(initialAngle - touchHandler.currentAngle) > THRESHOLD_ANGLE){
                initialSpan = touchHandler.currSpan
                initialAngle = touchHandler.currentAngle
                gestureType = GestureType.GESTURE_TYPE_ROTATE
            }
        }
    }

    private fun rotateAction(deltaRotation: Float){

        // Normalised into 0 to 360: 350 plus 20 gives 10, and -5 stays -5 after % and becomes 355.
        var newRotation = (action.rotation + deltaRotation) % 360f
        if(newRotation < 0f){
            newRotation += 360f
        }

        // Snap to a multiple of UNIT_SNAP_ANGLE when the rotation enters the snap zone around it
        if((action.rotation + DELTA_SNAP_ANGLE) % UNIT_SNAP_ANGLE >= DELTA_SNAP_ANGLE * 2 && (newRotation + DELTA_SNAP_ANGLE) % UNIT_SNAP_ANGLE < DELTA_SNAP_ANGLE * 2){
            // The snap fires only on entering the zone: from 40 to 43, (40+3)%45 is 43 and
            // (43+3)%45 is 1, so the rotation becomes getNearSnapAngle(46) = 45.
            action.rotation = getNearSnapAngle(newRotation + DELTA_SNAP_ANGLE)
            isSnapped = true
            sumDeltaRotation = 0f
        } else {
            // While snapped, deltas accumulate and the rotation holds until their sum exceeds 7;
            // the rotation then moves by only the current delta, e.g. from 45 to 47 on a final
            // delta of 2.
            sumDeltaRotation += deltaRotation
            if((isSnapped && Math.abs(sumDeltaRotation) > THRESHOLD_ROTATION) || !isSnapped){
                action.rotation = newRotation
                isSnapped = false
            }
        }
    }

    private fun getNearSnapAngle(degree: Float): Float{
        // Truncates to the multiple of 45 at or below: 46 gives 45, and 361 gives 360 rather than
        // 0.
        return ((degree.toInt()/ UNIT_SNAP_ANGLE) * UNIT_SNAP_ANGLE).toFloat()
    }

    private enum class GestureType {
        GESTURE_TYPE_NONE, GESTURE_TYPE_ROTATE, GESTURE_TYPE_SCALE
    }
}
