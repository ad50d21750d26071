/*
 * Connects the board screen's drawing surface, tool toolbar, option panels and overflow menu to
 * the view models and dialogs, using one anonymous listener object per event source. Stroke and
 * shape events from the drawing fragment go to collaborationViewModel, while toolbar and panel
 * clicks go to drawingFragment or swap the screen shown in binding.optionsLayout. The handlers
 * share the nullable binding, the nullable drawingFragment and
 * toolsToolbarScreen.geometricToolbar.value, the toolbar placement. Many handlers check that
 * binding is non-null and the toolbar is at TOP before acting, so the same tap does nothing while
 * the view is gone or the toolbar sits at LEFT. Menu items that need input open dialogs on
 * childFragmentManager, and this fragment implements those dialogs' Listener interfaces.
 */
package com.zalrorex.liveboard.pages.fragments

import android.graphics.PointF
import android.view.View
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.screens.CallNotificationScreen
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen
import com.zalrorex.liveboard.pages.screens.MathOptionsScreen
import com.zalrorex.liveboard.pages.screens.NotificationScreen
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.persistence.models.analytic.CreatePageClickSource
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.BoardMoreMenu
import com.zalrorex.liveboard.widget.DispatchFrameLayout
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

/**
 * Implements the Listener interfaces of the dialogs and fragments it opens, so it can be their
 * callback target. The listener properties below are where the drawing surface, toolbar, option
 * panels and menu deliver their events.
 */
