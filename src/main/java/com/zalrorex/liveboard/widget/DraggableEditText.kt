/*
 * A full-size overlay that hosts one text box, made of an EditText and a cancel button, which the
 * user can place, drag and pinch to resize, and which it turns into a DrawingActionText. Touches
 * on the overlay go through onTouchEvent, and touches on the text itself go through
 * onBoxTouchEvent. Both share touchType, which is set to SCALE by a second finger and to DRAG by a
 * move past a small tolerance. The box position lives in the margins of textBoxLP, offset by
 * padding dimensions. textAction copies the current text, position and size into the shared
 * drawingAction when read.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.Draggable
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.text.SimpleTextWatcher
import com.zalrorex.liveboard.util.KeyboardUtils

/**
 * Implements Draggable by mapping isDragStarted onto the text box's visibility.
 */
class DraggableEditText : FrameLayout, Draggable {

    /**
     * Callbacks to the owner; each call site checks listener for null first, so with no listener
     * these events are simply dropped.
     */
    interface Listener {

        fun onApply()

        fun onCancel()

        fun onScale(event: MotionEvent)

        /**
         * finished is false for every step of a pinch and true once, when the pinch ends.
         */
        fun onTextSizeChanged(size: Float, finished: Boolean)

        /**
         * Returning true consumes the tap before this view places, applies or cancels the box.
         */
        fun onSingleTapUp(): Boolean

        fun onShow()
    }


    /**
     * Current gesture mode, shared by both touch paths and both gesture listeners; NONE until a
     * second finger lands or a move exceeds the tolerance.
     */
    private enum class TouchType { DRAG, SCALE, NONE }

    private val textBox: View
    private val editText: EditText
    private val cancelButton: ImageView
    private val scaleGestureDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    private var touchType = TouchType.NONE

    /**
     * Last pointer position used for per-move deltas: view coordinates when set by onTouchEvent,
     * raw screen coordinates when set by onBoxTouchEvent.
     */
    private var previousDragX: Float = 0.toFloat()
    private var previousDragY: Float = 0.toFloat()

    /**
     * Position of the first finger-down, used only for the drag tolerance test.
     */
    private var initialX: Float = 0.toFloat()
    private var initialY: Float = 0.toFloat()

    /**
     * Tolerance in pixels, converted from TEXT_MIN_DRAG_TOLERANCE dp; at density 2.0 that is 8 px,
     * so a finger must move more than 8 px on one axis to start a drag.
     */
    private var textMinDragTolerance: Int = 0

    /**
     * Gap between the box's margin and where the text itself is drawn; textX and textY add it so
     * stored positions refer to the text, not the box.
     */
    private var textTopPadding: Float = 0.toFloat()
    private var textStartPadding: Float = 0.toFloat()

    /**
     * Size in pixels; the setter pushes it to the EditText in COMPLEX_UNIT_PX, so any assignment,
     * including the clamping in adjustScaleSize, updates the display.
     */
    var textSize: Float = 0.toFloat()
        set(value) {
            field = value
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    private var drawingAction: DrawingActionText

    /**
     * Pixel bounds enforced only during pinch scaling; sizes set directly through textSize or a
     * constructor are not clamped.
     */
    var textMaxSize = 78
    var textMinSize = 2

    /**
     * Shared layout params whose margins are the box position; changing them and then requesting
     * layout is how the box moves.
     */
    private val textBoxLP = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT)

    /**
     * X position of the text inside this view.
     */
    private var textX: Float
        get() = textStartPadding + textBoxLP.leftMargin
        set(value) {
            // toInt truncates, so fractional positions are lost; for example, value 10.7 with
            // padding 3.0 gives margin 7.
            textBoxLP.leftMargin = (value - textStartPadding).toInt()
        }

    /**
     * Y position of the text inside this view.
     */
    private var textY: Float
        get() = textTopPadding + textBoxLP.topMargin
        set(value) {
            textBoxLP.topMargin = (value - textTopPadding).toInt()
        }

    /**
     * Writes the current text, position, box size and text size into drawingAction and returns
     * that same object. Color and style are already written into its paint by setTextColor and
     * updateTextFontStyle.
     */
    val textAction: DrawingActionText
        get() {
            drawingAction.text = editText.text.toString()
            drawingAction.x = textX
            drawingAction.y = textY
            drawingAction.boxWidth = editText.width.toFloat()
            drawingAction.boxHeight = editText.height.toFloat()
            drawingAction.paint.textSize = textSize
            return drawingAction
        }

    var listener: Listener? = null

