/*
 * Hosts one board's drawing canvas. It turns the shared view model's active tool into either a
 * freehand paint on the drawing view or a floating editor for a shape, text, formula, image or
 * graph, and commits finished work as actions. Committed actions, including undo, redo, clear and
 * delete, are appended to drawList, which renders the page. Unless undo or redo is asked not to
 * save, they are also stamped with the board and page, handed to the session executor, and kept in
 * notUploadedActions until the session reports them uploaded. Actions received from the session
 * are filtered by board and page before merging, and page changes reload both lists and resize the
 * bitmaps and mini map.
 */
package com.zalrorex.liveboard.pages

import kotlin.jvm.internal.Ref
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.ArrowTool
import com.zalrorex.liveboard.actions.ChangeBackgroundAction
import com.zalrorex.liveboard.actions.CircleTool
import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.ClearActionV2
import com.zalrorex.liveboard.actions.DeleteAction
import com.zalrorex.liveboard.actions.Draggable
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionArrow
import com.zalrorex.liveboard.actions.DrawingActionCircle
import com.zalrorex.liveboard.actions.DrawingActionEraseV3
import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionOval
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.actions.DrawingActionRectangle
import com.zalrorex.liveboard.actions.DrawingActionShape
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.actions.DrawingActionTriangle
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.actions.EraseTool
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.ImageTool
import com.zalrorex.liveboard.actions.LineTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.OvalTool
import com.zalrorex.liveboard.actions.PathDataTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.RectangleTool
import com.zalrorex.liveboard.actions.RedoAction
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.actions.TriangleTool
import com.zalrorex.liveboard.actions.UndoAction
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentDrawingBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.SupportedVersionData
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.drawing.DrawList
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.actions.Temporary
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.widgets.drawing.ActionView
import com.zalrorex.liveboard.pages.widgets.drawing.EditGraphImageView
import com.zalrorex.liveboard.pages.widgets.drawing.EditImageView
import com.zalrorex.liveboard.pages.widgets.drawing.EditUrlImageView
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.room.entity.getUsedColor
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.DrawingUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.makeImageCropIntent
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.toHex
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.DraggableFormulaView
import com.zalrorex.liveboard.widget.DraggablePointerView
import com.zalrorex.liveboard.widget.DraggableShapeView
import com.zalrorex.liveboard.widget.DraggableTextView

import java.io.File
import java.util.UUID

import kotlin.math.max
import kotlin.math.sqrt

import org.json.JSONObject

class DrawingFragment : Fragment() {

    /**
     * Null outside the view's lifetime; most methods go through binding?.apply so they quietly do
     * nothing then, while the few that use binding!! must only run while the view exists.
     */
    internal var binding: FragmentDrawingBinding? = null

    internal lateinit var viewModel: BoardViewModel
    /**
     * Decoded in onCreate from the stored board; used as the page size when a page entity has no
     * width or height, and passed whenever a background action is applied.
     */
    private lateinit var boardDisplayMetrics: DisplayMetrics
    private lateinit var drawList: DrawList
    /**
     * Created in initDrawingView with the grid colour; initPage later writes the page's colour
     * into it.
     */
    var backgroundAction: ChangeBackgroundAction? = null

    internal val settings: Settings = SettingsPreferencesFactory.settings

    /**
     * The open image or graph editor, if any; cleared in onDestroyView so a new view hierarchy
     * never reuses an editor from an old one.
     */
    internal var currentDraggableView: ActionView<out DrawingAction>? = null
    internal var draggableShapeView: DraggableShapeView? = null
    internal var draggableFormulaView: DraggableFormulaView? = null
    internal var draggableTextView: DraggableTextView? = null

    /**
     * Actions of the current page already confirmed by the session; refilled by reloadPageActions
     * and grown by received and uploaded actions.
     */
    private val uploadedActions = mutableListOf<Action>()
    /**
     * Actions saved locally but not yet confirmed; saveAction adds here and markActionUploaded
     * moves entries out by id.
     */
    private val notUploadedActions = mutableListOf<Action>()
    /**
     * -1 means no page has been loaded yet; changePage only falls back to the first page in that
     * state.
     */
    internal var currentPageNumber: Int = -1
    private var drawingId: Long = 0L
    /**
     * Kept apart from the view so initDrawingView can apply the last value to a freshly created
     * drawing view.
     */
    private var drawingEnabled = true
    /**
     * Offset in pixels for a copied shape, image or graph, set in onCreate from 16dp; at a density
     * of 2.0 that is 32px on each axis.
     */
    internal var copyTranslationSize = 0f

    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private var pageManager: PageManager? = null


    /**
     * drawList asks for a redraw through this; it only invalidates the drawing view.
     */
    private val drawListListener = object : DrawList.Listener {
        override fun onNeedRedraw() {
            invalidateUi()
        }
    }

    internal var listener: Listener? = null

    /**
     * Built with this fragment, so it can call back into the commit and show methods.
     */
    internal val drawingViewListener = DrawingViewListener(this)

    /**
     * Read once in onCreate; when true, starting to drag a new shape commits the one in the editor
     * and resets the tool.
     */
    private var shapeAutoApplyEnabled = false

    /**
     * Receives session events and passes on only those for this board and the page on screen, so
     * actions for other pages are never merged into the in-memory lists.
     */
    private val actionConsumer = object : SessionManager.ActionConsumer {

        override fun onActionPrepared(action: DrawingAction) {
            if (action.drawingId == drawingId) {
                if (action.pageNumber == currentPageNumber) {
                    resetAndRedrawAction(action)
                }
            }
        }

        override fun onReceived(action: Action) {
            if (action.drawingId == drawingId) {
                if (action.pageNumber == currentPageNumber) {
                    addReceivedAction(action)
                }
            }
        }

        override fun onUploaded(action: Action) {
            if (action.drawingId == drawingId) {
                if (action.pageNumber == currentPageNumber) {
                    markActionUploaded(action)
                }
            }
        }
    }
    /**
     * Pointer dots of other users arrive here. Work is posted to the UI thread and dropped if the
     * fragment has no activity, and dots whose creatorId equals this user's id are ignored so the
     * local pointer is not drawn twice.
     */
    private val temporaryActionConsumer = object : SessionManager.TemporaryActionConsumer {
        override fun applyTemporaryAction(action: Temporary) {
            activity?.runOnUiThread {
                if (action is DrawingActionPointDot) {
                    // Stamps the dot with the board id from the view model before it is shown.
                    action.drawingId = viewModel.board.id
                    val userId = action.creatorId
                    if (userId != viewModel.userId) {
                        addPointerDotAction(action)
                    }
                }
            }
        }

        override fun removeTemporaryAction(action: Temporary) {
            activity?.runOnUiThread {
                if (action is DrawingActionPointDot) {
                    val userId = action.creatorId
                    if (userId != viewModel.userId) {
                        removePointerDotAction(action)
                    }
                }
            }
        }
    }

    /**
     * Reacts to finished session tasks; only task codes 15 and 19 with result 1 are handled, and
     * any other task is ignored.
     */
    private val sessionObs = Observer<SessionTaskExecutor.Task> { task ->

        if (task.task == 15) {
            if (task.result == 1) {
                // Switches to the page of the last page action if it differs from the one on
                // screen. If no switch happens, either because the page matches or because
                // changePage failed, the current page's actions are reloaded instead.
                val lastActivePageAction = ActionManager.getLastActivePageAction(drawingId)
                var isChanged = false
                if (lastActivePageAction != null) {
                    if (lastActivePageAction.pageNumber != currentPageNumber) {
                        isChanged = changePage(lastActivePageAction.pageNumber!!)
                    }
                }
                if (!isChanged) {
                    reloadPageActions()
                }
            }
        } else if (task.task == 19) {
            if (task.result == 1) {
                // Refreshes the two action lists but leaves drawList, the consumers and the view
                // untouched.
                reloadPageActions(false)
            }
        }
    }