class BoardFragment : Fragment(),
    ColorPickerDialog.Listener,
    StopRecordingDialog.Listener,
    InputDialog.Listener,
    StartCallPreviewDialog.Listener,
    WarningDialog.Listener,
    PDFViewerDialog.Listener,
    ImportPdfInBoardDialog.Listener,
    PagePickerFragment.Listener,
    ExportPdfDialog.Listener,
    EditFormulaFragment.Listener,
    EditGraphFragment.Listener,
    StopRecordingForCallDialog.Listener,
    DeleteDialog.Listener {
    /**
     * Receives drawing-surface events. A stroke runs as onStartDrawing, then onDrawing for each
     * segment, then onEndDrawing, and each step is passed to collaborationViewModel in that order.
     * View-only events such as zoom, pan and page scroll update the toolbar and page controls
     * instead.
     */
    private val drawingListener = object : DrawingFragment.Listener {

        override fun onStartDrawing(inProgressShape: InProgressShape, tool: DrawingTool) {
            // Only the in-progress shape is forwarded; the tool argument is ignored here.
            collaborationViewModel.onStartDrawing(inProgressShape)
        }

        override fun onDrawing(
            pageId: Long,
            id: Long,
            points: Array<PointF>,
            pressures: FloatArray,
            tool: DrawingTool,
            isLastSegment: Boolean
        ) {
            // Every segment is forwarded unchanged with its page id and stroke id. isLastSegment
            // is passed through, so the receiver can tell when the final chunk of a stroke has
            // arrived.
            collaborationViewModel.onDrawing(pageId, id, points, pressures, tool, isLastSegment)
        }

        override fun onEndDrawing(inProgressShapes: List<InProgressShape>, tool: DrawingTool) {
            // An empty list sends nothing, so a stroke that produced no shapes never reaches
            // collaborationViewModel.
            if (inProgressShapes.isNotEmpty()) collaborationViewModel.onEndDrawing(inProgressShapes)
        }

        override fun onZoom(
            zoom: Double,
            fitToSize: Boolean,
            pivotOnBoard: BoardPoint?,
            origin: PointF?
        ) {
            LogUtils.log(this, "fitToSize = $fitToSize")
            // Only the zoom value and fitToSize reach the toolbar; pivotOnBoard and origin are not
            // used.
            toolsToolbarScreen.setZoom(zoom, fitToSize)
        }

        override fun onPan(x: Int, y: Int) {
            // Stores the latest pan offset as a Pair(x, y) in the zoom label's tag without
            // changing its text. onSelectionCreate writes an Int into the same tag, so whatever
            // reads it may find either type.
            toolsToolbarScreen.geometricToolbar.zoomLevelTextView.tag = Pair(x, y)
        }

        override fun onSelectionCreate(strokeSelectMode: Boolean, selectedCount: Int) {
            // Replaces any stored pan Pair with the selection count. The strokeSelectMode flag is
            // ignored.
            toolsToolbarScreen.geometricToolbar.zoomLevelTextView.tag = selectedCount
        }

        override fun onShapeRemove() {
            // Each shape removal triggers an autosave through the board view model.
            viewModel.autoSave()
        }

        override fun onHasRemovedShapesForRollback(active: Boolean) {
            // The clear-all item is rebuilt whether active is true or false.
            createClearAllItem()
        }

        override fun onCreateCircle(boardCircle: BoardCircle) {
            collaborationViewModel.onCreateCircle(boardCircle)
        }

        override fun onCreateRect(boardRect: BoardRect) {
            collaborationViewModel.onCreateRect(boardRect)
        }

        override fun onItemDragged(
            mixedCollaborationItem: MixedCollaborationItem,
            pageId: Long
        ) {
            // Drags are always forwarded with enforceDraggableObjectPositionInQuadTree set to
            // true.
            collaborationViewModel.onDrag(
                mixedCollaborationItem,
                pageId,
                enforceDraggableObjectPositionInQuadTree = true
            )
        }

        override fun onPageScrolled(page: BoardPage) {
            val optionScreen = toolsToolbarScreen.geometricToolbar.optionScreen
            // The open option screen decides who hears about the scroll. If the notification or
            // call notification panel is showing, that panel gets the page. Only otherwise is
            // collaborationViewModel told the page is displayed.
            when (optionScreen) {
                NotificationScreen.TOOL -> notificationScreen.onPageScroll(page)

                CallNotificationScreen.TOOL -> callNotificationScreen.onPageScroll(page)

                else -> {
                    collaborationViewModel.onPageIsDisplayed(page)
                }
            }
            // The page picker (when present), the stepper and the arrows are updated for every
            // scroll, whichever branch ran above.
            pagePickerFragment?.onBoardPageSelected(page)
            // page.order is zero-based and the stepper is one-based. For example, order 0 shows as
            // 1 and order 4 shows as 5.
            setPageStepperText(page.order + 1)
            // updateArrows needs the binding, so the arrows are left as they are while the view is
            // destroyed.
            if (binding != null) {
                updateArrows(binding!!)
            }
        }
    }


    /**
     * Handles taps, activation and gestures from the tools toolbar. It either acts on
     * drawingFragment directly or opens the matching options screen in binding.optionsLayout.
     */
    private val drawingToolClickListener = object : DrawingToolClickListener {
        override fun onDrawingToolDeactivated(oldTool: DrawingTool) {
            // Deactivation always drops back to no tool, whatever oldTool was.
            drawingFragment?.switchToNoTool()
        }

        override fun onDrawingToolActivated(tool: DrawingTool) {
            // Panels react to activation only while the view exists and the toolbar is at TOP.
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP) {
                when (tool.id) {
                    ToolConstants.NOTIFICATION_TOOL_ID -> {
                        // The notification panels hide both the page picker and the page stepper
                        // before expanding, so neither shows over the panel.
                        binding!!.optionsLayout.setChildView(notificationScreen)
                        binding!!.pagePickerContainer.visibility = View.GONE
                        binding!!.pageStepper.visibility = View.GONE
                        binding!!.optionsLayout.expand()
                    }
                    ToolConstants.CALL_NOTIFICATION_TOOL_ID -> {
                        binding!!.optionsLayout.setChildView(callNotificationScreen)
                        binding!!.pagePickerContainer.visibility = View.GONE
                        binding!!.pageStepper.visibility = View.GONE
                        binding!!.optionsLayout.expand()
                    }
                    // Drawing tools and the eraser close the options panel so the board is
                    // uncovered. Any other tool id leaves the panel as it is.
                    ToolConstants.DRAW_PEN_TOOL_ID,
                    ToolConstants.DRAW_LINE_STRAIGHT_TOOL_ID,
                    ToolConstants.DRAW_LINE_RAY_TOOL_ID,
                    ToolConstants.DRAW_LINE_SEGMENT_TOOL_ID,
                    ToolConstants.DRAW_ERASER_TOOL_ID -> {
                        binding!!.optionsLayout.collapse()
                    }
                    else -> {
                    }
                }
            }
        }

        override fun onDrawingToolClicked(tool: DrawingTool) {
            // Clicks are ignored unless the view exists and the toolbar is at TOP.
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP) {
                LogUtils.log("Home button", tool.name)
                LogUtils.log("Home button", "${tool.id}")
                // A second tap on the current non-drawing tool toggles it off by collapsing the
                // panel and switching to no tool. Drawing tools never take this branch: re-tapping
                // the active pen goes through the when below and is switched to again.
                if (tool.id !in ToolConstants.getDrawingTools() && tool == drawingFragment?.getTool()) {
                    binding!!.optionsLayout.collapse()
                    drawingFragment?.switchToNoTool()
                } else {
                    when (tool.id) {
                        // Undo, redo and zoom act directly on drawingFragment and leave the panel
                        // untouched.
                        ToolConstants.UNDO_TOOL_ID -> {
                            drawingFragment?.undo()
                        }
                        ToolConstants.REDO_TOOL_ID -> {
                            drawingFragment?.redo()
                        }
                        ToolConstants.ZOOM_IN_TOOL_ID -> {
                            drawingFragment?.zoomIn()
                        }
                        ToolConstants.ZOOM_OUT_TOOL_ID -> {
                            drawingFragment?.zoomOut()
                        }
                        // Each menu tool puts its own options screen into the panel and hides the
                        // page picker. Unlike the notification panels, the page stepper keeps its
                        // visibility.
                        ToolConstants.PEN_MENU_TOOL_ID -> {
                            binding!!.optionsLayout.setChildView(freeLineOptions)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.SHAPE_MENU_TOOL_ID -> {
                            binding!!.optionsLayout.setChildView(shapeOptions)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.ERASE_MENU_TOOL_ID -> {
                            binding!!.optionsLayout.setChildView(eraserOptions)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.SELECT_MENU_TOOL_ID -> {
                            binding!!.optionsLayout.setChildView(selectCursorOptions)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.IMAGE_MENU_TOOL_ID -> {
                            binding!!.optionsLayout.setChildView(imageOptions)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.MATH_MENU_TOOL_ID -> {
                            binding!!.optionsLayout.setChildView(mathOptions)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.SCREENSHOT_TOOL_ID -> {
                            // The screenshot is created by the board view model, not by the
                            // drawing fragment.
                            viewModel.createScreenshot()
                        }
                        ToolConstants.GOTO_PAGE_TOOL_ID -> {
                            // The go-to-page tool opens the page picker instead of an options
                            // screen.
                            pagePickerClicked()
                        }
                        ToolConstants.START_CALL_TOOL_ID -> {
                            // The start-call tool opens the call notification screen, as
                            // CALL_NOTIFICATION_TOOL_ID does on activation, but without hiding the
                            // page stepper.
                            binding!!.optionsLayout.setChildView(callNotificationScreen)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                        }
                        ToolConstants.COMMENT_TOOL_ID -> {
                            // The current drawing tool is dropped before the comment panel opens,
                            // so touches on the board do not draw while comments are shown.
                            drawingFragment?.switchToNoTool()
                            binding!!.optionsLayout.setChildView(notificationScreen)
                            binding!!.pagePickerContainer.visibility = View.GONE
                            binding!!.optionsLayout.expand()
                            binding?.also { binding ->
                                if (isTablet) {
                                    // On tablets the comment notification is also opened next to
                                    // the panel.
                                    openCommentNotification()
                                }
                            }
                        }
                        else -> {
                            // Ids that match no case are switched to only if they belong to
                            // ToolConstants.getDrawingTools(). Any other id does nothing.
                            if (tool.id in ToolConstants.getDrawingTools()) {
                                drawingFragment?.switchToTool(tool)
                            }
                        }
                    }
                }
            }
        }

        override fun onToolOptionsChanged(tool: DrawingTool) {
            // Option changes reach drawingFragment even when the toolbar is not at TOP.
            drawingFragment?.setToolData(tool)
        }

        override fun onExpandButtonClicked(tool: DrawingTool) {
            // The expand button acts only while the toolbar is at LEFT. It calls switchType with
            // LEFT then TOP and hides the page picker.
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.LEFT) {
                binding!!.toolsToolbar.switchType(ToolsToolbar.LEFT, ToolsToolbar.TOP)
                binding!!.pagePickerContainer.visibility = View.GONE
            }
        }

        override fun onUndoButtonClicked(tool: DrawingTool) {
            // Undo and redo from the dedicated buttons skip the TOP check that the toolbar-click
            // path applies.
            drawingFragment?.undo()
        }

        override fun onRedoButtonClicked(tool: DrawingTool) {
            drawingFragment?.redo()
        }

        override fun onToolSwipedToTop(tool: DrawingTool) {
            if (binding != null) {
                // Calls switchType with the arguments in the opposite order to
                // onExpandButtonClicked and without checking the current placement.
                binding!!.toolsToolbar.switchType(ToolsToolbar.TOP, ToolsToolbar.LEFT)
            }
        }
    }


    /**
     * Callbacks from the select-cursor options screen. The same four-part pattern of activate,
     * select, change and collapse repeats for the free-line, shape and eraser panels below.
     */
    private val selectCursorOptionsListener = object : SelectCursorOptionsListener {
        override fun onSelectToolActivated() {
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP) {
                // Activation reaches drawingFragment only under the usual view-exists and
                // toolbar-at-TOP check.
                drawingFragment?.activateSelectTool()
            }
        }

        override fun onSelectToolSelected(tool: DrawingTool) {
            // Highlights the chosen tool in the toolbar; the positional true is deselectOthers, so
            // any other highlighted tool is cleared.
            toolsToolbarScreen.selectTool(tool, true)
        }

        override fun onSelectCollapse() {
            if (binding != null) binding!!.optionsLayout.collapse()
        }

        override fun onHyperlinkSelectedClick(text: String) {
            // Shows the selected hyperlink's text in the toolbar's hyperlink view.
            binding!!.toolsToolbar.geometricToolbar.hyperlinkTextView.text = text
        }
    }


    /**
     * Callbacks from the free-line options screen. Activation is checked as above, selection
     * updates the toolbar highlight and option changes go straight to drawingFragment.
     */
    private val freeLineOptionsListener = object : FreeLineOptionsListener {
        override fun onFreeLineToolActivated() {
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP) {
                drawingFragment?.selectFreeLineTool()
            }
        }

        override fun onFreeLineToolSelected(tool: DrawingTool) {
            toolsToolbarScreen.selectTool(tool, deselectOthers = true)
        }

        override fun onFreeLineToolOptionsChanged(tool: DrawingTool) {
            drawingFragment?.setToolData(tool)
        }

        override fun onFreeLineCollapse() {
            if (binding != null) binding!!.optionsLayout.collapse()
        }
    }


    /**
     * Callbacks from the shape options screen, following the same checks as the free-line
     * listener.
     */
    private val shapeOptionsListener = object : ShapeOptionsListener {
        override fun onShapeToolActivated() {
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP) {
                drawingFragment?.switchToShapeTool()
            }
        }

        override fun onShapeToolSelected(tool: DrawingTool) {
            toolsToolbarScreen.selectTool(tool, deselectOthers = true)
        }

        override fun onShapeToolOptionsChanged(tool: DrawingTool) {
            drawingFragment?.setToolData(tool)
        }

        override fun onShapeCollapse() {
            if (binding != null) binding!!.optionsLayout.collapse()
        }
    }


    /**
     * Callbacks from the eraser options screen. Only onEraseToolActivated checks the toolbar
     * placement before switching drawingFragment to erase mode.
     */
    private val eraseOptionsListener = object : EraseOptionsListener {
        override fun onEraseToolSelected(tool: DrawingTool) {
            toolsToolbarScreen.selectTool(tool, deselectOthers = true)
        }

        override fun onEraseToolOptionsChanged(tool: DrawingTool) {
            drawingFragment?.setToolData(tool)
        }

        override fun onEraseCollapse() {
            if (binding != null) binding!!.optionsLayout.collapse()
        }

        override fun onEraseToolActivated() {
            if (binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP) {
                drawingFragment?.switchToEraseMode()
            }
        }
    }


    private val mathOptionsListener = object : MathOptionsListener {
        override fun onMathToolAdded() {
        }

        // Opens the color picker in stroke-color mode on childFragmentManager, tagged with the
        // dialog class's simple name.
        override fun onStrokeColorPick() {
            ColorPickerDialog
                .newInstance(ColorPickerDialog.STROKE_COLOR)
                .show(childFragmentManager, ColorPickerDialog::class.java.simpleName)
        }

        override fun onStrokeWidthChanged(sliderPosition: Float) {
            // The raw slider position is passed to drawingFragment unchanged.
            drawingFragment?.onStrokeWidthChanged(
                sliderPosition
            )
        }
    }


    private val imageOptionsListener = object : ImageOptionsListener {
        // Shared check for the image actions: true only when the binding exists and the toolbar is
        // at TOP.
        internal fun isCorrectToolsToolbarVisible(): Boolean {
            return binding != null && toolsToolbarScreen.geometricToolbar.value == ToolsToolbar.TOP
        }

        override fun onImportTool(tool: DrawingTool) {
            LogUtils.log("$TAG", "onImportTool")
            if (isCorrectToolsToolbarVisible()) {
                // The import action is queued only under the check, but the panel is collapsed in
                // every case, including when the binding is null, where the safe calls do nothing.
                drawingFragment?.addImportPdfAction()
            }
            binding?.optionsLayout?.collapse()
        }

        override fun onBackgroundTool(tool: DrawingTool) {
            LogUtils.log("$TAG", "onBackgroundTool")
            // Picking a background skips the toolbar check.
            pickBackground()
        }

        override fun onImageTool(tool: DrawingTool) {
            LogUtils.log("$TAG", "onImageTool")
            if (isCorrectToolsToolbarVisible()) {
                // Adding an image is checked like import but does not collapse the panel.
                drawingFragment?.addPickImageAction()
            }
        }
    }


    /**
     * Dispatches overflow-menu items to dialogs, drawingFragment or the view model. Any item
     * without a case here throws IllegalArgumentException.
     */
    private val boardMoreMenuListener =
        object : BoardMoreMenu.BoardMoreMenuListener {
            override fun onMoreMenuItemClicked(item: BoardMoreMenu.Item) {
                when (item) {
                    // Rename has three outcomes. With no live session, owners get EDIT and others
                    // get DUPLICATE. In a live session but not in a call, everyone gets EDIT.
                    // During a call a warning toast is shown. For example, a connected non-owner
                    // who is not in a call opens the dialog in EDIT mode.
                    BoardMoreMenu.Item.RENAME ->
                        if (!isLiveSessionConnected()) {
                            val direction: Int
                            direction = if (viewModel.isOwner()) {
                                InputDialog.EDIT
                            } else {
                                InputDialog.DUPLICATE
                            }
                            InputDialog
                                .newInstance(
                                    viewModel.board.id, viewModel.board.name,
                                    InputDialog.Item.BOARD, direction
                                )
                                .show(
                                    childFragmentManager,
                                    InputDialog::class.java.simpleName
                                )
                        } else if (!liveKitViewModel.isInCall()) {
                            InputDialog
                                .newInstance(
                                    viewModel.board.id, viewModel.board.name,
                                    InputDialog.Item.BOARD, InputDialog.EDIT
                                )
                                .show(
                                    childFragmentManager,
                                    InputDialog::class.java.simpleName
                                )
                        } else {
                            SimpleToast.warning(
                                getString(
                                    R.string
                                        .rename_is_disabled_board
                                )
                            )
                        }
                    BoardMoreMenu.Item.COLOR_SCHEME -> {
                        // The background picker is opened with the board's current background
                        // color as its starting value.
                        ColorPickerDialog
                            .newInstance(
                                ColorPickerDialog.BACKGROUND_COLOR,
                                viewModel.board.backgroundColor
                            )
                            .show(childFragmentManager, ColorPickerDialog::class.java.simpleName)
                    }
                    BoardMoreMenu.Item.IMPORT_PDF -> {
                        drawingFragment?.addImportPdfAction()
                    }
                    BoardMoreMenu.Item.POINTER -> {
                        // POINTER selects the laser pointer tool, while LASER adds a laser tool;
                        // they call different drawingFragment methods.
                        drawingFragment?.selectLaserPointerTool()
                    }
                    BoardMoreMenu.Item.LASER -> {
                        drawingFragment?.addLaserTool()
                    }
                    BoardMoreMenu.Item.GRID_SIZE -> {
                        // A new grid-size screen is built on each tap with the owner flag and gets
                        // its listener before it is placed in the panel. The page picker and
                        // stepper are hidden so the panel has the space.
                        binding?.also { binding ->
                            binding.optionsLayout.setChildView(
                                GridSizePickerScreen(viewModel.isOwner()).also { it.setListener(gridSizePickerScreenListener) }
                            )
                            binding.pagePickerContainer.visibility = View.GONE
                            binding.pageStepper.visibility = View.GONE
                            binding.optionsLayout.expand()
                        }
                    }
                    BoardMoreMenu.Item.EXPORT_PDF -> {
                        ExportPdfDialog.newInstance()
                            .show(childFragmentManager, ExportPdfDialog.TAG)
                    }
                    BoardMoreMenu.Item.SCREENSHOT -> {
                        viewModel.createScreenshot()
                    }
                    BoardMoreMenu.Item.RECORDING -> {
                        // Toggles recording. If nothing is recording, the preview dialog opens
                        // with the during-call tag when a live session is connected and the plain
                        // recording tag otherwise. If a recording is running, it is stopped with
                        // false.
                        if (!isScreenRecordingStarted()) {
                            if (isLiveSessionConnected()) {
                                StartCallPreviewDialog
                                    .newInstance(
                                        StartCallPreviewDialog.TAG_RECORDING_DURING_CALL
                                    )
                                    .show(
                                        childFragmentManager,
                                        StartCallPreviewDialog::class.java.simpleName
                                    )
                            } else {
                                StartCallPreviewDialog
                                    .newInstance(
                                        StartCallPreviewDialog.TAG_RECORDING
                                    )
                                    .show(
                                        childFragmentManager,
                                        StartCallPreviewDialog::class.java.simpleName
                                    )
                            }
                        } else {
                            stopScreenRecording(false)
                        }
                    }
                    BoardMoreMenu.Item.DELETE_BOARD -> {
                        // The delete dialog receives the owner flag and board name, together with
                        // the BOARD item type.
                        DeleteDialog
                            .newInstance(
                                DeleteDialog.BOARD, viewModel.isOwner(),
                                viewModel.board.name
                            )
                            .show(childFragmentManager, DeleteDialog::class.java.simpleName)
                    }
                    else -> throw IllegalArgumentException()
                }
            }
        }


    /**
     * Maps the four grid choices from the grid-size screen onto drawingFragment. There are no
     * binding or toolbar checks, and a null drawingFragment makes each call a no-op.
     */
    private val gridSizePickerScreenListener = object : GridSizePickerScreenListener {
        override fun onSetSmallGridSize() {
            drawingFragment?.setSmallGridSize()
        }

        override fun onSetMediumGridSize() {
            drawingFragment?.setMediumGridSize()
        }

        override fun onSetLargeGridSize() {
            drawingFragment?.setLargeGridSize()
        }

        override fun onSetNoGridSize() {
            drawingFragment?.setNoGridSize()
        }
    }

}
