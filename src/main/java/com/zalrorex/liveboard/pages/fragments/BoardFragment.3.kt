package com.zalrorex.liveboard.pages.fragments

import android.content.pm.ActivityInfo
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.databinding.LayoutBoardToolsToolbarBinding
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragmentViewModel
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.pages.viewModels.CollaborationViewModel
import com.zalrorex.liveboard.pages.viewModels.PageSettingsViewModel
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.services.conference.LiveKitCallViewModel
import com.zalrorex.liveboard.util.DisplayHelper
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.viewmodel.GraphOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.ImageOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.LiveKitOnBoardingViewModel
import kotlin.math.roundToInt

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

    var binding: FragmentBoardBinding? = null

    private val settings: Settings = Settings()

    internal val viewModel: BoardViewModel by viewModels()

    private val graphOnBoardingViewModel: GraphOnBoardingViewModel by viewModels()
    private val imageOnBoardingViewModel: ImageOnBoardingViewModel by viewModels()
    private val liveKitOnBoardingViewModel: LiveKitOnBoardingViewModel by viewModels()
    private val liveKitViewModel: LiveKitCallViewModel by viewModels()
    private val collaborationViewModel: CollaborationViewModel by viewModels()
    private val pageSettingsViewModel: PageSettingsViewModel by viewModels()
    private val chatViewModel: ChatFragmentViewModel by viewModels()

    private val freeLineOptions = FreeLineOptionsScreen(this)
    private val selectCursorOptions = SelectPointerOptionsScreen(this)
    private val shapeOptions = ShapeOptionsScreen(this)
    internal val toolsToolbarScreen = ToolsToolbarScreen(this)

    private val collaborationBarWidthObserver: androidx.lifecycle.Observer<Int> = Observer {
        LogUtils.log(this, "collaborationBarWidthObserver")
        lifecycleScope.launchWhenResumed {
            LogUtils.log(this, "collaborationBarWidthObserver inside ")
            // && binds tighter than ||, so this skips two cases: no call started or joined and a
            // width of 0, or a call happened before and the width is positive. Otherwise, in
            // landscape, the bar width becomes the start padding.
            if (!collaborationViewModel.hasStartedOrJoinedCall() && it == 0 || (collaborationViewModel.previouslyHasStartedOrJoinedACall && it > 0)) {
                return@launchWhenResumed
            }
            if (DisplayHelper.isInLandscapeMode(resources)) {
                setInitPaddingValuesForSpacing(startPadding = it.toFloat())
            }
        }
    }

    private fun updateDrawingToolPosition(): LayoutBoardToolsToolbarBinding? {
        // Ensure the view is laid out before fetching positions
        return binding?.toolsToolbar?.apply {
            // Widths are only read after layout has finished with nothing pending. Otherwise the
            // whole method runs again on the next layout pass.
            if (ViewCompat.isLaidOut(root) && !root.isLayoutRequested) {
                val drawingTool = drawingTool
                val availableWidth = root.width
                pagePickerContainer?.let { ppc ->
                    if (drawingTool != null && drawingTool.visibility == View.VISIBLE) {
                        binding?.setNextAndPreviousPageButtonsVisibility(true)
                        // itemsWidth is the width inside the horizontal padding. A negative value
                        // means there is no room, so nothing is moved.
                        val itemsWidth = availableWidth.minus(root.paddingRight + root.paddingLeft)
                        if (itemsWidth >= 0) {
                            val margin = dpToPixel(8f, requireContext()).toFloat()
                            home?.let { homeButton ->
                                var constantWidth = homeButton.width
                                val centerX = root.width / 2

                                // A visible pointer button makes constantWidth 0. When that button
                                // is missing or hidden, the home button width is used.
                                constantWidth = pointerButton?.let {
                                    if (it.visibility == View.VISIBLE) 0 else null
                                } ?: constantWidth

                                // Centre the drawing tool when its left edge clears the page
                                // picker; otherwise place it 8dp after the picker. Example: root
                                // 1000, tool 400 gives a left edge of 300; a picker end of 250
                                // gives x = 300, while 350 gives 350 + margin.
                                val newX = if (centerX - (drawingTool.width / 2) > pagePickerEndPosition) {
                                    (centerX - (drawingTool.width / 2)).toFloat()
                                } else {
                                    when {
                                        (constWidth + constantWidth > itemsWidth) -> {
                                            pointerButton?.visibility = View.GONE
                                            if (nextPageButton?.visibility == View.VISIBLE
                                                && (constWidth > itemsWidth)
                                            ) {
                                                binding?.setNextAndPreviousPageButtonsVisibility(false)
                                                pointerButton?.visibility =
                                                    if (constWidth.plus(constantWidth) < itemsWidth) View.VISIBLE else View.GONE
                                            }
                                        }
                                        else -> {
                                            binding?.setNextAndPreviousPageButtonsVisibility(true)
                                            pointerButton?.visibility = View.VISIBLE
                                        }
                                    }
                                    pagePickerEndPosition + margin
                                }
                                toolsToolbarScreen.updateSelectButtonUi()
                                // newX is computed now, but it is applied later through a post on
                                // the page picker container.
                                ppc.post { drawingTool.x = newX }
                            }
                        }
                    }
                }
            } else {
                root.doOnNextLayout { updateDrawingToolPosition() }
            }
        }
    }

    private fun setBoardOrientation() {
        // Both !! throw if the board has no serialized metrics or they don't decode. This happens
        // before the activity check, so it can throw even while detached.
        val metrics = viewModel.board.serializedDisplayMetrics!!
            .decodeToObject(DisplayMetricsModel.serializer(), defaultJsonConfiguration)!!
            .toDisplayMetrics()
        val activity = activity ?: return
        // Follow the sensor freely when rotation is enabled, otherwise keep the board's own orientation
        activity.requestedOrientation = if (settings.isBoardRotationEnabled) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else if (metrics.widthPixels > metrics.heightPixels) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    private fun isAssessmentPickerOpen(): Boolean {
        // Throws if the binding is null.
        return binding?.assessmentPickerContainer!!.isExpanded
    }

    /**
     * The end is the picker's x plus the picker button width, plus twice the next button's width
     * when both page buttons show. It is x alone when the container is hidden or a button is
     * missing, and 0f without binding.
     */
    internal val pagePickerEndPosition: Float
        get() {
            return binding?.toolsToolbar?.let { toolsBar ->
                toolsBar.pagePickerContainer?.run {
                    val nextPageButton = toolsBar.nextPageButton ?: return this.x
                    val previousPageButton = toolsBar.previousPageButton ?: return this.x
                    val pagePickerButton = toolsBar.pagePickerButton ?: return this.x
                    if (visibility == View.VISIBLE) {
                        if (nextPageButton.visibility == View.VISIBLE
                            && previousPageButton.visibility == View.VISIBLE) {
                            this.x + ((nextPageButton.width * 2)) + (pagePickerButton.width)
                        } else this.x + (pagePickerButton.width)
                    } else this.x
                }
            } ?: 0f
        }

    internal var isTablet: Boolean = false

    private fun setActiveTool(activeTool: Tool) {
        context?.let {
            toolsToolbarScreen.setActiveTool(activeTool)
            // For select and pointer tools, a visible pointer button gets the selector pressed.
            // Otherwise, or with no toolbar, the cursor options screen shows the selection.
            if (activeTool == SelectTool || activeTool == PointerTool) {
                binding?.toolsToolbar?.apply {
                    if (pointerButton?.isVisible == true) {
                        binding?.toolsToolbar?.selectorButton?.setPressedState()
                    } else {
                        selectCursorOptions.updateSelectedItem(activeTool)
                    }
                } ?: selectCursorOptions.updateSelectedItem(activeTool)
            }
            if (activeTool is FreeLineTool) {
                freeLineOptions.setActiveTool(activeTool)
            }
            // Any tool other than FormulaTool closes an open formula editor.
            if (activeTool !is FormulaTool && isFormulaEditorOpen) {
                closeEditFormula()
            }

            when (activeTool) {
                is ShapeTool -> {
                    activeTool.action?.paint?.let { paint ->
                        settings.shapeStrokeWidth = paint.strokeWidth.roundToInt()
                        // The style is stored as its Paint.Style ordinal, so reading it back
                        // depends on that enum's order.
                        settings.shapeStrokeStyleIndex = paint.style.ordinal
                        settings.shapeColor = paint.color
                    }
                    shapeOptions.setSelectedShape(activeTool)
                }
                is TextTool -> {
                    activeTool.action?.paint?.let { paint ->
                        // Font flags: 1 = italic, 2 = bold, 4 = underline
                        var textFont = 0
                        // Bold and underline without italic gives 2 | 4 = 6.
                        if (paint.typeface?.isBold == true) {
                            textFont = textFont or 2
                        }
                        if (paint.isUnderlineText == true) {
                            textFont = textFont or 4
                        }
                        if (paint.typeface?.isItalic == true) {
                            textFont = textFont or 1
                        }

                        // The size is rounded, so 14.6 is stored as 15.
                        settings.textSize = paint.textSize.roundToInt()
                        settings.textColor = paint.color
                        settings.textFont = textFont
                    }
                }
            }
        }
    }

    private fun showCollaborationBarIfNeeded() {
        LogUtils.log(this, "showCollaborationBarIfNeeded")
        if (isTablet) {
            // Only tablets show the bar. The width observer is attached on each call, tied to the
            // view lifecycle.
            collaborationViewModel.visibleWidth.collect(viewLifecycleOwner, collaborationBarWidthObserver)
            // If the container is already visible and a fragment with this tag exists, return so a
            // second bar is not added.
            if (binding?.collaborationFragmentContainer?.isVisible == true
                && childFragmentManager.findFragmentByTag(CollaborationBarFragment::class.simpleName) != null) return
            binding?.collaborationFragmentContainer?.isVisible = true
            showCollaborationBar()
        }
    }
}
