/*
 * Reacts to changes in the collaboration bar's width by adjusting the board's start padding. Each
 * width value is handled in a coroutine that runs only while the fragment is resumed, so the
 * padding reflects the call state at that moment. Some combinations of call state and width are
 * ignored, and the padding is applied only in landscape.
 */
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

/**
 * Implements listener interfaces so that the dialogs and child fragments it opens can report their
 * results back to this board screen.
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
     * Each emitted width starts its own coroutine. launchWhenResumed suspends that coroutine
     * whenever the lifecycle is below RESUMED, so several queued emissions can run in order once
     * the fragment resumes.
     */
    private val collaborationBarWidthObserver: androidx.lifecycle.Observer<Int> = Observer {
        LogUtils.log(this, "collaborationBarWidthObserver")
        lifecycleScope.launchWhenResumed {
            // This second log appears only when the block actually runs, which separates resumed
            // handling from the raw emission logged above.
            LogUtils.log(this, "collaborationBarWidthObserver inside ")
            // Because && binds tighter than ||, this reads as (no current call and width 0) or (a
            // call happened before and width > 0). For example, width 0 with no call is skipped,
            // and width 240 after an earlier call is also skipped.
            if (!collaborationViewModel.hasStartedOrJoinedCall() && it == 0 || (collaborationViewModel.previouslyHasStartedOrJoinedACall && it > 0)) {
                // The labelled return leaves only this coroutine block. The observer stays
                // registered for later widths.
                return@launchWhenResumed
            }
            // In portrait nothing changes. In landscape a width of 240 becomes a start padding of
            // 240f.
            if (DisplayHelper.isInLandscapeMode(resources)) {
                setInitPaddingValuesForSpacing(startPadding = it.toFloat())
            }
        }
    }


}
