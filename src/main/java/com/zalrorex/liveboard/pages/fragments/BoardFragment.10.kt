/*
 * Hosts a board screen and acts as the callback target for its many dialogs and child screens,
 * each of which reports back through the Listener interface it implements. The shown code
 * registers a camera-capture launcher at construction time. When the capture succeeds, it locates
 * the captured image as a file Uri and hands it to drawingFragment.
 */
package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.pages.BoardMoreMenuDialog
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
import com.zalrorex.liveboard.pages.extensions.contains
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragment
import com.zalrorex.liveboard.pages.fragments.chat.ChatState
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen
import com.zalrorex.liveboard.pages.screens.MathOptionsScreen
import com.zalrorex.liveboard.pages.screens.RecordingControllerScreen
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.pages.viewModels.ActionType
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.widget.BoardMoreMenu
import org.json.JSONObject

/**
 * Each Listener interface lets the matching dialog or fragment call back into this fragment when
 * the user acts, so removing one breaks the callbacks from that dialog.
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
     * registerForActivityResult must run before the fragment is created, which is why it sits in a
     * property initializer rather than in a click handler. TakePicture writes to the Uri given at
     * launch and returns only a Boolean.
     */
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            LogUtils.debug(this, "take photo with camera = $success")
            // A false result, such as a cancelled capture, does nothing.
            if (success) {
                // Process the captured photo
                val context = context ?: return@registerForActivityResult
                // The contract's result carries no Uri, so the image location is rebuilt from the
                // temp file that FileManager provides.
                val imageUri = Uri.fromFile(FileManager.getTempImageActionFile(context))
                drawingFragment.takePhotoImage(imageUri)
            }
        }



}