    /**
     * Forwards the local pointer dot to the session only while a session is connected for this
     * board; with no session the pointer is shown locally only.
     */
    private val userPointerListener = object : DraggablePointerView.UserPointerListener {
        override fun onHide(pointer: DrawingActionPointDot) {
            if (isSessionCreated()) {
                sessionTaskExecutor.removeTemporaryAction(pointer)
            }
        }

        override fun onMove(pointer: DrawingActionPointDot) {
            if (isSessionCreated()) {
                // Points are mapped through the drawing view's inverse matrix before sending.
                // Incoming dots are mapped through the draw matrix in addPointerDotAction.
                pointer.invertPoints(getInvertMatrix())
                sessionTaskExecutor.updateTemporaryActionWithDelay(pointer)
            }
        }

        override fun onShow(pointer: DrawingActionPointDot) {
            // Stamps owner, page and order and resets the paint before the dot is shown or sent.
            pointer.creatorId = viewModel.userId
            pointer.pageNumber = currentPageNumber
            pointer.order = 0
            pointer.resetPaint()
            if (isSessionCreated()) {
                pointer.invertPoints(getInvertMatrix())
                sessionTaskExecutor.addTemporaryAction(pointer)
            }
        }
    }

    private val activeToolObserver = Observer<Tool?> { tool ->
        setActiveTool(tool)
    }

    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the fragment is started. On success the cropped image is read from the temp image
     * action file, the same file onEdit copies non-file images into.
     */
    val cropImageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val imageFile = FileManager.getTempImageActionFile(requireContext())
                val imageUri = Uri.fromFile(imageFile)
                val tool = this.viewModel.activeTool
                // If an image editor is already open, its tool and view get the new uri and the
                // view's stored file and size are reset. Otherwise a new ImageTool is activated,
                // which opens the editor through the active tool observer.
                if (tool is ImageTool) {
                    tool.imageUri = imageUri
                    if (currentDraggableView is EditImageView) {
                        val imageView = currentDraggableView as EditImageView
                        imageView.loadImage(imageUri)
                        imageView.resetImageFileAndSize()
                    }
                } else {
                    this.viewModel.activeTool = ImageTool(imageUri, null, false)
                }
            }
        }

    /**
     * A shape or image still being dragged is cancelled, not undone. Otherwise an UndoAction is
     * appended rather than anything being removed, so undo itself becomes part of the recorded
     * history.
     */
    fun undo(saveAction: Boolean) {
        val deleteAction: Draggable? = getCurrentAction() as? Draggable
        if (deleteAction != null) {
            if (deleteAction.isDragStarted) {
                cancelDraggableActions()
                this.viewModel.resetActiveTool()
                return
            }
        }
        val lastCursor = drawList.endPosition
        // Nothing at or before the locked position can be undone; for example, with
        // lastLockedPosition 3, an end position of 4 returns here.
        if (lastCursor <= drawList.lastLockedPosition + 1) {
            return
        }
        val undoAction = ActionFactory.newAction(UndoAction::class.java)
        drawList.appendAction(undoAction)
        invalidateUi()
        if (saveAction) {
            saveAction(undoAction)
        }
        listener?.onActionsUpdated()
    }

    /**
     * Appends a RedoAction only when the end cursor is short of the list size, that is, when
     * earlier undos left actions past the cursor.
     */
    fun redo(saveAction: Boolean) {
        val lastCursor = drawList.endPosition
        if (lastCursor == drawList.drawings.size) {
            return
        }
        val redoAction = ActionFactory.newAction(RedoAction::class.java)
        drawList.appendAction(redoAction)
        invalidateUi()
        if (saveAction) {
            saveAction(redoAction)
        }
        listener?.onActionsUpdated()
    }

    /**
     * An empty page is not cleared. Nothing is appended either when the position just before the
     * end cursor equals drawList.lastErasePosition.
     */
    fun clear() {
        if (drawList.endPosition == 0) {
            return
        }
        val lastPosition = drawList.endPosition - 1
        if (lastPosition == drawList.lastErasePosition) {
            return
        }
        // Without stored version data no clear is recorded. When the minimum supported version
        // code is at least 5142 a ClearActionV2 is used, and getLockedPosition treats that class
        // as a lock point.
        val versionData = settings.supportedVersionData ?: return
        val clearAction: Action = if (SupportedVersionData.fromString(versionData).minVersion.code >= 5142) {
            ActionFactory.newAction(ClearActionV2::class.java)
        } else {
            ActionFactory.newAction(ClearAction::class.java)
        }
        LogUtils.log("Clear page with " + clearAction.javaClass.simpleName, DrawingFragment::class.java)
        drawList.appendAction(clearAction)
        invalidateUi()
        saveAction(clearAction)
        listener?.onActionsUpdated()
    }

    fun setLastActionCursor(position: Int) {
        drawList.setEndDrawPosition(position)
        invalidateUi()
    }

    fun getLastActionCursor(): Int = drawList.endPosition

    /**
     * Walks the list from the end to find the newest ClearActionV2. After previous() returns it,
     * nextIndex() is its own index, so for [A, ClearV2, B] lockCursor is 1; the result is the
     * larger of that and drawList.lastLockedPosition, or drawList's value alone when no such
     * action exists.
     */
    fun getLockedPosition(): Int {
        val drawings = drawList.drawings
        var lockCursor = -1
        val iterator = drawings.listIterator(drawings.size)
        while (iterator.hasPrevious()) {
            val previous = iterator.previous()
            if (previous.javaClass == ClearActionV2::class.java) {
                lockCursor = iterator.nextIndex()
                break
            }
        }
        return max(drawList.lastLockedPosition, lockCursor)
    }

    fun getActionsCount(): Int = drawList.drawings.size

    /**
     * Picks the action being edited in a fixed order: image or graph editor, formula, text, shape,
     * then the drawing view's in-progress stroke.
     */
    private fun getCurrentAction(): DrawingAction? {
        return currentDraggableView?.action
            ?: draggableFormulaView?.action
            ?: draggableTextView?.getAction()
            ?: draggableShapeView?.action
            ?: binding?.drawingView?.currentAction
    }

    fun getInvertMatrix(): Matrix {
        return binding!!.drawingView.invertMatrix
    }

    /**
     * Returns true only when the zoom differed from the minimum scale and was reset, so callers
     * can tell whether anything changed.
     */
    fun resetScale(): Boolean {
        val drawingView = binding?.drawingView ?: return false
        if (drawingView.zoom == drawingView.minScale) {
            return false
        }
        drawingView.resetScale()
        return true
    }

    fun createDrawingImage(): Bitmap? {
        val drawingView = binding?.drawingView ?: return null
        return drawingView.createThumbnail()
    }

    fun getBackgroundType(): String {
        val action = binding?.drawingView?.backgroundAction
        return action?.type ?: "NONE"
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
     * selectedColor must be a colour string it accepts.
     */
    fun setBackground(type: String, selectedColor: String) {
        updateBackgroundAction(Color.parseColor(selectedColor), type)
    }

    fun getBackgroundColor(): Int {
        return binding?.drawingView?.backgroundAction?.backgroundColor ?: Color.WHITE
    }

    /**
     * Edits the view's background action in place and re-applies it only when needed. A non-null
     * colour always counts as a change, but a type counts only when it differs; for example,
     * passing the same type with a null colour does nothing.
     */
    fun updateBackgroundAction(color: Int?, type: String?): FragmentDrawingBinding? {
        val backgroundAction = binding?.drawingView?.backgroundAction
        if (backgroundAction != null) {
            var shouldUpdate = false
            if (color != null) {
                shouldUpdate = true
                backgroundAction.backgroundColor = color
                backgroundAction.color = color.toHex()
            }
            if (type != null) {
                if (!TextUtils.equals(backgroundAction.type, type)) {
                    shouldUpdate = true
                    backgroundAction.type = type
                }
            }
            if (shouldUpdate) {
                binding!!.drawingView.setBackgroundAction(backgroundAction, boardDisplayMetrics)
            }
        }
        return binding
    }

    /**
     * Opens a new PageManager for each call and returns 0 without a context. The !! operators
     * throw if the page or its order is missing.
     */
    fun getCurrentPageOrder(): Int {
        val context = context ?: return 0
        val db = PageManager(context)
        val currentPageEntity = db.getBoardPage(drawingId, currentPageNumber)
        return currentPageEntity!!.order!!
    }

    /**
     * Records deletion as a new action with a random id pointing at the target, so the deletion is
     * undoable and sent like any other action.
     */
    fun addDeleteAction(targetId: String) {
        val deleteAction = ActionFactory.newAction(DeleteAction::class.java) as DeleteAction
        deleteAction.id = UUID.randomUUID().toString()
        deleteAction.targetId = targetId
        drawList.appendAction(deleteAction)
        invalidateUi()
        saveAction(deleteAction)
        listener?.onActionsUpdated()
    }

    /**
     * Applies the colour to the first open editor in the order text, formula, shape; the style
     * matters only for shapes. With no editor open, the drawing view's stroke colour changes.
     */
    fun updateCurrantActionColor(
        color: Int,
        style: Paint.Style = Paint.Style.FILL
    ): FragmentDrawingBinding? {
        val binding = this.binding ?: return null
        if (draggableTextView != null) {
            draggableTextView!!.setTextColor(color)
        } else if (draggableFormulaView != null) {
            draggableFormulaView!!.setFormulaColor(color)
        } else if (draggableShapeView != null) {
            draggableShapeView!!.setShapeStyles(color, style)
        } else if (draggableFormulaView != null) {
            draggableFormulaView!!.setFormulaColor(color)
        } else {
            binding.drawingView.updateStrokeColor(color)
        }
        return binding
    }

    /**
     * Ignored while a formula editor is open; otherwise goes to the drawing view even if a text or
     * shape editor is open.
     */
    fun updateCurrantActionStrokeWidth(strokeWidth: Int): FragmentDrawingBinding? =
        binding?.apply {
            if (draggableFormulaView != null) {
                // nop
            } else {
                drawingView.updateStrokeWidth(strokeWidth.toFloat())
            }
        }

    /**
     * Moves the mini map so its right edge sits 8dp left of x. With left 0, width 200, x 1000 and
     * dx 16, translationX becomes 784 and the right edge lands at 984.
     */
    fun setLeftBarrierPosition(x: Float): FragmentDrawingBinding? = binding?.apply {
        val dx = dpToPixel(8f, miniMapContainer.context)
        val targetX = x - miniMapContainer.left - miniMapContainer.width - dx
        miniMapContainer.translationX = targetX
    }

    /**
     * Throws if read before setPage has set a ratio through calculateRatio.
     */
    private val ratio: Float
        get() {
            return viewModel.ratio.value!!
        }

    /**
     * Gives the size factor relative to the reference area; a 1920 x 1080 page has area 2,073,600,
     * which over 921,600 is 2.25, so the ratio is 1.5.
     */
    private fun calculateRatio(pageWidth: Int, pageHeight: Int) {
        val pageArea = pageWidth.toFloat() * pageHeight.toFloat()
        // Reference page area of 960 x 960 pixels
        val baseArea = 960f * 960f
        viewModel.setRatio(sqrt(pageArea / baseArea))
    }

    /**
     * Gives the editor the current draw matrix and a scale listener so it lines up with, and can
     * zoom, the canvas; -1 for both sizes is MATCH_PARENT.
     */
    private fun setCurrentDraggableView(
        draggableView: ActionView<out DrawingAction>
    ): FragmentDrawingBinding? = binding?.apply {
        currentDraggableView = draggableView
        draggableView.applyDrawMatrix(drawingView.drawMatrix)
        draggableView.scaleListener = DrawingScaleListener(this)
        draggableActionsContainer.addView(draggableView, ViewGroup.LayoutParams(-1, -1))
    }

    private fun removeCurrentDraggableView(): FragmentDrawingBinding? = binding?.apply {
        if (currentDraggableView != null) {
            draggableActionsContainer.removeView(currentDraggableView)
            currentDraggableView = null
        }
    }

    /**
     * Discards every open editor without committing. The action kept is from the last open editor
     * checked, shape last. If it edits an existing action, updateMovedAction is called with false
     * for that target, the reverse of the true set in reloadPageActions, and the page redraws when
     * that reports a change.
     */
    private fun cancelDraggableActions(): FragmentDrawingBinding? {
        binding?.apply {
            var action: DrawingAction? = null
            if (currentDraggableView != null) {
                action = currentDraggableView!!.action
                removeCurrentDraggableView()
            }
            if (draggableTextView != null) {
                action = draggableTextView!!.getAction()
                removeTextBox()
            }
            if (draggableFormulaView != null) {
                action = draggableFormulaView!!.action
                removeFormulaBox()
            }
            if (draggableShapeView != null) {
                action = draggableShapeView!!.action
                removeShapeBox()
            }
            if (draggablePointerView.isUserPointDotActive()) {
                removeUserPointerDotView()
            }
            action?.let { prevAction ->
                if (prevAction.targetId != null) {
                    if (drawList.updateMovedAction(prevAction.targetId!!, false)) {
                        invalidateUi()
                    }
                }
            }
            draggableActionsContainer.visibility = GONE
        }
        return binding
    }

    /**
     * Stroke width is multiplied by the current zoom; a setting of 10 at zoom 2 gives a 20px
     * paint. Marker alpha comes from settings, unlike the highlighter's fixed alpha.
     */
    private fun showMarker(): FragmentDrawingBinding? {
        binding?.apply {
            context ?: return@apply

            val paint = Paint()
            DrawingUtils.initializePaintDefaults(paint)
            paint.setStrokeWidth(getScaledSize(settings.markerStrokeWidth.toFloat()))
            paint.setColor(settings.markerColor)
            paint.setAlpha(settings.markerAlpha)

            val action = ActionFactory.newAction(DrawingActionFreeV3::class.java) as DrawingActionFreeV3
            action.paint = paint
            drawingView.setCurrentAction(action)
        }
        return binding
    }

    private fun showHighlighter(): FragmentDrawingBinding? {
        binding?.apply {
            // Unlike the marker, this checks the fragment's view rather than its context before
            // building the paint.
            view ?: return@apply

            val paint = Paint()
            DrawingUtils.initializePaintDefaults(paint)
            paint.setStrokeWidth(getScaledSize(settings.highlighterStrokeWidth.toFloat()))
            paint.setColor(settings.highlighterColor)
            // Fixed alpha of 102 on the 0 to 255 scale, about 40% opacity, whatever alpha the
            // settings hold.
            paint.setAlpha(HIGHLIGHTER_DEFAULT_ALPHA)

            val action = ActionFactory.newAction(DrawingActionFreeV3::class.java) as DrawingActionFreeV3
            action.paint = paint
            drawingView.setCurrentAction(action)
        }
        return binding
    }

    private fun showErase(): FragmentDrawingBinding? {
        binding?.apply {
            view ?: return@apply

            val paint = Paint()
            DrawingUtils.initializePaintDefaults(paint)
            paint.setStrokeWidth(getScaledSize(settings.eraserStrokeWidth.toFloat()))
            // CLEAR transfer mode makes strokes wipe pixels from the bitmap they are drawn into
            // instead of painting colour.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

            val action = ActionFactory.newAction(DrawingActionEraseV3::class.java) as DrawingActionEraseV3
            action.paint = paint
            drawingView.setCurrentAction(action)
        }
        return binding
    }

    /**
     * Reuses an action already stored on the tool, such as a copy or a reselected shape. Otherwise
     * one is created for the tool type and stored on the tool, so later activations of the same
     * tool reuse it.
     */
    private fun showShapeBox(shapeTool: ShapeTool<*>) {

        val shapeAction = shapeTool.action
        if (shapeAction != null) {
            showShapeBox(shapeAction, shapeTool.isCopy)
            return
        }

        val paint = Paint()
        DrawingUtils.initializePaintDefaults(paint)

        val action = when (shapeTool) {
            is LineTool -> {
                val line = ActionFactory.newAction(DrawingActionLine::class.java) as DrawingActionLine
                shapeTool.action = line
                line
            }
            is ArrowTool -> {
                val arrow = ActionFactory.newAction(DrawingActionArrow::class.java) as DrawingActionArrow
                shapeTool.action = arrow
                arrow
            }
            is OvalTool -> {
                val oval = ActionFactory.newAction(DrawingActionOval::class.java) as DrawingActionOval
                shapeTool.action = oval
                oval
            }
            is CircleTool -> {
                val circle = ActionFactory.newAction(DrawingActionCircle::class.java) as DrawingActionCircle
                shapeTool.action = circle
                circle
            }
            is RectangleTool -> {
                val rectangle = ActionFactory.newAction(DrawingActionRectangle::class.java) as DrawingActionRectangle
                shapeTool.action = rectangle
                rectangle
            }
            is TriangleTool -> {
                val triangle = ActionFactory.newAction(DrawingActionTriangle::class.java) as DrawingActionTriangle
                shapeTool.action = triangle
                triangle
            }
            is PathDataTool -> {
                // A path tool without a template shows nothing.
                val template = shapeTool.template ?: return
                val shape = DrawingActionPathShape(template)
                shapeTool.action = shape
                shape
            }
        }
        action.paint = paint

        // Path shapes are always stroked; other shapes are filled when the stored style index
        // equals FILL's ordinal and stroked otherwise. Stroke width here is not scaled by zoom.
        if (action is DrawingActionPathShape) {
            paint.style = Paint.Style.STROKE
        } else {
            val isFillStyle = settings.shapeStrokeStyleIndex == Paint.Style.FILL.ordinal
            paint.style = if (isFillStyle) Paint.Style.FILL else Paint.Style.STROKE
        }

        paint.xfermode = null
        paint.strokeWidth = settings.shapeStrokeWidth.toFloat()
        paint.color = settings.shapeColor
        showShapeBox(action, false)
    }

    /**
     * An open shape editor is reused: the target of its previous action gets updateMovedAction
     * with false first, then the editor is reset to the new action. Otherwise a new editor is
     * created with the current matrices and ratio and added full size.
     */
    private fun showShapeBox(
        drawingActionShape: DrawingActionShape,
        isCopy: Boolean
    ): FragmentDrawingBinding? {
        binding?.apply {
            val context = context ?: return@apply
            draggableActionsContainer.visibility = VISIBLE

            if (draggableShapeView != null) {
                if (draggableShapeView!!.action.targetId != null) {
                    if (drawList.updateMovedAction(
                            draggableShapeView!!.action.targetId!!,
                            false
                        )
                    ) {
                        invalidateUi()
                    }
                }
                draggableShapeView!!.resetShapeAction(drawingActionShape, isCopy)
                return binding
            }

            val shapeView = DraggableShapeView(context, drawingActionShape, isCopy, ratio)
            draggableShapeView = shapeView
            shapeView.setMatrices(drawingView.drawMatrix, drawingView.invertMatrix)
            shapeView.listener = object : DraggableShapeView.Listener {

                override fun onShow(
                    view: DraggableShapeView,
                    shapeAction: DrawingActionShape
                ) {
                    listener?.onBeforeApply()
                }

                override fun onScaleStart(handler: TouchHandler) {
                    drawingView.onScaleStart(handler)
                }

                override fun onScaleMove(handler: TouchHandler) {
                    drawingView.onScaleMove(handler)
                }

                override fun onScaleFinish() {
                    drawingView.onScaleFinish()
                }

                override fun dragStarted() {
                    if (shapeAutoApplyEnabled) {
                        commitDraggableShape()
                        viewModel.resetActiveTool()
                    }
                }

                // Cancelling an edit of an existing shape records a delete of the original before
                // clearing the editor.
                override fun onCancel() {
                    shapeView.action.targetId?.let {
                        addDeleteAction(it)
                    }
                    shapeView.resetAction()
                    viewModel.resetActiveTool()
                }

                override fun onCopy() {
                    // The copy is taken before commitDraggableShape resets the editor's action. It
                    // is then shifted by copyTranslationSize on both axes at scale 1 and marked as
                    // dragged so it can be committed later.
                    val action = shapeView.action.copy()
                    commitDraggableShape()
                    action.transform(copyTranslationSize, copyTranslationSize, 1f)
                    action.isDragStarted = true
                    drawingViewListener.showShapeBox(action)
                }

                // Delegates to the host's onBeforeApply; without a host the tap is not consumed.
                override fun onSingleTapUp(): Boolean {
                    if (listener != null) {
                        return listener!!.onBeforeApply()
                    }
                    return false
                }

                override fun onApply() {
                    commitDraggableShape()
                    viewModel.resetActiveTool()
                }

                override fun onOpenColorPicker(shapeColor: Int, style: Paint.Style) {
                    val supportFragmentManager = parentFragmentManager
                    // Opens the colour picker in the board container with the shape's current
                    // colour and style.
                    val newInstance = ColorPickerDialog.newInstance(2, shapeColor, style)
                    this@DrawingFragment.navigate(
                        R.id.board_fragment_container,
                        newInstance,
                        supportFragmentManager,
                        true
                    )
                }
            }

            val params = FrameLayout.LayoutParams(-1, -1)
            draggableActionsContainer.addView(shapeView, params)
        }
        return binding
    }

    private fun removeShapeBox(): FragmentDrawingBinding? {
        binding?.apply {
            if (draggableShapeView != null) {
                draggableActionsContainer.removeView(draggableShapeView)
                draggableShapeView = null
            }
        }
        return binding
    }

    /**
     * Prefers the locally stored image file when it exists, otherwise the image URL. With neither,
     * the tool is not changed; drawingId must be set when a file name is present.
     */
    internal fun setImageToolAsActive(imageAction: DrawingActionUrlImage) {
        val imageFileName = imageAction.imageFileName
        if (imageFileName != null) {
            val fileManager = FileManager.getInstance(requireContext())
            val imageFile = fileManager.getImageAction(
                imageAction.drawingId!!,
                imageFileName
            )
            if (imageFile.exists()) {
                val imageUri = Uri.fromFile(imageFile)
                setImageToolAsActive(imageUri, imageAction)
                return
            }
        }

        val imageUrl = imageAction.imageUrl
        if (imageUrl != null) {
            val imageUri = Uri.parse(imageUrl)
            setImageToolAsActive(imageUri, imageAction)
            return
        }
    }

    private fun setImageToolAsActive(
        imageUri: Uri,
        imageAction: DrawingActionUrlImage
    ) {
        this.viewModel.activeTool = ImageTool(imageUri, imageAction, true)
    }

    private fun setGraphToolAsActive(
        graphAction: DrawingActionGraph
    ) {
        this.viewModel.activeTool = GraphTool(graphAction, true)
    }

    /**
     * Starts a fresh image action and stores it on the tool, so a later activation of the same
     * tool reopens this action.
     */
    private fun showImageBox(tool: ImageTool) {
        val imageAction = DrawingActionUrlImage(false)
        tool.action = imageAction
        showImageBox(imageAction, tool.imageUri)
    }

    /**
     * An open image editor is reused: the target of its old action gets updateMovedAction with
     * false, then it takes the new action and loads the uri. A failed load shows a toast and
     * resets the tool.
     */
    private fun showImageBox(
        imageAction: DrawingActionUrlImage, imageUri: Uri
    ): FragmentDrawingBinding? {
        binding?.apply {
            val context = context ?: return@apply
            draggableActionsContainer.visibility = VISIBLE

            if (currentDraggableView is EditUrlImageView) {
                val draggableImageView = currentDraggableView as EditUrlImageView
                if (draggableImageView.action.targetId != null) {
                    if (drawList.updateMovedAction(draggableImageView.action.targetId!!, false)) {
                        invalidateUi()
                    }
                }
                draggableImageView.resetAction(imageAction)
                draggableImageView.loadImage(imageUri)
                return binding
            }

            val draggableImageView = EditUrlImageView(context, imageAction)
            draggableImageView.errorListener = object : EditImageView.ErrorListener {
                override fun onLoadImageFailed() {
                    showToast(R.string.error_file_not_found)
                    this@DrawingFragment.viewModel.resetActiveTool()
                }
            }
            draggableImageView.actionListener = EditUrlImageActionListener(draggableImageView)
            draggableImageView.loadImage(imageUri)
            setCurrentDraggableView(draggableImageView)
        }
        return binding
    }

    /**
     * Text size comes straight from settings, unscaled. The font is applied after the box is
     * created or reset, since draggableTextView is only set by showTextBox.
     */
    private fun showTextBox(tool: TextTool) {
        view ?: return
        val paint = Paint()
        DrawingUtils.initializePaintDefaults(paint)
        paint.xfermode = null
        paint.setColor(settings.textColor)
        paint.setTextSize(settings.textSize.toFloat())

        val action = ActionFactory.newAction(DrawingActionText::class.java) as DrawingActionText
        action.paint = paint
        tool.action = action
        showTextBox(action, false)

        val typeface = settings.textFont
        draggableTextView?.updateTextFontStyle(typeface)
    }

    private fun showTextBox(actionText: DrawingActionText, isCopy: Boolean): FragmentDrawingBinding? {
        binding?.apply {
            val context = context ?: return@apply
            draggableActionsContainer.visibility = VISIBLE

            if (draggableTextView != null) {
                if (draggableTextView!!.getAction().targetId != null) {
                    if (drawList.updateMovedAction(
                            draggableTextView!!.getAction().targetId!!,
                            false
                        )
                    ) {
                        invalidateUi()
                    }
                }
                draggableTextView!!.resetAction(actionText, isCopy)
                return binding
            }

            draggableTextView = DraggableTextView(context, actionText, isCopy, ratio)
            draggableTextView!!.setMatrices(drawingView.drawMatrix, drawingView.invertMatrix)
            // The listener gets the binding, the fragment and the text view wrapped in a
            // Ref.ObjectRef.
            draggableTextView!!.listener = TextBoxListener(this, this@DrawingFragment, Ref.ObjectRef<DraggableTextView>().also { it.element = draggableTextView!! })

            val params = FrameLayout.LayoutParams(-1, -1)
            draggableActionsContainer.addView(draggableTextView, params)
        }
        return binding
    }

    private fun removeTextBox(): FragmentDrawingBinding? {
        binding?.apply {
            if (draggableTextView != null) {
                draggableActionsContainer.removeView(draggableTextView)
                draggableTextView = null
            }
        }
        return binding
    }

    private fun showFormulaBox(tool: FormulaTool) {
        view ?: return
        val paint = Paint()
        DrawingUtils.initializePaintDefaults(paint)
        paint.xfermode = null
        paint.setColor(settings.formulaColor)

        val action = ActionFactory.newAction(DrawingActionFormula::class.java)
            as DrawingActionFormula
        action.paint = paint
        tool.action = action
        showFormulaBox(action, false)
    }

    /**
     * Follows the same reuse-or-create pattern as the text box, with no ratio passed to the new
     * view.
     */
    private fun showFormulaBox(
        formulaAction: DrawingActionFormula,
        isCopy: Boolean
    ): FragmentDrawingBinding? {
        binding?.apply {
            val context = context ?: return@apply
            draggableActionsContainer.visibility = VISIBLE

            if (draggableFormulaView != null) {
                if (draggableFormulaView!!.action.targetId != null) {
                    if (drawList.updateMovedAction(
                            draggableFormulaView!!.action.targetId!!,
                            false
                        )
                    ) {
                        invalidateUi()
                    }
                }
                draggableFormulaView!!.resetAction(formulaAction, isCopy)
                return binding
            }

            draggableFormulaView = DraggableFormulaView(context, formulaAction, isCopy)
            draggableFormulaView!!.setMatrices(drawingView.drawMatrix, drawingView.invertMatrix)
            draggableFormulaView!!.listener = 
                FormulaBoxListener(Ref.ObjectRef<DraggableFormulaView>().also { it.element = draggableFormulaView!! }, this@DrawingFragment, this)
            

            val params = FrameLayout.LayoutParams(-1, -1)
            draggableActionsContainer.addView(draggableFormulaView, params)
        }
        return binding
    }

    private fun removeFormulaBox(): FragmentDrawingBinding? {
        binding?.apply {
            if (draggableFormulaView != null) {
                draggableActionsContainer.removeView(draggableFormulaView)
                draggableFormulaView = null
            }
        }
        return binding
    }

    private fun showGraphBox(tool: GraphTool) {
        val graphAction = DrawingActionGraph(false)
        tool.action = graphAction
        showGraphBox(graphAction)
    }

    /**
     * Same as the image box, but no image is loaded when the view is created.
     */
    private fun showGraphBox(graphAction: DrawingActionGraph): FragmentDrawingBinding? {
        binding?.apply {
            val context = context ?: return@apply
            draggableActionsContainer.visibility = VISIBLE

            if (currentDraggableView is EditGraphImageView) {
                val draggableGraphView = currentDraggableView as EditGraphImageView
                if (draggableGraphView.action.targetId != null) {
                    if (drawList.updateMovedAction(draggableGraphView.action.targetId!!, false)) {
                        invalidateUi()
                    }
                }
                draggableGraphView.resetAction(graphAction)
                return binding
            }

            val draggableImageView = EditGraphImageView(context, graphAction)
            draggableImageView.errorListener = object : EditImageView.ErrorListener {
                override fun onLoadImageFailed() {
                    showToast(R.string.error_file_not_found)
                    this@DrawingFragment.viewModel.resetActiveTool()
                }
            }
            draggableImageView.actionListener = EditGraphImageActionListener(draggableImageView)
            setCurrentDraggableView(draggableImageView)
        }
        return binding
    }

    private fun showUserPointerDotView() {
        val pointerDotAction = ActionFactory.newAction(DrawingActionPointDot::class.java) as DrawingActionPointDot
        showUserPointerDotView(pointerDotAction)
    }

    private fun showUserPointerDotView(pointDot: DrawingActionPointDot): FragmentDrawingBinding? {
        binding?.apply {
            LogUtils.log("Show user pointer view", DrawingFragment::class.java)
            if (draggablePointerView.visibility != VISIBLE) {
                draggablePointerView.visibility = VISIBLE
            }
            draggablePointerView.setUserPointDotAction(pointDot)
            return binding
        }
        return null
    }

    /**
     * The container holds other users' pointers too, so it is hidden only when no child views
     * remain.
     */
    private fun removeUserPointerDotView(): FragmentDrawingBinding? {
        binding?.apply {
            LogUtils.log("Remove user pointer view", DrawingFragment::class.java)
            draggablePointerView.removeUserPointDotAction()
            if (draggablePointerView.childCount == 0) {
                draggablePointerView.visibility = GONE
            }
            return binding
        }
        return null
    }

    /**
     * Incoming points are mapped through the draw matrix before display. addPointDotActionOrUpdate
     * means repeated updates for the same pointer do not stack.
     */
    fun addPointerDotAction(actionPointDot: DrawingActionPointDot): FragmentDrawingBinding? {
        binding?.apply {
            if (draggablePointerView.visibility != VISIBLE) {
                LogUtils.log("Show pointers container", DrawingFragment::class.java)
                draggablePointerView.visibility = VISIBLE
            }
            actionPointDot.invertPoints(drawingView.drawMatrix)
            draggablePointerView.addPointDotActionOrUpdate(actionPointDot)
            return binding
        }
        return null
    }

    fun removePointerDotAction(actionPointDot: DrawingActionPointDot): FragmentDrawingBinding? {
        binding?.apply {
            // Looks the dot up by id, which must be non-null.
            draggablePointerView.removePointDotAction(actionPointDot.id!!)
            if (draggablePointerView.childCount == 0 && draggablePointerView.visibility == VISIBLE) {
                LogUtils.log("Hide pointers container", DrawingFragment::class.java)
                draggablePointerView.visibility = GONE
            }
            return binding
        }
        return null
    }

    fun removeAllPointerDotActions(): FragmentDrawingBinding? {
        binding?.apply {
            draggablePointerView.removePointers()
            if (draggablePointerView.childCount == 0) {
                draggablePointerView.visibility = GONE
            }
            return binding
        }
        return null
    }

    /**
     * Commits and closes every open editor whose type differs from the new tool's; editors of the
     * same type stay open so the show methods can reuse them. The container is then hidden, and
     * any show method that follows makes it visible again.
     */
    private fun applyDraggableAction(exceptThisTool: Tool): FragmentDrawingBinding? {
        binding?.apply {
            if (currentDraggableView is EditUrlImageView && exceptThisTool !is ImageTool) {
                commitDraggableImage()
                removeCurrentDraggableView()
            }
            if (currentDraggableView is EditGraphImageView && exceptThisTool !is GraphTool) {
                commitDraggableGraph()
                removeCurrentDraggableView()
            }
            if (draggableShapeView != null && exceptThisTool !is ShapeTool<*>) {
                commitDraggableShape()
                removeShapeBox()
            }
            if (draggableTextView != null && exceptThisTool !is TextTool) {
                commitDraggableText()
                removeTextBox()
            }
            if (draggableFormulaView != null && exceptThisTool !is FormulaTool) {
                commitDraggableFormula()
                removeFormulaBox()
            }
            if (exceptThisTool !is PointerTool) {
                if (draggablePointerView.isUserPointDotActive()) {
                    removeUserPointerDotView()
                }
            }
            draggableActionsContainer.visibility = GONE
        }
        return binding
    }

    /**
     * A non-null tool commits open editors; null discards them and the in-progress stroke. Marker,
     * highlighter and erase return straight after setting the paint. Tools that already carry an
     * action reopen it, which is how copies and edits are shown.
     */
    private fun setActiveTool(tool: Tool?): FragmentDrawingBinding? {
        binding?.apply {
            if (tool != null) {
                applyDraggableAction(tool)
            } else {
                cancelCurrentAction()
            }
            drawingView.setSelectActionModeEnabled(tool is SelectTool)
            // PointerTool, MarkerTool, HighlighterTool and EraseTool are compared as single
            // instances, not by type.
            if (tool == PointerTool) {
                showUserPointerDotView()
            } else if (tool == MarkerTool) {
                return showMarker()
            } else if (tool == HighlighterTool) {
                return showHighlighter()
            } else if (tool == EraseTool) {
                return showErase()
            } else if (tool is ShapeTool<*>) {
                showShapeBox(tool)
            } else if (tool is GraphTool) {
                val graphAction = tool.action
                if (graphAction != null) {
                    showGraphBox(graphAction)
                } else {
                    showGraphBox(tool)
                }
            } else if (tool is FormulaTool) {
                val formulaAction = tool.action
                if (formulaAction != null) {
                    showFormulaBox(formulaAction, tool.isCopy)
                } else {
                    showFormulaBox(tool)
                }
            } else if (tool is TextTool) {
                val textAction = tool.action
                if (textAction != null) {
                    showTextBox(textAction, tool.isCopy)
                } else {
                    showTextBox(tool)
                }
            } else if (tool is ImageTool) {
                val imageAction = tool.action
                if (imageAction != null) {
                    showImageBox(imageAction, tool.imageUri)
                } else {
                    showImageBox(tool)
                }
            }
        }
        return binding
    }

    private fun cancelCurrentAction(): FragmentDrawingBinding? {
        binding?.apply {
            cancelDraggableActions()
            drawingView.cancelCurrentAction()
        }
        return binding
    }

    /**
     * Returns false for the page already shown, without a context, or when the page cannot be
     * found. Only before any page is loaded does a missing page fall back to the first page. On
     * success the analytics properties are updated, then the page is sized and its actions
     * reloaded.
     */
    fun changePage(activePageNumber: Int): Boolean {
        if (activePageNumber == currentPageNumber) {
            return false
        }
        context ?: return false
        var page = pageManager!!.getBoardPage(drawingId, activePageNumber)
        if (page == null) {
            LogUtils.logException(IllegalArgumentException("Page not found. page number = $activePageNumber"))
            if (currentPageNumber == -1) {
                val pages = PageManager.getPages(drawingId)
                if (pages.isNotEmpty()) {
                    page = pages[0]
                }
            }
        }
        if (page == null) {
            return false
        } else {
            currentPageNumber = page.number
            BoardProperties.pageNumber = page.number
            BoardProperties.pageCount = PageManager.getPages(drawingId).size
        }
        setPage(page)
        reloadPageActions()
        return true
    }

    /**
     * Uses the page's own size when both dimensions are stored, else the board's display metrics.
     * The ratio, thumbnail bitmaps, mini map and drawing view page size are all derived from that
     * size; thumbnail bitmaps must exist after initThumbnailBitmaps or the !! operators throw.
     */
    private fun setPage(boardPage: PageEntity): FragmentDrawingBinding? {
        binding?.apply {
            val pageWidth: Int
            val pageHeight: Int
            if (boardPage.width != null && boardPage.height != null) {
                pageWidth = boardPage.width!!
                pageHeight = boardPage.height!!
            } else {
                pageWidth = boardDisplayMetrics.widthPixels
                pageHeight = boardDisplayMetrics.heightPixels
            }
            calculateRatio(pageWidth, pageHeight)
            LogUtils.log(this@apply, "calculateRatio = ${viewModel.ratio.value}")
            viewModel.initThumbnailBitmaps(pageWidth, pageHeight)
            miniMapView.setBitmaps(
                viewModel.thumbnailForegroundBitmap!!,
                viewModel.thumbnailBackgroundBitmap!!
            )
            miniMapView.updateDimensions(
                drawingView.width, drawingView.height, pageWidth, pageHeight
            )
            drawingView.setPageSizes(pageWidth, pageHeight)
            drawingView.setThumbnailBitmaps(
                viewModel.thumbnailBackgroundBitmap!!,
                viewModel.thumbnailForegroundBitmap!!,
                viewModel.thumbnailForegroundCacheBitmap!!
            )
            drawingView.setBackgroundType(
                boardPage.backgroundType,
                boardPage.getUsedColor()
            )
        }
        return binding
    }

    private fun initDrawingView(): FragmentDrawingBinding? {
        binding?.apply {
            drawingView.listener = drawingViewListener
            // The label is a format string that receives the zoom percentage.
            drawingView.scaleListener = scaleChangedListener(getString(R.string.board_scale_factor))
            drawingView.setDrawList(drawList)
            drawingView.setDrawingEnabled(drawingEnabled)
            // The background action is created here, before initPage writes the page colour into
            // it.
            backgroundAction = (ActionFactory.newAction(
                ChangeBackgroundAction::class.java
            )) as ChangeBackgroundAction
            backgroundAction!!.setGridColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background_dash_color
                )
            )
            drawingView.setBackgroundAction(backgroundAction!!, boardDisplayMetrics)
            // The view has no size until laid out, so full-size bitmaps are created on the first
            // layout with a non-zero width and height. The listener then removes itself, so this
            // runs once per view.
            drawingView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

                override fun onLayoutChange(
                    view: View?, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    val drawingView = view as? DrawingView ?: return
                    val width = drawingView.width
                    val height = drawingView.height
                    if (width == 0 || height == 0) {
                        return
                    }
                    viewModel.initPageBitmaps(width, height)
                    drawingView.setDrawBitmaps(
                        viewModel.backgroundBitmap!!,
                        viewModel.foregroundBitmap!!,
                        viewModel.foregroundCacheBitmap!!
                    )
                    miniMapView.updateDimensions(
                        width, height,
                        drawingView.pageWidth, drawingView.pageHeight
                    )
                    drawingView.removeOnLayoutChangeListener(this)
                }
            })
        }
        return binding
    }

    /**
     * Picks the page from the last page action, then the current page number, then the first page.
     * With no pages it logs and returns, leaving the canvas empty.
     */
    private fun initPage() {
        var boardPage = ActionManager.getLastActivePageAction(drawingId)
            ?.let { pageManager!!.getBoardPage(drawingId, it.pageNumber!!) }
        if (boardPage == null) {
            if (currentPageNumber != -1) {
                boardPage = pageManager!!.getBoardPage(drawingId, currentPageNumber)
            }
        }
        if (boardPage == null) {
            val pages = PageManager.getPages(drawingId)
            if (pages.isNotEmpty()) {
                boardPage = pages[0]
            } else {
                LogUtils.logException(
                    IllegalArgumentException("Pages not found. drawingId = $drawingId")
                )
                return
            }
        }
        setPage(boardPage)
        // A new page reloads actions from storage. The same page, as after the view is recreated
        // with the retained instance, reuses the lists already held and only rebuilds drawList
        // from them.
        if (currentPageNumber != boardPage.number) {
            currentPageNumber = boardPage.number
            BoardProperties.pageNumber = boardPage.number
            BoardProperties.pageCount = PageManager.getPages(drawingId).size
            reloadPageActions()
        } else {
            drawList.resetList(uploadedActions, notUploadedActions)
            invalidateUi()
            listener?.onActionsReloaded()
        }
        // A stored colour string wins over the numeric background colour.
        if (boardPage.color.isNullOrEmpty()) {
            backgroundAction?.backgroundColor = boardPage.backgroundColor ?: -1
        } else {
            backgroundAction?.color = boardPage.color
        }
    }

    private fun scaleChangedListener(label: String) = object : DrawingView.ScaleListener {
        override fun onScaleBegin(scaleFactor: Float) {
            binding?.zoomInfoLabel?.visibility = VISIBLE
            binding?.miniMapView?.show()
        }

        override fun onScale(transX: Float, transY: Float, scaleFactor: Float) {
            BoardProperties.zoomLevel = scaleFactor
            binding?.miniMapView?.updateFocus(transX, transY, scaleFactor)
            // A scale factor of 1.25 shows as 125 in the label.
            binding?.zoomInfoLabel?.text = String.format(label, (100 * scaleFactor).toInt())
        }

        override fun onScaleEnd(scaleFactor: Float) {
            binding?.zoomInfoLabel?.visibility = GONE
            binding?.miniMapView?.hide()
        }
    }

    /**
     * Refills both lists from ActionManager. With invalidate, drawList is rebuilt and the target
     * of any open editor is marked true through updateMovedAction. The session consumers are
     * attached only here, so session events reach this fragment once a page has loaded this way.
     */
    private fun reloadPageActions(invalidate: Boolean = true) {
        uploadedActions.clear()
        notUploadedActions.clear()
        ActionManager.getPageActions(
            drawingId,
            currentPageNumber, uploadedActions, notUploadedActions
        )
        if (invalidate) {
            drawList.resetList(uploadedActions, notUploadedActions)
            getCurrentAction()?.targetId?.let { targetActionId ->
                drawList.updateMovedAction(targetActionId, true)
            }
            sessionTaskExecutor.sessionManager.actionConsumer = actionConsumer
            sessionTaskExecutor.sessionManager.temporaryActionConsumer = temporaryActionConsumer
            invalidateUi()
            listener?.onActionsReloaded()
        }
    }

    /**
     * Restores the action before use. While local actions are pending, insertAction is given both
     * lists instead of a plain append, so the received action is placed relative to the unsent
     * ones.
     */
    private fun addReceivedAction(action: Action) {
        action.restore()
        uploadedActions.add(action)
        if (notUploadedActions.isNotEmpty()) {
            drawList.insertAction(uploadedActions, notUploadedActions)
        } else {
            drawList.appendAction(action)
        }
        invalidateUi()
        listener?.onActionsUpdated()
    }

    /**
     * Adds the action to the uploaded list and drops the first pending entry with the same id;
     * with no match it is still added.
     */
    private fun markActionUploaded(action: Action) {
        if (action.pageNumber == currentPageNumber) {
            uploadedActions.add(action)
            for (i in notUploadedActions.indices) {
                if (notUploadedActions[i].id == action.id) {
                    notUploadedActions.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * Searches from the newest entry and replaces only the first uploaded action with the same id.
     * Pending actions are not searched, and the page redraws only if drawList reports a
     * replacement.
     */
    private fun resetAndRedrawAction(resetAction: DrawingAction) {
        for (i in uploadedActions.indices.reversed()) {
            val action = uploadedActions[i]
            if (resetAction.id == action.id) {
                uploadedActions[i] = resetAction
                if (drawList.replaceAction(resetAction)) {
                    invalidateUi()
                }
                break
            }
        }
    }

    fun getCurrentPageNumber(): Int = currentPageNumber

    /**
     * The view's stroke is detached before transformAction, appended to drawList and then saved,
     * so the next touch starts a new stroke.
     */
    internal fun commitFreeLine(): FragmentDrawingBinding? {
        binding?.apply {
            val freeLine = drawingView.currentAction
            if (freeLine != null) {
                drawingView.resetAction()
                drawingView.transformAction(freeLine)
                drawList.appendAction(freeLine)
                drawingView.invalidate()
                saveAction(freeLine)
                listener?.onActionsUpdated()
            }
        }
        return binding
    }

    private fun commitDraggableImage() {
        if (currentDraggableView is EditUrlImageView) {
            val draggableImageView = currentDraggableView as EditUrlImageView
            val imageAction = draggableImageView.action
            // Actions where isIdeal() is true are not committed, and the editor keeps them.
            if (imageAction.isIdeal()) {
                return
            }
            draggableImageView.resetAction()
            // A new image without a file name is sent with its uri through saveImageAction, and an
            // immutable ARGB_8888 copy of the shown bitmap is kept as a temporary drawable so it
            // can be drawn independently of the editor's bitmap. An image that already has a file
            // is saved like any action.
            if (imageAction.imageFileName == null) {
                val imageUri = draggableImageView.imageUri ?: return
                saveImageAction(imageAction, imageUri)
                draggableImageView.getImage()?.let { drawable ->
                    if (drawable is BitmapDrawable) {
                        val bitmap = drawable.bitmap
                        val tempDrawable = BitmapDrawable(
                            this.resources,
                            bitmap.copy(Bitmap.Config.ARGB_8888, false)
                        )
                        imageAction.tempImageDrawable = tempDrawable
                    }
                }
            } else {
                saveAction(imageAction)
            }
            drawList.appendAction(imageAction)
            invalidateUi()
            listener?.onActionsUpdated()
        }
    }

    private fun commitDraggableGraph(): FragmentDrawingBinding? {
        binding?.apply {
            if (currentDraggableView is EditGraphImageView) {
                val draggableGraphView = currentDraggableView as EditGraphImageView
                val imageAction = draggableGraphView.action
                if (imageAction.isIdeal()) {
                    return binding
                }
                draggableGraphView.resetAction()
                // A graph without a file keeps a bitmap copy like images do, but it is always sent
                // through saveAction after being appended.
                if (imageAction.imageFileName == null) {
                    draggableGraphView.getImage()?.let { drawable ->
                        if (drawable is BitmapDrawable) {
                            val bitmap = drawable.bitmap
                            val tempDrawable = BitmapDrawable(
                                this@DrawingFragment.resources,
                                bitmap.copy(Bitmap.Config.ARGB_8888, false)
                            )
                            imageAction.tempImageDrawable = tempDrawable
                        }
                    }
                }
                drawList.appendAction(imageAction)
                drawingView.invalidate()
                saveAction(imageAction)
                listener?.onActionsUpdated()
            }
        }
        return binding
    }

    private fun commitDraggableShape(): FragmentDrawingBinding? {
        binding?.apply {
            // Only shapes that have been dragged are committed, and not when isIdeal is true.
            if (draggableShapeView != null && draggableShapeView!!.isDragStarted) {
                val action = draggableShapeView!!.action
                if (action.isIdeal) {
                    return binding
                }
                draggableShapeView!!.resetAction()
                drawList.appendAction(action)
                drawingView.invalidate()
                saveAction(action as Action)
                listener?.onActionsUpdated()
            }
        }
        return binding
    }

    internal fun commitDraggableText(): FragmentDrawingBinding? {
        binding?.apply {
            if (draggableTextView != null && draggableTextView!!.isDragStarted) {
                val action: DrawingActionText = draggableTextView!!.getAction()
                // A null or empty text commits nothing and leaves the editor as is.
                if (action.text == null || action.text!!.isEmpty()) {
                    return binding
                }
                draggableTextView!!.resetAction()
                drawList.appendAction(action)
                drawingView.invalidate()
                saveAction(action)
                listener?.onActionsUpdated()
            }
        }
        return binding
    }

    internal fun commitDraggableFormula(): FragmentDrawingBinding? {
        binding?.apply {
            if (draggableFormulaView != null) {
                val action: DrawingActionFormula = draggableFormulaView!!.action
                // A formula needs non-empty LaTeX and a started drag. Unlike text, it is saved
                // before being appended to drawList.
                if (action.latex == null || action.latex!!.isEmpty()) {
                    return binding
                }
                if (!action.isDragStarted) {
                    return binding
                }
                draggableFormulaView!!.resetAction()
                saveAction(action)
                drawList.appendAction(action)
                drawingView.invalidate()
                listener?.onActionsUpdated()
            }
        }
        return binding
    }

    /**
     * Stamps the board and current page and tracks the action as pending until onUploaded arrives.
     * requireActivity throws if the fragment is detached.
     */
    private fun saveAction(freeLine: Action) {
        freeLine.drawingId = drawingId
        freeLine.pageNumber = currentPageNumber
        notUploadedActions.add(freeLine)
        SessionTaskExecutor
            .getInstance(requireActivity().application)
            .saveAndSendAction(freeLine)
    }

    private fun saveImageAction(imageAction: DrawingActionUrlImage, imageUri: Uri) {
        imageAction.drawingId = drawingId
        imageAction.pageNumber = currentPageNumber
        notUploadedActions.add(imageAction)
        SessionTaskExecutor
            .getInstance(requireActivity().application)
            .saveAndSendImageAction(imageAction, imageUri)
    }

    private fun invalidateUi(): FragmentDrawingBinding? {
        binding?.drawingView?.invalidate()
        return binding
    }

    fun setDrawingEnabled(enabled: Boolean): FragmentDrawingBinding? = binding?.apply {
        drawingEnabled = enabled
        drawingView.setDrawingEnabled(enabled)
    }

    /**
     * A size of 10 at zoom 1.5 gives 15; binding!! means this needs the view.
     */
    internal fun getScaledSize(size: Float) = size * binding!!.drawingView.zoom

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * True only while connected and the session's board is this one, so pointers are never sent to
     * another board's session.
     */
    private fun isSessionCreated(): Boolean {
        return sessionTaskExecutor.isSessionConnected() &&
                sessionTaskExecutor.getSessionBoardId() == drawingId
    }

    private fun recycleBitmaps() {
        binding?.apply {
            LogUtils.log(this, "Releasing drawing bitmaps")
            viewModel.recycle()
            drawingView.releaseBitmaps()
            miniMapView.releaseBitmaps()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must come from newInstance; without them creation fails at once.
        val arguments = arguments
            ?: throw NullPointerException("Arguments must be passed create this fragment with newInstance()")
        drawingId = arguments.getLong(ARG_DRAWING_ID)
        shapeAutoApplyEnabled = settings.isShapeAutoApplyEnabled
        viewModel = ViewModelProviders.of(requireActivity()).get(BoardViewModel::class.java)
        viewModel.activeToolLive.observe(this, activeToolObserver)
        val serializedDisplayMetrics = DrawingManager.getBoard(drawingId)?.serializedDisplayMetrics
        // The board must exist with stored display metrics, or the !! operators throw during
        // creation.
        boardDisplayMetrics = decodeToObject(
            serializedDisplayMetrics!!,
            DisplayMetricsModel.serializer(),
            defaultJsonConfiguration
        )!!.toDisplayMetrics()
        // Retaining the instance keeps drawList, the action lists and the page number across
        // activity recreation, which initPage relies on when the page is unchanged.
        retainInstance = true
        sessionTaskExecutor = SessionTaskExecutor.getInstance(requireActivity().application)
        sessionTaskExecutor.addObserver(this, sessionObs)
        copyTranslationSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            requireContext().resources.displayMetrics
        )
        drawList = DrawList(requireActivity().application).apply {
            listener = drawListListener
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // PageManager is created here; onAttach runs before onCreate, so it exists when pages are
        // first looked up.
        pageManager = PageManager(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentDrawingBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The drawing view must be initialised before initPage, since setPage configures it. The
        // active tool is applied last so its editor is rebuilt on the new view.
        initDrawingView()
        initPage()
        binding?.draggablePointerView!!.scaleListener = object : DraggablePointerView.ScaleListener {
            override fun onScaleStart(handler: TouchHandler) {
                binding?.drawingView?.onScaleStart(handler)
            }

            override fun onScaleMove(handler: TouchHandler) {
                binding?.drawingView?.onScaleMove(handler)
            }

            override fun onScaleFinish() {
                binding?.drawingView?.onScaleFinish()
            }
        }
        binding?.draggablePointerView?.userPointerListener = userPointerListener

        setActiveTool(this.viewModel.activeTool)
    }

    /**
     * Drops editor references so a recreated view builds fresh editors instead of reusing ones
     * attached to the old hierarchy.
     */
    override fun onDestroyView() {
        currentDraggableView = null
        draggableShapeView = null
        draggableFormulaView = null
        draggableTextView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        drawList.release()
        // Consumers are detached only if the session still belongs to this board, so another
        // board's consumers are left alone.
        if (sessionTaskExecutor.getSessionBoardId() == drawingId) {
            sessionTaskExecutor.sessionManager.actionConsumer = null
            sessionTaskExecutor.sessionManager.temporaryActionConsumer = null
        }
        recycleBitmaps()
    }

    fun setFormulaInput(formula: String) {
        draggableFormulaView?.setFormula(formula)
    }

    /**
     * Only an open graph editor receives the state; otherwise the call does nothing.
     */
    fun setGraphState(graphState: JSONObject, base64Image: String) {
        val currentDraggableView =
            if (currentDraggableView is EditGraphImageView) {
                this.currentDraggableView as EditGraphImageView
            } else {
                null
            }
        currentDraggableView?.setGraphState(graphState, base64Image)
    }

    interface Listener {
        fun onShowEditFormula(formula: String?, color: Int)
        fun onShowEditGraph(graphState: JSONObject?)
        /**
         * The returned value becomes the shape editor's single-tap result.
         */
        fun onBeforeApply(): Boolean
        fun onActionsUpdated()
        fun onActionsReloaded()
    }

    companion object {
        private const val ARG_DRAWING_ID = "arg.drawing_id"
        const val HIGHLIGHTER_DEFAULT_ALPHA = 102

        fun newInstance(drawingId: Long): DrawingFragment {
            val fragment = DrawingFragment()
            val bundle = Bundle()
            bundle.putLong(ARG_DRAWING_ID, drawingId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Handles the buttons of the URL image editor.
     */
    private inner class EditUrlImageActionListener(
        val editImageView: EditUrlImageView
    ) : EditImageView.ActionListener {

        override fun onCopy() {
            LogUtils.log("Copy image clicked.", DrawingFragment::class.java)
            // Shifts the copy by copyTranslationSize. A copy with a URL or file name is reopened
            // through the file-or-URL lookup. A local image not yet saved reuses the editor's uri,
            // and without one nothing is copied. The original is committed in both cases.
            val copyImageAction = editImageView.action.copy()
            copyImageAction.transform(copyTranslationSize, copyTranslationSize, 1f)
            copyImageAction.isDragStarted = true
            if (copyImageAction.imageUrl != null || copyImageAction.imageFileName != null) {
                commitDraggableImage()
                setImageToolAsActive(copyImageAction)
            } else {
                val imageUri = editImageView.imageUri ?: return
                commitDraggableImage()
                setImageToolAsActive(imageUri, copyImageAction)
            }
        }

        override fun onEdit() {
            LogUtils.log("Edit image clicked.", DrawingFragment::class.java)

            activity?.let { activity ->
                var imageUri = editImageView.imageUri ?: return

                // Non-file uris are copied into the temp image action file first; if the copy
                // fails, editing stops silently. The FileProvider authority must match the one the
                // app declares, or getUriForFile throws.
                if (imageUri.scheme != "file") {

                    // Copy content://... image file to
                    // local app directory and start cropping it

                    val success = FileManager.copyFromUri(
                        activity,
                        imageUri,
                        FileManager.getTempImageActionFile(activity)
                    )
                    if (!success) {
                        return
                    }
                    imageUri = Uri.fromFile(
                        FileManager.getTempImageActionFile(activity)
                    )
                }

                val cropImageUri = FileProvider.getUriForFile(
                    activity,
                    "com.zalrorex.liveboard.fileProvider",
                    File(imageUri.path!!)
                )
                val intent: Intent? = context?.makeImageCropIntent(cropImageUri)
                // launchActivity returning false means no app handled the crop intent, so a
                // snackbar is shown.
                if (!cropImageLauncher.launchActivity(intent)) {
                    showSnackbar(R.string.warning_edit_image_app_not_found)
                }
            }
        }

        override fun onDelete() {
            LogUtils.log("Delete image clicked.", DrawingFragment::class.java)
            // Deleting an existing image records a delete action for it; a new image is just
            // discarded.
            editImageView.action.targetId?.let {
                addDeleteAction(it)
            }
            editImageView.resetAction()
            viewModel.resetActiveTool()
        }

        override fun onApply() {
            LogUtils.log("Submit image clicked.", DrawingFragment::class.java)
            commitDraggableImage()
            viewModel.resetActiveTool()
        }
    }

    private inner class EditGraphImageActionListener(
        val editGraphImageView: EditGraphImageView
    ) : EditImageView.ActionListener {

        override fun onCopy() {
            LogUtils.log("Copy graph clicked.", DrawingFragment::class.java)
            val copyImageAction = editGraphImageView.action.copy()
            copyImageAction.transform(copyTranslationSize, copyTranslationSize, 1f)
            copyImageAction.isDragStarted = true
            // A graph with no image file can be copied only if its image is a bitmap drawable;
            // otherwise the copy is abandoned and the original stays open.
            if (copyImageAction.imageFile == null) {
                if (editGraphImageView.getImage() is BitmapDrawable) {
                    val bitmap = (editGraphImageView.getImage() as BitmapDrawable)
                        .bitmap.copy(Bitmap.Config.ARGB_8888, false)
                    val drawable = BitmapDrawable(resources, bitmap)
                    copyImageAction.tempImageDrawable = drawable
                } else {
                    return
                }
            }
            commitDraggableGraph()
            setGraphToolAsActive(copyImageAction)
        }

        override fun onEdit() {
            LogUtils.log("Edit graph clicked.", DrawingFragment::class.java)
            val imageAction = editGraphImageView.action
            // Hands the graph state to the host, which is expected to reply through setGraphState.
            listener?.onShowEditGraph(imageAction.graph)
        }

        override fun onDelete() {
            LogUtils.log("Delete graph clicked.", DrawingFragment::class.java)
            editGraphImageView.action.targetId?.let {
                addDeleteAction(it)
            }
            editGraphImageView.resetAction()
            viewModel.resetActiveTool()
        }

        override fun onApply() {
            LogUtils.log("Submit graph clicked.", DrawingFragment::class.java)
            MixpanelService.logEvent("Apply Graph")
            commitDraggableGraph()
            viewModel.resetActiveTool()
        }
    }
}
