/*
 * Hosts an on-board text box: an EditText that the user types into, plus a text toolbar and a
 * colour palette that float beside it. The text's position, box size, paint and drag state live in
 * a DrawingActionText in board coordinates. drawMatrix maps those coordinates to screen pixels and
 * invertMatrix maps screen pixels back. updatePoints places the EditText from the action point and
 * stores the screen point in actionInvertedPoint, which the toolbar-positioning methods then read.
 * Drags on the box itself go through onBoxTouchEvent, while gestures on the surrounding view go
 * through TouchHandler to DragListener; both clamp with adjustBounds, hide the toolbars while
 * moving and show them again on release.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.Draggable
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.drawing.TransformedDragListener
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayHeight
import com.zalrorex.liveboard.util.getDisplayWidth
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.isKeyboardShown
import com.zalrorex.liveboard.widget.redesign.toolbar.TextColorsToolbar
import com.zalrorex.liveboard.widget.redesign.toolbar.TextToolBar

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

class DraggableTextView : DraggableView, Draggable {
    private val editText: EditText = EditText(context)
    private val toolbarContainer: TextToolBar = TextToolBar(context, null)
    private val colorsToolBar: TextColorsToolbar = TextColorsToolbar(context, null)
    /**
     * Width of the colour palette in pixels, taken straight from the dimension resource.
     */
    private var colorBarWidth: Float = resources.getDimension(R.dimen.colors_toolbar_width)
    /**
     * Height of the colour palette: one row of colours plus the vertical padding above and below
     * it.
     */
    private var colorBarHeight: Float = getDimenValue(R.dimen.single_colors_toolbar_height) +
            2 * getDimenValue(R.dimen.colors_toolbar_padding_vertical)
    private val touchListener: TouchListener = TouchListener()
    private val touchHandler: TouchHandler = TouchHandler(context, touchListener, touchListener)
    /**
     * A move must exceed this many pixels on either axis before a gesture becomes a drag, so small
     * jitters during a tap do not move the text.
     */
    private var textMinDragTolerance: Int = dpToPixel(4f, context)
    /**
     * The EditText is padded by these amounts, and updatePoints subtracts them from its margins so
     * the text content, not the background edge, sits on the action point.
     */
    private var textHPadding: Int = dpToPixel(8f, context)
    private var textVPadding: Int = dpToPixel(6f, context)
    /**
     * Reused buffer. After updatePoints or adjustBounds it holds the action point in screen
     * pixels, and getToolbarStartPoint and getToolbarTopPoint read it, so they assume updatePoints
     * ran first.
     */
    private val actionInvertedPoint = ArrayPointF()
    /**
     * Buffer for a raw touch point mapped back through invertMatrix.
     */
    private val invertedTouchPoint = ArrayPointF()

    private var textAction: DrawingActionText
    /**
     * Gesture state: NONE until the drag tolerance is passed (DRAG) or a second finger lands
     * (SCALE). It is reset on up, cancel and finish.
     */
    private var touchType = TouchType.NONE
    /**
     * The initial point is only used for the tolerance test, while the previous point gives the
     * step applied on each move.
     */
    private var initialX = 0f
    private var initialY = 0f
    private var previousDragX = 0f
    private var previousDragY = 0f

    /**
     * Measured toolbar size. It stays 0 until the toolbar has been laid out, so positions computed
     * before then treat the toolbar as zero-sized.
     */
    private var toolbarWidth = 0f
    private var toolbarHeight = 0f
    private var showCopyButton = false


    var listener: Listener? = null
    /**
     * Picking a colour goes through setTextColor, which also closes the palette. Opening the full
     * picker is passed on to the host listener.
     */
    private val colorChangeListener = object : TextColorsToolbar.Listener {
        override fun setTextColorAndStyle(color: Int, style: Paint.Style) {
            setTextColor(color)
        }

        override fun onOpenColorPicker(color: Int, style: Paint.Style) {
            listener?.onOpenColorPicker(color, style)
        }
    }


    /**
     * Scales the size chosen in the toolbar before it is applied, and is passed to the toolbar's
     * size display.
     */
    internal var ratio = 1f


    /**
     * ratio must be assigned before init, because initToolBar captures it in the size handlers and
     * passes it to setCurrentTextSize.
     */
    constructor(
        context: Context,
        textAction: DrawingActionText,
        isCopy: Boolean,
        ratio: Float
    ) : super(context) {
        this.textAction = textAction
        this.ratio = ratio
        init()
        // Copies the action's text, colour, font and size into the EditText, and shows or hides
        // the child views according to the action's drag state.
        resetAction(textAction, isCopy)
    }


    /**
     * Layout-inflated instances start with a fresh action from the factory and keep ratio at 1.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        textAction = ActionFactory.newAction(DrawingActionText::class.java) as DrawingActionText
        init()
        resetAction(textAction, false)
    }

    /**
     * Wires the toolbar buttons to this view and adds both toolbars as children. It runs after the
     * EditText is added, so FrameLayout draws the toolbars above the text.
     */
    private fun initToolBar() {
        val toolbarContainer = toolbarContainer
        colorsToolBar.listener = colorChangeListener

        //tool bar view
        if (ViewCompat.isLaidOut(toolbarContainer) && !toolbarContainer.isLayoutRequested) {
            // The toolbar already has a valid size, so the toolbar is positioned at once.
            toolbarWidth = toolbarContainer.width.toFloat()
            toolbarHeight = toolbarContainer.height.toFloat()
            updateToolBarPosition()
        } else {
            // The toolbar is not laid out yet, so its size is read on its first layout instead.
            toolbarContainer.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself, so the size is captured only once and later
                    // toolbar layouts do not move it.
                    v.removeOnLayoutChangeListener(this)
                    toolbarWidth = v.width.toFloat()
                    toolbarHeight = v.height.toFloat()
                    updateToolBarPosition()
                }
            })
        }
        // The toolbar passes in its current size, which is scaled and rounded, stored back, and
        // applied to the paint. For example, 20 with ratio 1.5 becomes 30. The decrease handler
        // below has the same body, so only the toolbar decides the direction.
        toolbarContainer.onIncreaseClick(ratio) { currentSize: Int ->
            toolbarContainer.settings.textSize = (currentSize * ratio).roundToInt()
            setTextSize(toolbarContainer.settings.textSize.toFloat())
        }
        toolbarContainer.onDecreaseClick(ratio) { currentSize: Int ->
            toolbarContainer.settings.textSize = (currentSize * ratio).roundToInt()
            setTextSize(toolbarContainer.settings.textSize.toFloat())
        }
        // Toggles the palette: it opens if it is not currently VISIBLE, otherwise it closes, and
        // then it is repositioned.
        toolbarContainer.onColorClick {
            colorsToolBar.updateFillColorsVisibility(colorsToolBar.visibility != View.VISIBLE, true)
            colorsToolBar.updateSelectedColor()
            updateColorToolBarPosition()
        }
        // Copying is ignored while the box holds no text.
        toolbarContainer.onCopyClick {
            if (editText.text.isEmpty()) return@onCopyClick
            listener?.onCopy()
        }
        // The host is told first, then both toolbars are hidden.
        toolbarContainer.onDeleteClick {
            listener?.onCancel()
            hideToolBarViews()
        }
        toolbarContainer.setCurrentTextSize(ratio)
        addView(toolbarContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(colorsToolBar, LayoutParams(colorBarWidth.toInt(), colorBarHeight.toInt()))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {
        // Lets the children draw outside their own bounds.
        clipChildren = false
        editText.setPadding(textHPadding, textVPadding, textHPadding, textVPadding)
        editText.setBackgroundResource(R.drawable.shape_draggable_text_background)
        editText.setHint(R.string.hint_type_text_here)
        // No full-screen extract editor, and Enter inserts a line break instead of firing an
        // editor action.
        editText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_ENTER_ACTION
        editText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
        editText.isSingleLine = false
        editText.ellipsize = TextUtils.TruncateAt.END
        // With horizontal scrolling on, lines are not wrapped, so a wrap_content box widens to its
        // longest line.
        editText.setHorizontallyScrolling(true)
        editText.minWidth = 0
        // Every edit is mirrored into textAction.text, and the hint is shown only while the text
        // is empty.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(
                s: CharSequence?, start: Int, before: Int, count: Int
            ) {
                val text = s.toString()

                // Once text is present the hint is cleared, so the box is sized by the typed text
                // alone.
                if (TextUtils.isEmpty(s)) {
                    editText.setHint(R.string.hint_type_text_here)
                } else if (editText.hint != null) {
                    editText.hint = null
                }
                textAction.text = text
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Touches on the text box are checked first. A false return lets the EditText handle them
        // normally, for cursor placement and similar.
        editText.setOnTouchListener { v: View?, event: MotionEvent -> onBoxTouchEvent(event) }
        editText.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            // Limits the fix-up below to one extra layout request over the lifetime of this
            // listener.
            private var attemptsCount = 1

            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Runs only when the EditText's width or height actually changed.
                if (!(oldRight - oldLeft != v.width || oldBottom - oldTop != v.height)) return

                // The box size is stored in board units by multiplying screen pixels by the
                // inverse scale. For example, a box 300 px wide at a drawing scale of 2 (inverse
                // 0.5) is stored as 150.
                textAction.boxWidth = v.width * invertMatrixValues[Matrix.MSCALE_X]
                textAction.boxHeight = v.height * invertMatrixValues[Matrix.MSCALE_Y]

                updatePoints()
                updateToolBarPosition()

                // Measures the text, or the hint when the text is empty, plus both horizontal
                // paddings, rounded up. If that differs from the laid-out width, one more layout
                // is posted so it runs after the current pass.
                if (attemptsCount > 0) {
                    val currentText: CharSequence? = if (editText.text != null && editText.text.isNotEmpty()) {
                        editText.text
                    } else {
                        editText.hint
                    }

                    if (currentText != null && currentText.isNotEmpty()) {
                        val oldWidth = ceil(
                            editText.paint.measureText(currentText.toString()) + textHPadding * 2
                        ).toInt()
                        if (oldWidth != v.width) {
                            attemptsCount--
                            editText.handler.post { editText.requestLayout() }
                        }
                    }
                }
            }
        })
        // Added first, so the toolbars added afterwards draw above it.
        addView(editText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        initToolBar()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        touchHandler.onTouchEvent(event)
        return true
    }

    /**
     * A new board transform changes the on-screen font size and position, so both are recomputed.
     */
    public override fun onMatrixChanged() {
        super.onMatrixChanged()
        updateTextSize()
        updatePoints()
        invalidate()
    }

    /**
     * Raw screen coordinates are mapped through invertMatrix, so the deltas passed to
     * textAction.transform are in board units.
     */
    private fun onBoxTouchEvent(event: MotionEvent): Boolean {
        invertedTouchPoint.set(event.rawX, event.rawY)
        invertedTouchPoint.transform(invertMatrix)
        val currX = invertedTouchPoint.x
        val currY = invertedTouchPoint.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialX = currX
                initialY = currY
                previousDragX = initialX
                previousDragY = initialY
            }

            // Releasing a finger always shows the views again. The event is consumed only if a
            // drag or scale happened, so a plain tap still reaches the EditText.
            MotionEvent.ACTION_UP -> {
                showDragViews()
                if (touchType != TouchType.NONE) {
                    touchType = TouchType.NONE
                    return true
                }
            }

            MotionEvent.ACTION_CANCEL -> touchType = TouchType.NONE
            // Once a second finger lands, moves are no longer treated as drags on the box.
            MotionEvent.ACTION_POINTER_DOWN -> touchType = TouchType.SCALE
            MotionEvent.ACTION_MOVE -> {
                if (touchType == TouchType.SCALE) return false
                // Before the tolerance is passed, moves are left to the EditText. previousDrag
                // still equals the initial point, so the first applied step covers the whole
                // distance moved so far. For example, with a tolerance of 12, moving 5 across and
                // 13 down starts a drag.
                if (touchType != TouchType.DRAG) {
                    val dX: Float = abs(currX - initialX)
                    val dY: Float = abs(currY - initialY)
                    if (dX > textMinDragTolerance || dY > textMinDragTolerance) {
                        touchType = TouchType.DRAG
                        // Stops the EditText from treating the held finger as a long press once
                        // dragging starts.
                        editText.cancelLongPress()
                    }
                    return false
                }
                val dX = currX - previousDragX
                val dY = currY - previousDragY
                // Moves the action by this step, keeps it partly on screen, moves the EditText and
                // hides the toolbars while dragging.
                textAction.transform(dX, dY, 1f)
                adjustBounds()
                updatePoints()
                hideToolBarViews()
                previousDragX = currX
                previousDragY = currY
                return true
            }
        }
        return false
    }

    /**
     * The palette comes back only if it was open before the drag began.
     */
    private fun showDragViews() {
        updateToolBarPosition()
        editText.visibility = View.VISIBLE
        toolbarContainer.visibility = View.VISIBLE
        colorsToolBar.visibility = if (colorsToolBar.isVisibleBeforeDrag) View.VISIBLE else View.GONE
    }

    /**
     * Handles gestures on the view outside the text box, passed in by TouchListener.
     */
    private inner class DragListener : TransformedDragListener.Listener {
        /**
         * Each tap performs only the first matching step: the host may consume it, the first tap
         * places the box at the tap point and starts it, and later taps hide the keyboard,
         * collapse a selection, cancel an empty box, or otherwise apply.
         */
        override fun onSingleTapUp(x: Float, y: Float) {
            touchType = TouchType.NONE
            if (listener != null && listener!!.onSingleTapUp()) return
            if (!textAction.isDragStarted) {
                textAction.x = x
                textAction.y = y
                updatePoints()
                listener?.onShow(this@DraggableTextView)
                textAction.isDragStarted = true
                showDragViews()
                invalidate()
                return
            }
            if (isKeyboardShown(this@DraggableTextView)) {
                this@DraggableTextView.hideKeyboard()
                return
            }
            // A tap while text is selected collapses the selection to a single cursor instead of
            // applying.
            if (editText.selectionEnd - editText.selectionStart > 0) {
                editText.setSelection(
                    (editText.selectionEnd - editText.selectionStart) / 2
                )
                return
            }
            if (editText.text == null || editText.text.isEmpty()) {
                listener?.onCancel()
                return
            }
            listener?.onApply()
        }

        override fun onCancelDrag() {
            touchType = TouchType.NONE
        }

        override fun onStartDrag(x: Float, y: Float) {}

        override fun onMoveDrag(initialX: Float, initialY: Float, prevX: Float, prevY: Float,
                                x: Float, y: Float) {
            // Uses the same tolerance rule as onBoxTouchEvent, but the step comes from the prevX
            // and prevY supplied by the caller.
            if (touchType != TouchType.DRAG) {
                val dX: Float = abs(x - initialX)
                val dY: Float = abs(y - initialY)
                if (dX > textMinDragTolerance || dY > textMinDragTolerance) {
                    touchType = TouchType.DRAG
                    editText.cancelLongPress()
                }
                return
            }
            val dX = x - prevX
            val dY = y - prevY
            textAction.transform(dX, dY, 1f)
            adjustBounds()
            updatePoints()
            hideToolBarViews()
        }

        /**
         * Ends the drag and brings the toolbars and palette back.
         */
        override fun onFinishDrag(
            initialX: Float,
            initialY: Float,
            prevX: Float,
            prevY: Float,
            currX: Float,
            currY: Float
        ) {
            touchType = TouchType.NONE
            showDragViews()
        }
    }

    /**
     * Feeds TouchHandler events into DragListener. The scale callbacks are empty, so pinching here
     * changes nothing.
     */
    private inner class TouchListener :
        TransformedDragListener(invertMatrixValues, DragListener()) {
        override fun onScaleStart(handler: TouchHandler) {}

        override fun onScaleMove(handler: TouchHandler) {}

        override fun onScaleFinish() {}
    }

    /**
     * Also saved to the shared text-colour setting. The palette is closed and its reopen flag
     * cleared, so it stays closed after the next drag.
     */
    fun setTextColor(color: Int) {
        SettingsPreferencesFactory.settings.textColor = color
        textAction.paint.color = color
        editText.setTextColor(color)
        colorsToolBar.visibility = View.GONE
        colorsToolBar.isVisibleBeforeDrag = false
        toolbarContainer.changeColorButtonUi(color)
    }

    /**
     * Clamps the box in screen pixels and then maps the point back to board units. For example,
     * with a view 1080 px wide, x 1200 becomes 1080, and with a box 200 px wide, x -250 becomes
     * -200, so part of the box always stays reachable.
     */
    private fun adjustBounds() {
        actionInvertedPoint.set(textAction.x, textAction.y)
        actionInvertedPoint.transform(drawMatrix)
        val width: Float = textAction.boxWidth * drawMatrixValues[Matrix.MSCALE_X]
        val height: Float = textAction.boxHeight * drawMatrixValues[Matrix.MSCALE_Y]
        if (actionInvertedPoint.x > measuredWidth) {
            actionInvertedPoint.x = measuredWidth.toFloat()
        }
        if (actionInvertedPoint.y > measuredHeight) {
            actionInvertedPoint.y = measuredHeight.toFloat()
        }
        if (actionInvertedPoint.x + width < 0) {
            actionInvertedPoint.x = -width
        }
        if (actionInvertedPoint.y + height < 0) {
            actionInvertedPoint.y = -height
        }
        actionInvertedPoint.transform(invertMatrix)
        textAction.x = actionInvertedPoint.x
        textAction.y = actionInvertedPoint.y
    }

    /**
     * INVISIBLE rather than GONE, so the children keep their layout while hidden.
     */
    private fun hideAllDraggableViews() {
        editText.visibility = INVISIBLE
        hideToolBarViews()
    }

    private fun hideToolBarViews() {
        toolbarContainer.visibility = INVISIBLE
        colorsToolBar.visibility = INVISIBLE
    }

    /**
     * Reading the property delegates to the action. Setting it also shows the views (after placing
     * them) or hides everything.
     */
    override var isDragStarted: Boolean
        get() = textAction.isDragStarted
        set(started) {
            textAction.isDragStarted = started
            if (started) {
                updatePoints()
                showDragViews()
            } else {
                hideAllDraggableViews()
            }
        }

    /**
     * Replaces the action with a fresh one of the same class and clears the copy flag.
     */
    fun resetAction() {
        textAction = ActionFactory.newAction(textAction.javaClass) as DrawingActionText
        resetAction(textAction, false)
    }

    fun resetAction(textAction: DrawingActionText, isCopy: Boolean) {
        this.textAction = textAction
        // This setText triggers the text watcher, which writes the same text back into the action.
        editText.setText(textAction.text)
        editText.setTextColor(textAction.paint.color)
        resetEditTextFont(textAction.paint)
        updateTextSize()
        showCopyButton = isCopy
        if (textAction.isDragStarted) {
            updatePoints()
            showDragViews()
        } else {
            hideAllDraggableViews()
        }
    }

    /**
     * The size is in board units. updateTextSize converts it to screen pixels, and the toolbar is
     * repositioned because the box height changes.
     */
    internal fun setTextSize(textSize: Float) {
        textAction.paint.textSize = textSize
        updateTextSize()
        updateToolBarPosition()
    }

    fun updateTextFontStyle(fontStyle: Int) {
        resetActionFont(fontStyle)
        resetEditTextFont(textAction.paint)
    }
    fun getAction(): DrawingActionText{
        return this.textAction
    }

    // fontStyle bits: 2 = bold, 1 = italic, 4 = underline
    private fun resetActionFont(fontStyle: Int) {
        // For example, fontStyle 3 gives bold italic, and 6 gives bold with underline.
        val actionPaint: Paint = textAction.paint
        actionPaint.typeface = if ((fontStyle and 2) != 0
            && (fontStyle and 1) != 0
        ) {
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
        } else if ((fontStyle and 2) != 0) {
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        } else if ((fontStyle and 1) != 0) {
            Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        // Sets the paint's underline flag, which resetEditTextFont then copies to the EditText
        // through the paint flags.
        textAction.paint.isUnderlineText = (fontStyle and 4) != 0
    }

    private fun resetEditTextFont(actionPaint: Paint) {
        // A null action typeface gives the EditText a null typeface. Otherwise it gets a typeface
        // built from the action's typeface and its style.
        editText.setTypeface(
            if (actionPaint.typeface != null) Typeface.create(
                actionPaint.typeface, actionPaint.typeface.style
            ) else null
        )
        editText.paintFlags = actionPaint.flags
    }

    /**
     * The toolbar display uses the field ratio, while the local ratio below is the on-screen pixel
     * size: the paint size times the horizontal drawing scale, so 40 at scale 1.5 gives 60 px.
     */
    private fun updateTextSize() {
        toolbarContainer.setCurrentTextSize(ratio)
        val ratio = textAction.paint.textSize * drawMatrixValues[Matrix.MSCALE_X]
        // Skips the call when the size is unchanged, which avoids a needless relayout.
        if (editText.textSize == ratio) return
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio)
    }

    /**
     * Margins are the screen point minus the padding. When they are unchanged no layout is
     * requested, but actionInvertedPoint is still refreshed.
     */
    private fun updatePoints() {
        actionInvertedPoint.set(textAction.x, textAction.y)
        actionInvertedPoint.transform(drawMatrix)
        val params = editText.layoutParams as FrameLayout.LayoutParams
        val leftMargin: Int = actionInvertedPoint.x.roundToInt() - textHPadding
        val topMargin: Int = actionInvertedPoint.y.roundToInt() - textVPadding
        if (params.leftMargin == leftMargin && params.topMargin == topMargin) return
        params.leftMargin = leftMargin
        params.topMargin = topMargin
        editText.requestLayout()
    }

    private fun updateToolBarPosition() {
        // The toolbar is placed first because the palette's vertical placement depends on the
        // toolbar's y.
        toolbarContainer.x = getToolbarStartPoint(getDisplayWidth(context), toolbarWidth)
        toolbarContainer.y = getToolbarTopPoint()
        updateColorToolBarPosition()
    }

    /**
     * Callbacks to the view's host. onSingleTapUp returns true to consume a tap before this view
     * acts on it.
     */
    interface Listener {
        fun onApply()

        fun onCancel()

        fun onCopy()

        fun onOpenColorPicker(color: Int, style: Paint.Style)

        fun onScaleFinish()

        fun onScaleMove(handler: TouchHandler)

        fun onScaleStart(handler: TouchHandler)

        fun onShow(view: DraggableTextView)

        fun onSingleTapUp(): Boolean
    }


    /**
     * Centres the toolbar over the box and clamps it to leftOffset. If the centred right edge plus
     * rightOffset passes the display width, it is pinned to the right instead. For example, with
     * display 1080, toolbar 400, box x 900, width 100 and no offset, the right edge is 1150, so
     * the result is 680.
     */
    private fun getToolbarStartPoint(displayWidth: Int, toolbarWidth: Float): Float {
        val boxWidth: Float = textAction.boxWidth * drawMatrixValues[Matrix.MSCALE_X]
        val rightOffset: Float = boardOffset.rightOffset / invertMatrixValues[Matrix.MSCALE_X]
        val leftOffset: Float = boardOffset.leftOffset
        val inWindowLeft: Float =
            actionInvertedPoint.x + (boxWidth - toolbarWidth) / 2 - textHPadding
        val inWindowRight: Float = actionInvertedPoint.x + (boxWidth + toolbarWidth) / 2 + rightOffset
        val left:Float = if (inWindowLeft < leftOffset) leftOffset else inWindowLeft
        val right:Float = if (inWindowRight > displayWidth) displayWidth - toolbarWidth - rightOffset else left
        return right
    }

    private fun getToolbarTopPoint(): Float {
        // Includes the palette height when the palette was open, so the fit test reserves room for
        // both bars.
        val toolbarHeight = (if (colorsToolBar.isVisibleBeforeDrag) this.toolbarHeight + colorBarHeight else this.toolbarHeight)
        val topOffset: Float = boardOffset.topOffset / invertMatrixValues[Matrix.MSCALE_Y]
        val bottomOffset: Float = boardOffset.bottomOffset / invertMatrixValues[Matrix.MSCALE_Y]
        val offset:Float = dpToPixel(16F, context).toFloat()
        val inWindowTopFinal:Float = actionInvertedPoint.y - this.toolbarHeight - offset
        val up:Float = actionInvertedPoint.y
        val down:Float = actionInvertedPoint.y - textAction.boxHeight
        // If the action point is above the top offset, the toolbar sits at the offset. If the bars
        // would not fit above the box, the toolbar goes below it. If the box's y minus its height
        // is below the usable bottom, the toolbar is pinned near the bottom. Otherwise it sits
        // above the box with a 16 dp gap, using the toolbar height alone.
        val top = if (up < topOffset)
            topOffset
        else if(up - toolbarHeight < topOffset){
            actionInvertedPoint.y + textAction.boxHeight * drawMatrixValues[Matrix.MSCALE_Y]
        } else {
            val h1 = getDisplayHeight(context) - bottomOffset
            if (h1 < down ) {
                getDisplayHeight(context) - bottomOffset - textAction.boxHeight - this.toolbarHeight
            } else  {
                inWindowTopFinal
            }
        }
        return top
    }

    /**
     * x is centred with the palette's own width. The toolbar's y is mapped to board units and
     * compared with the action's y, and the palette is shifted by its height plus 12 dp: down when
     * the toolbar is below the text, up otherwise.
     */
    private fun updateColorToolBarPosition() {
        colorsToolBar.x = getToolbarStartPoint(getDisplayWidth(context), colorBarWidth)
        colorsToolBar.y = if ((invertMatrixValues[Matrix.MTRANS_Y] +
                    toolbarContainer.y * invertMatrixValues[Matrix.MSCALE_Y]) > textAction.y
        ) toolbarContainer.y + colorBarHeight + dpToPixel(12f, context) else toolbarContainer.y - colorBarHeight - dpToPixel(12f, context)
    }

    /**
     * Returns the dimension already converted to pixels for the current display.
     */
    private fun getDimenValue(resourceId: Int): Float {
        return context.resources.getDimension(resourceId)
    }
}