    /**
     * Reads true only while VISIBLE, so both INVISIBLE and GONE read false. Setting false uses
     * GONE, which neither show() nor the tap handler reveals, because both check for INVISIBLE.
     */
    override var isDragStarted: Boolean
        get() = textBox.visibility == View.VISIBLE
        set(value) {
            textBox.visibility = if (value) View.VISIBLE else View.GONE
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {

        // Inflated without attaching, then added with textBoxLP, so the box is laid out by the
        // shared params.
        textBox = LayoutInflater.from(context).inflate(R.layout.draggable_edit_text, this, false)
        // INVISIBLE rather than GONE keeps the box measured, so a tap can centre it using its
        // size, and show() and the tap handler reveal only from this state.
        textBox.visibility = View.INVISIBLE
        addView(textBox, textBoxLP)

        editText = textBox.findViewById<View>(R.id.draggable_text_box) as EditText
        textSize = editText.textSize
        // Shows the hint only while the text is empty and clears it once text exists, skipping the
        // call when no hint is set.
        editText.addTextChangedListener(object : SimpleTextWatcher() {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    editText.setHint(R.string.hint_type_text_here)

                } else if (editText.hint != null) {
                    editText.hint = null
                }
            }
        })
        // Touches on the EditText go to onBoxTouchEvent; a false result leaves them to the
        // EditText's normal cursor and selection handling.
        editText.setOnTouchListener { v, event -> this@DraggableEditText.onBoxTouchEvent(event) }

        cancelButton = textBox.findViewById<View>(R.id.draggable_text_box_cancel_button) as ImageView
        cancelButton.setOnClickListener {
            if (listener != null) {
                listener!!.onCancel()
            }
        }

        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetector(context, GestureListener())

