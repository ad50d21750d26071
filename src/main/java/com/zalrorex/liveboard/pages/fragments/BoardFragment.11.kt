/*
 * Hosts the board screen as a Fragment that many dialogs and child fragments call back into
 * through the listener interfaces it implements. The shown part registers three activity-result
 * launchers while the fragment is being constructed: one for picking an image, one for screen
 * recording and one for importing a PDF. Each callback drops any result that is not RESULT_OK. It
 * then forwards the returned data: a decoded bitmap goes to the view model, the result code and
 * Intent go to the recorder service, and the document Uri goes to importPdf.
 */
package com.zalrorex.liveboard.pages.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.media.projection.MediaProjectionManager
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.data.Corner
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.ShareBoardDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.services.conference.CallAction
import com.zalrorex.liveboard.services.conference.CallState
import com.zalrorex.liveboard.util.ContextUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeBitmap
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.makePickImageFromFilesIntent
import com.zalrorex.liveboard.util.makePickLocalPdfIntent
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.R
import org.koin.android.ext.android.get

/**
 * Each implemented Listener lets the matching dialog or fragment report its outcome to this
 * fragment.
 */
class BoardFragment :
    Fragment(),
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
    DeleteDialog.Listener
{
    // Launchers are property initializers so they are registered before the fragment is created,
    // which AndroidX requires of registerForActivityResult.
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled pick or a result with no Uri ends the callback without adding anything.
        val uri = result.data?.data ?: return@registerForActivityResult
        // decodeBitmap can return null, for example on an unreadable source, and in that case the
        // image is skipped silently.
        val bitmap = decodeBitmap(
            ImageDecoder.createSource(ContextUtils.contentResolver, uri),
            ContextUtils.displayRealSize
        ) ?: return@registerForActivityResult
        // Only a successfully decoded bitmap reaches the view model, so addImage never receives
        // null.
        getViewModel().addImage(bitmap)
    }


    // Both a non-OK code and a missing data Intent abort the callback, so the non-null assertion
    // below cannot fail.
    private val screenRecordingLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            return@registerForActivityResult
        }
        // prepare must receive the returned code and Intent before start is called, and if
        // recorderService is null both calls are skipped.
        recorderService?.prepare(result.resultCode, result.data!!)
        recorderService?.start()
    }


    // Uses the same OK-and-non-null-data guard as the recording launcher before handing the result
    // on.
    private val pdfImportLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            return@registerForActivityResult
        }
        // The Uri inside the returned Intent identifies the chosen document that importPdf loads
        // into the board.
        importPdf(result.data!!.data!!)
    }


}
