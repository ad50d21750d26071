/*
 * Builds ready-made delegators for storage writing, the microphone and the camera. Each one has no
 * rationale step and shows a dialog naming the feature when the permission is refused for good.
 * With no rationale handler, a rationale case requests through requestPermission, so a refusal
 * after that shows no dialog.
 */
@file:JvmName("PermissionTypesKt")

package com.zalrorex.liveboard.util.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.extensions.showNeverAskAgainDialog
import com.zalrorex.liveboard.viewmodel.BoardViewModel

fun Fragment.getStorageWritePermission(function: () -> Unit): PermissionDelegator = constructPermissionDelegator(
    WRITE_EXTERNAL_STORAGE,
    function,
    onNeverAskAgain = { showNeverAskAgainDialog(R.string.need_storage_dialog_title, R.string.need_storage_dialog_msg_for_call) }
)

fun Fragment.getAudioPermission(viewModel: BoardViewModel,function: () -> Unit): PermissionDelegator = constructPermissionDelegator(
    RECORD_AUDIO,
    function,
    onNeverAskAgain = {
        showNeverAskAgainDialog(R.string.need_mic_dialog_title,
            if (viewModel.isOwner()) {
                // isOwner is read when the refusal happens, not when the delegator is built, so
                // host status at that moment picks the message.
                R.string.need_mic_dialog_msg_for_call_as_host
            } else {
                R.string.need_mic_dialog_msg_for_call
            }
        ) }
)

fun Fragment.getCameraPermission(function: () -> Unit): PermissionDelegator = constructPermissionDelegator(
    CAMERA,
    function,
    onNeverAskAgain = {
        showNeverAskAgainDialog(R.string.need_camera_dialog_title,
            R.string.need_camera_dialog_msg_for_host_call
        )
    }
)