        textMinDragTolerance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            TEXT_MIN_DRAG_TOLERANCE,
            resources.displayMetrics).toInt()

        textTopPadding = resources.getDimension(R.dimen.draggable_text_merge_in_top) + resources.getDimension(
            R.dimen.draggable_text_padding_top)
        textStartPadding = resources.getDimension(R.dimen.draggable_text_padding_start)

        // A fresh action from the factory becomes the target that textAction fills in.
        drawingAction = ActionFactory.newAction(DrawingActionText::class.java) as DrawingActionText
    }


    /**
     * Rebuilds the editor from an existing action. The setup is the same as in the other
     * constructor, after which the action's text, position, size and style are copied in. The
     * action object itself becomes drawingAction, so later edits write back into it.
     */
    constructor(context: Context, textAction: DrawingActionText) : super(context) {

        textBox = LayoutInflater.from(context).inflate(R.layout.draggable_edit_text, this, false)
        textBox.visibility = View.INVISIBLE
        addView(textBox, textBoxLP)

        editText = textBox.findViewById<View>(R.id.draggable_text_box) as EditText
        textSize = editText.textSize
        editText.addTextChangedListener(object : SimpleTextWatcher() {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    editText.setHint(R.string.hint_type_text_here)

                } else if (editText.hint != null) {
                    editText.hint = null
                }
            }
        })
        editText.setOnTouchListener { v, event -> this@DraggableEditText.onBoxTouchEvent(event) }

        cancelButton = textBox.findViewById<View>(R.id.draggable_text_box_cancel_button) as ImageView
        cancelButton.setOnClickListener {
            if (listener != null) {
                listener!!.onCancel()
            }
        }

        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetector(context, GestureListener())

        textMinDragTolerance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            TEXT_MIN_DRAG_TOLERANCE,
            resources.displayMetrics).toInt()

        textTopPadding = resources.getDimension(R.dimen.draggable_text_merge_in_top) + resources.getDimension(
            R.dimen.draggable_text_padding_top)
        textStartPadding = resources.getDimension(R.dimen.draggable_text_padding_start)

        drawingAction = textAction
        editText.setText(textAction.text)
        // Converted into margins through the textX/textY setters before any layout has happened.
        textX = textAction.x
        textY = textAction.y

        val paint = textAction.paint

        textSize = paint.textSize
        // setTextColor also writes the same color back into the action's paint.
        setTextColor(paint.color)

        if (paint.isFakeBoldText) {
            editText.paintFlags = editText.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        }
        // Only the italic property of the typeface is carried over; the EditText gets the default
        // italic face, not the stored typeface.
        if (paint.typeface != null) {
            val typeface = paint.typeface
            if (typeface!!.isItalic) {
                editText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)

            }
        }
        if (paint.isUnderlineText) {
            editText.paintFlags = editText.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // While scaling with the box still hidden, raw events go to listener.onScale; once the box
        // is shown, they feed scaleGestureDetector instead. Either way the event is consumed.
        if (touchType == TouchType.SCALE) {
            if (textBox.visibility == View.INVISIBLE) {
                if (listener != null) {
                    listener!!.onScale(event!!)
                }
            } else {
                scaleGestureDetector.onTouchEvent(event)
            }
            when (event?.actionMasked) {

                // A pointer count of 2 on ACTION_POINTER_UP means one finger remains. The drag
                // origin is reseeded from that finger (index 1 if index 0 lifted, else index 0),
                // so a following drag does not jump.
                MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {

                    touchType = TouchType.NONE

                    previousDragX = if (event.actionIndex == 0) event.getX(1) else event.x
                    previousDragY = if (event.actionIndex == 0) event.getY(1) else event.y
                }
            }

            return true
        }
        // Taps are recognised only outside scaling; a handled gesture stops further processing of
        // the event.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        when (event?.actionMasked) {

            MotionEvent.ACTION_DOWN -> {
                initialX = event.x
                initialY = event.y

                previousDragX = event.x
                previousDragY = event.y
            }

            MotionEvent.ACTION_POINTER_DOWN -> touchType = TouchType.SCALE

            // While below the tolerance, previousDrag stays at the down point, so the first
            // translated move includes the distance covered before the drag started. For example,
            // with a tolerance of 8, a down at (100,100) and moves to (105,109) then (110,112),
            // the box shifts by (10,12).
            MotionEvent.ACTION_MOVE -> if (touchType != TouchType.DRAG) {

                if (Math.abs(event.x - initialX) > textMinDragTolerance || Math.abs(event.y - initialY) > textMinDragTolerance) {
                    touchType = TouchType.DRAG
                }
            } else {

                translateBox(event.x - previousDragX, event.y - previousDragY)

                previousDragX = event.x
                previousDragY = event.y

                // Only overlay drags are clamped; drags started on the text itself are not passed
                // through adjustBounds.
                adjustBounds()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchType = TouchType.NONE
        }
        return true
    }

    /**
     * Uses raw screen coordinates because the EditText moves under the finger while dragged, which
     * would shift its local coordinates. Returns true only for drag moves and for the ACTION_UP
     * that ends a drag or scale, so the EditText does not treat these as a tap.
     */
    private fun onBoxTouchEvent(event: MotionEvent): Boolean {

        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> {
                initialX = event.rawX
                initialY = event.rawY

                previousDragX = event.rawX
                previousDragY = event.rawY
            }

            MotionEvent.ACTION_POINTER_DOWN -> touchType = TouchType.SCALE

            MotionEvent.ACTION_MOVE -> if (touchType == TouchType.SCALE) {
                return false
            } else if (touchType != TouchType.DRAG) {

                if (Math.abs(event.rawX - initialX) > textMinDragTolerance || Math.abs(event.rawY - initialY) > textMinDragTolerance) {

                    touchType = TouchType.DRAG
                    // Stops the EditText's pending long press once the touch has become a drag.
                    editText.cancelLongPress()
                }
            } else {

                translateBox(event.rawX - previousDragX, event.rawY - previousDragY)

                previousDragX = event.rawX
                previousDragY = event.rawY
                return true
            }

            MotionEvent.ACTION_UP -> if (touchType != TouchType.NONE) {
                touchType = TouchType.NONE
                return true
            }
            MotionEvent.ACTION_CANCEL -> touchType = TouchType.NONE
        }
        return false
    }

    /**
     * Keeps the box partly reachable by clamping the left margin to the range from minus the box
     * width to the overlay width, and the top margin likewise. For example, with overlay width
     * 1000 and box width 200, a margin of 1050 becomes 1000 and -250 becomes -200. Layout is
     * requested only when something changed.
     */
    private fun adjustBounds() {

        var invalidated = false

        if (textBoxLP.leftMargin > measuredWidth) {
            invalidated = true
            textBoxLP.leftMargin = measuredWidth
        }
        if (textBoxLP.topMargin > measuredHeight) {
            invalidated = true
            textBoxLP.topMargin = measuredHeight
        }
        if (textBoxLP.leftMargin + textBox.measuredWidth < 0) {
            invalidated = true
            textBoxLP.leftMargin = -textBox.measuredWidth
        }
        if (textBoxLP.topMargin + textBox.measuredHeight < 0) {
            invalidated = true
            textBoxLP.topMargin = -textBox.measuredHeight
        }

        if (invalidated) {
            textBox.requestLayout()
        }
    }

    /**
     * Reveals the box where it last was, unlike a tap, which centres it on the touch point first.
     */
    fun show() {
        if (textBox.visibility == View.INVISIBLE) {

            textBox.visibility = View.VISIBLE
            if (listener != null) {
                listener!!.onShow()
            }
        }
    }

    /**
     * Switches the target action and text and hides the box; the EditText's position, size, color
     * and style are left as they were.
     */
    fun resetTextAction(textAction: DrawingActionText) {
        drawingAction = textAction
        editText.setText(textAction.text)
        textBox.visibility = View.INVISIBLE
    }

    fun setTextColor(color: Int) {
        editText.setTextColor(color)
        val paint = drawingAction.paint
        paint.color = color
    }

    // Style bits: 1 = italic, 2 = bold, 4 = underline
    fun updateTextFontStyle(style: Int) {
        // Each bit sets or clears its style in both the EditText and the action's paint,
        // independently of the others. For example, style 5 turns on italic and underline and
        // turns off bold. Clearing italic sets the paint typeface to null.
        if (style and 1 != 0) {
            editText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
            val paint = drawingAction.paint
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        } else {
            editText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            val paint = drawingAction.paint
            paint.typeface = null
        }
        if (style and 2 != 0) {
            editText.paintFlags = editText.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
            val paint = drawingAction.paint
            paint.isFakeBoldText = true
        } else {
            editText.paintFlags = editText.paintFlags and Paint.FAKE_BOLD_TEXT_FLAG.inv()
            val paint = drawingAction.paint
            paint.isFakeBoldText = false
        }
        if (style and 4 != 0) {
            editText.paintFlags = editText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            val paint = drawingAction.paint
            paint.isUnderlineText = true
        } else {
            editText.paintFlags = editText.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            val paint = drawingAction.paint
            paint.isUnderlineText = false
        }
    }

    /**
     * Absolute placement in margins; fractional parts are truncated.
     */
    private fun moveBox(x: Float, y: Float) {

        textBoxLP.leftMargin = x.toInt()
        textBoxLP.topMargin = y.toInt()

        textBox.requestLayout()
    }

    /**
     * Each delta is truncated separately, so with a dx of 0.6 on every event, the box never moves
     * horizontally even though previousDrag advances.
     */
    private fun translateBox(dx: Float, dy: Float) {

        textBoxLP.leftMargin += dx.toInt()
        textBoxLP.topMargin += dy.toInt()

        textBox.requestLayout()
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {

            touchType = TouchType.SCALE

            return true
        }

        /**
         * Multiplies the size by the pinch factor and then clamps it. For example, 40 × 1.1 gives
         * 44, while 75 × 1.1 gives 82.5, which is clamped to 78.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {

            textSize *= detector.scaleFactor

            adjustScaleSize()

            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            if (listener != null) {
                listener!!.onTextSizeChanged(textSize, false)
            }
            return true
        }

        /**
         * Ends the scale mode and reports the final, clamped size as finished.
         */
        override fun onScaleEnd(detector: ScaleGestureDetector) {

            touchType = TouchType.NONE

            if (listener != null) {
                listener!!.onTextSizeChanged(textSize, true)
            }
        }

        private fun adjustScaleSize() {
            if (textSize < textMinSize) {
                textSize = textMinSize.toFloat()
            }
            if (textSize > textMaxSize) {
                textSize = textMaxSize.toFloat()
            }
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(e: MotionEvent): Boolean {

            // Clears any mode, so a tap never leaves a drag or scale pending.
            touchType = TouchType.NONE

            if (listener != null && listener!!.onSingleTapUp()) {
                return true
            } else if (textBox.visibility == View.INVISIBLE) {

                // Centres the hidden box on the tap; for a tap at (500,300) and a 200×80 box, the
                // margins become (400,260).
                moveBox(e.x - textBox.measuredWidth / 2,
                    e.y - textBox.measuredHeight / 2)
                textBox.visibility = View.VISIBLE
                if (listener != null) {
                    listener!!.onShow()
                }
                return true
            } else {
                // On a visible box, a tap does one thing in this order: hide the keyboard, else
                // collapse a selection to a cursor, else cancel if empty, else apply.
                if (KeyboardUtils.isKeyboardShown(this@DraggableEditText)) {

                    KeyboardUtils.hideKeyboard(context, this@DraggableEditText)

                } else if (editText.selectionEnd - editText.selectionStart > 0) {

                    editText.setSelection((editText.selectionEnd - editText.selectionStart) / 2)

                } else if (TextUtils.isEmpty(editText.text)) {

                    if (listener != null) {
                        listener!!.onCancel()
                    }
                } else if (listener != null) {
                    listener!!.onApply()
                }
                return true
            }
        }
    }
}

/**
 * Drag threshold in dp, converted to pixels in each constructor.
 */
private const val TEXT_MIN_DRAG_TOLERANCE = 4f
