package com.zalrorex.liveboard.pages.fragments

import android.content.Intent
import android.graphics.Paint
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.makePdfShareIntent
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.startActivityIfFound
import java.io.File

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
        private set

    private lateinit var drawingFragment: DrawingFragment
    private var isTablet = false

    private var pageModified = false

    private var pagePickerFragment: PagePickerFragment? = null

    private var pagePickerOptionEnabled: Boolean = false

    enum class ToolOption { CURSOR, FREE_LINE, SHAPE, TEXT, ERASE, MATH, IMAGE }

    // Task managers (session and sync)
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var syncTaskExecutor: SyncTaskExecutor

    private val settings: Settings = Settings()

    // Option screens
    private val freeLineOptions: FreeLineOptionsScreen = FreeLineOptionsScreen()
    private val toolsToolbarScreen: ToolsToolbarScreen = ToolsToolbarScreen()

    private val freeLineOptionsListener = object : FreeLineOptionsListener {
        fun onColorPicked(color: Int) {
            drawingFragment.updateCurrantActionColor(color, Paint.Style.FILL)
            settings.freeLineColor = color
        }

        override fun onColorPickerRequest() {
            // Tool id 1 comes back to onSelectColor and routes the chosen color to the free-line
            // branch.
            ColorPickerDialog
                .newInstance(1, listOf(Pair(freeLineOptions.color, Paint.Style.FILL)),  false)
                .show(childFragmentManager, ColorPickerDialog::class.simpleName)
        }

        override fun onSizeChanged(size: Int) {
            drawingFragment.updateCurrantActionSize(size)
            settings.freeLineSize = size
        }

        override fun onOpacityChanged(opacity: Float) {
            drawingFragment.updateCurrantActionOpacity(opacity)
            settings.freeLineOpacity = opacity
        }
    }

    private val shapeOptionsListener = object : ShapeOptionsListener {

        fun onColorPicked(color: Int, style: Paint.Style) {
            drawingFragment.updateCurrantActionColor(color, style)
            settings.shapeColor = color
        }

        override fun onColorPickerRequest(filled: Boolean) {
            // Tool id 2 routes the result to the shape branch. Both fill and stroke entries start
            // from the same stored shape color, and filled selects which one is preselected.
            ColorPickerDialog
                .newInstance(
                    2,
                    listOf(Pair(settings.shapeColor, Paint.Style.FILL), Pair(settings.shapeColor, Paint.Style.STROKE)),
                    filled
                )
                .show(childFragmentManager, ColorPickerDialog::class.simpleName)
        }

        override fun onStrokeWidthChanged(width: Float) {
            drawingFragment.updateCurrantActionSize(width)
            settings.shapeSize = width
        }

        override fun onOpacityChanged(opacity: Float) {
            drawingFragment.updateCurrantActionOpacity(opacity)
            settings.shapeOpacity = opacity
        }
    }

    /**
     * Tool ids match the first argument passed to ColorPickerDialog.newInstance: 1 free line, 2
     * shape, 3 text, 4 formula editor. Any other id is ignored.
     */
    override fun onSelectColor(tool: Int, color: Int, style: Paint.Style) {
        LogUtils.log(this, "onSelectColor")
        when (tool) {
            // Free line
            1 -> {
                freeLineOptionsListener.onColorPicked(color)
                // Kept in sync so the next free-line picker opens on the color just chosen.
                freeLineOptions.color = color
            }
            // Shape
            2 -> {
                shapeOptionsListener.onColorPicked(color, style)
            }
            // Text
            3 -> {
                // Only recolors the current action while the text tool is active. Otherwise the
                // color is just stored for later use.
                if (viewModel.activeTool is TextTool) {
                    drawingFragment.updateCurrantActionColor(color, style)
                }
                // Text color is kept in the shape color setting.
                settings.shapeColor = color
            }
            // Formula editor
            4 -> {
                val fragment = childFragmentManager
                    .findFragmentByTag(EditFormulaFragment::class.simpleName
                ) as EditFormulaFragment?
                fragment?.setColor(color)
            }
        }
    }

    /**
     * Stop video recording
     */
    override fun onStopRecording(exitPage: Boolean) {
        LogUtils.log(this, "Stop recording click")
        stopScreenRecordingNow()
        // Recording is stopped before leaving, so the back press never happens with a recording
        // still running.
        if (exitPage) {
            activity?.onBackPressed()
        }
    }

    /**
     * Resume video recording
     */
    override fun onResumeRecording() {
        resumeScreenRecording()
    }


    /**
     * Stop recording for call
     */
    override fun onStopRecordingToStartCall() {
        // The recording must end before the call starts.
        stopScreenRecordingNow()
        startOrJoinCall()
    }

    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        LogUtils.log(this, "onItemRenamed")
        // A board with a server id is renamed through sync. Otherwise the local copy is reloaded,
        // renamed and saved.
        if (viewModel.board.serverId != null) {
            syncTaskExecutor.renameBoard(id.toLong(), name)
        } else {
            val board =
                DrawingManager.getBoard(viewModel.board.id) ?: return

            viewModel.board = board
            viewModel.board.name = name
            if (isTablet) collaborationViewModel.setBoard(viewModel.board)
            DrawingManager.updateDrawing(board = viewModel.board)
        }
        MixpanelBoardTrack.logBoardRenamed()

        // Continue with the action that asked for the rename
        when (requestCode) {
            1 -> activity?.onBackPressed()
            2 -> prepareBroadcast()
        }
    }

    override fun onStartVideoCall(options: LiveKitOptions?) {
        startLiveKitVideoCall(options)
    }

    private fun onChangePageSettings(selectedType: String?, selectedColor: String?) {
        LogUtils.log(this@BoardFragment,
            "onChangePageSettings. type = $selectedType  color = $selectedColor")
        pageModified = true
        // Update UI
        drawingFragment.setBackground(selectedType!!, selectedColor)
        // Save to DB
        val id = viewModel.board.id
        sessionTaskExecutor.updatePageBackgroundType(id, drawingFragment.getCurrentPageNumber(),
            selectedType, selectedColor)
    }

    override fun onPdfCreated(file: File) {
        LogUtils.log(this, "onPdfCreated")
        activity?.let {
            val intent = makePdfShareIntent(it,
                FileProvider.getUriForFile(it, "com.zalrorex.liveboard.fileProvider", file))
            // Lets the receiving app read the content URI. The assignment replaces any flags
            // already set on the intent.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val intentChooser = Intent.createChooser(intent, "Share File")
            val isLaunched = startActivityIfFound(intentChooser, it)
            // The chooser cannot start when no app can handle the share intent.
            if (!isLaunched) {
                showSnackbar(R.string.warning_share_pdf_app_not_found)
            }
        }
    }

    /*
    ################################
            Onboarding Flows
    ################################
    */
    private fun openGraphOnBoarding() {
        parentFragmentManager.findFragmentByTag(EditGraphFragment::class.simpleName) ?: run {
            navigate(
                R.id.board_fragment_container,
                GraphOnBoardingFragment.newInstance()
            )
        }
    }

    private fun openImageOnBoarding() {
        // Does nothing while a fragment with this tag is already shown, so repeated calls don't
        // stack copies.
        parentFragmentManager.findFragmentByTag(ImageOnBoardingFragment::class.simpleName) ?: run {
            navigate(
                R.id.board_fragment_container,
                ImageOnBoardingFragment.newInstance()
            )
        }
    }

    private fun openLiveKitOnBoarding() {
        // Does nothing while a fragment with this tag is already shown, so repeated calls don't
        // stack copies.
        parentFragmentManager.findFragmentByTag(LiveKitOnBoardingFragment::class.simpleName)
            ?: run {
            navigate(
                R.id.board_fragment_container,
                LiveKitOnBoardingFragment.newInstance()
            )
        }
    }

    private fun initGraphOnBoardingFlow() {
        graphOnBoardingViewModel.graphOnBoarding
            .collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { isGraphOnBoardingVisible ->

                if (isGraphOnBoardingVisible) {
                    val currentActiveTool = viewModel.activeTool
                    // A non-graph tool opens an empty editor. An active graph tool reopens it with
                    // its current graph.
                    if (currentActiveTool !is GraphTool) {
                        openEditGraph(null)
                    } else {
                        val state = currentActiveTool.action?.graph
                        openEditGraph(graphState = state)
                    }
                }
            }
    }

    private fun initImageOnBoardingFlow() {
        imageOnBoardingViewModel.imageOnBoarding
            .collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { isImageOnBoardingVisible ->

                if (isImageOnBoardingVisible) {
                    switchToDrawingOption(ToolOption.IMAGE)
                    val view = toolsToolbarScreen.binding?.fillable
                    // The options panel is expanded only when the toolbar's fillable view exists.
                    view?.let {
                        binding?.optionsLayout?.expand(it)
                    }
                }
            }
    }

    private fun initLiveKitOnBoardingFlow() {
        liveKitOnBoardingViewModel.livekitOnBoarding
            .collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { isCollaborationOnBoardingVisible ->

                if (isCollaborationOnBoardingVisible) {
                    // Finished boards never start collaboration. A shared board opens the invite
                    // dialog, and an unshared one starts a broadcast with default options.
                    if (!viewModel.board.isFinished) {
                        if (viewModel.board.isShared) {
                            navigateToInviteDialog()
                        } else {
                            prepareBroadcast(BoardOptions())
                        }
                    }
                }
            }
    }

    /*
    ################################
                Dialogs Callbacks
    ################################
    */
    override fun onWarningDialogPositiveButtonClick() {
        exitBoard()
    }

    override fun onImportPdfPages(importConfigs: PdfConverterService.ImportPdfConfigs) {
        // Without a page picker there is no insert position, so the import is dropped.
        if (pagePickerFragment == null) return
        importConfigs.drawingId = viewModel.board.id
        // Imported pages go right after the selected page. For example, selected order 3 gives a
        // start order of 4.
        importConfigs.pageStartOrder = pagePickerFragment!!.getSelectedPageOrder() + 1
        ImportPdfInBoardDialog.newInstance(importConfigs)
            .show(childFragmentManager, ImportPdfInBoardDialog::class.simpleName)
    }

    override fun onPDFPagesAdded(pageNumbers: List<Int>) {
        // An empty result logs nothing and keeps the current page.
        if (pageNumbers.isNotEmpty()) {
            MixpanelService.logEvent("PDF Pages Imported") {
                addParam("sessionId", viewModel.board.serverId)
                pagePickerFragment?.let { addParam("pageCount", it.getPagesCount()) }
                addParam("pdfPagesCount", pageNumbers.size)
            }
            // The picker is reloaded only when the page picker option is enabled.
            if (pagePickerOptionEnabled) pagePickerFragment!!.reloadPages()
            // Shows the first imported page.
            jumpToPage(pageNumbers[0])
        }
    }
}
