/*
 * Two listener objects pass free-line and shape option changes (colour, size or stroke width,
 * opacity) to the drawing fragment's current action and save each new value in settings. Colour
 * requests open a ColorPickerDialog as a child dialog. The class also implements many dialog and
 * fragment Listener interfaces.
 */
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

/**
 * Each implemented Listener interface lets the matching dialog or fragment call back into this
 * class.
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
     * Each free-line change is first applied to the current action in drawingFragment and then
     * written to the matching settings.freeLine field, so both stay in step.
     */
    private val freeLineOptionsListener = object : FreeLineOptionsListener {
        // This is not an override, so it exists only on this anonymous object. Free-line colour is
        // always applied with Paint.Style.FILL.
        fun onColorPicked(color: Int) {
            drawingFragment.updateCurrantActionColor(color, Paint.Style.FILL)
            settings.freeLineColor = color
        }

        // The picker gets one colour pair, taken from freeLineOptions.color rather than settings,
        // together with false. It is shown on childFragmentManager and tagged with the dialog's
        // simple class name.
        override fun onColorPickerRequest() {
            ColorPickerDialog
                .newInstance(1, listOf(Pair(freeLineOptions.color, Paint.Style.FILL)),  false)
                .show(childFragmentManager, ColorPickerDialog::class.simpleName)
        }

        // The Int size goes to the same updateCurrantActionSize call that shapes use with a Float
        // width.
        override fun onSizeChanged(size: Int) {
            drawingFragment.updateCurrantActionSize(size)
            settings.freeLineSize = size
        }

        override fun onOpacityChanged(opacity: Float) {
            drawingFragment.updateCurrantActionOpacity(opacity)
            settings.freeLineOpacity = opacity
        }
    }


    /**
     * This listener mirrors the free-line one but writes to the settings.shape fields, and its
     * colour handling also carries a Paint.Style.
     */
    private val shapeOptionsListener = object : ShapeOptionsListener {

        // Only one shapeColor is saved whatever the style, so choosing a stroke colour also
        // replaces the stored fill colour.
        fun onColorPicked(color: Int, style: Paint.Style) {
            drawingFragment.updateCurrantActionColor(color, style)
            settings.shapeColor = color
        }

        // Both pairs hold settings.shapeColor, one with FILL and one with STROKE, and the filled
        // flag is passed through unchanged.
        override fun onColorPickerRequest(filled: Boolean) {
            ColorPickerDialog
                .newInstance(
                    2,
                    listOf(Pair(settings.shapeColor, Paint.Style.FILL), Pair(settings.shapeColor, Paint.Style.STROKE)),
                    filled
                )
                .show(childFragmentManager, ColorPickerDialog::class.simpleName)
        }

        // The Float width updates the current action and is also stored as settings.shapeSize.
        override fun onStrokeWidthChanged(width: Float) {
            drawingFragment.updateCurrantActionSize(width)
            settings.shapeSize = width
        }

        // Opacity is applied to the current action first and then saved as settings.shapeOpacity.
        override fun onOpacityChanged(opacity: Float) {
            drawingFragment.updateCurrantActionOpacity(opacity)
            settings.shapeOpacity = opacity
        }
    }


}
