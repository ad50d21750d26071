/*
 * Checks and requests runtime permissions from a fragment or context. requestNeededPermissions
 * asks in one prompt for whichever of microphone and camera are still missing. It then runs
 * onHasPermissions, shows a never-ask-again dialog, or does nothing. getPermissionsGrants renders
 * a grant summary.
 */
@file:JvmName("PermissionUtilsKt")

package com.zalrorex.liveboard.util.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.pages.extensions.showNeverAskAgainDialog

/**
 * Thin util wrapper methods for permission check
 */


// - Check for a particular permission

fun Context.hasPermission(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PERMISSION_GRANTED

/**
 * A fragment without a context counts as lacking the permission rather than failing.
 */
fun Fragment.hasPermission(permission: String) = context?.hasPermission(permission) ?: false

// - Request permissions if absent in unison

fun Fragment.requestNeededPermissions(isOwner: Boolean,onHasPermissions: () -> Unit) {
    // Activity Result callback
    val permissionsCallback = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        // If user has denied, then check if 'never ask again' is also selected
        var permissionDenied = false
        for ((permission, permissionResultAnswer) in permissions) {
            if (!permissionResultAnswer) {
                // Only the first permission refused with no rationale due shows the dialog; the
                // return skips the remaining results and onHasPermissions.
                if (isPermissionDenied(permission) && !shouldShowRequestPermissionRationale(permission)) {
                    showNeverAskAgainDialog(permission, isOwner)
                    return@registerForActivityResult
                }
                permissionDenied = true
            }
        }
        // Any other refusal withholds onHasPermissions silently.
        if (!permissionDenied) {
            onHasPermissions.invoke()
        }
    }
    // Filter out all permissions those are granted already
    val permissionsToRequest = listOf(RECORD_AUDIO, CAMERA)
        .filter { needed -> isPermissionDenied(needed) }
        .toTypedArray()
    // Call permission dialog
    if (permissionsToRequest.isNotEmpty()) {
        // Example: with RECORD_AUDIO already granted and CAMERA not, only CAMERA is requested, and
        // the result map holds just that entry.
        permissionsCallback.launch(permissionsToRequest)
    } else {
        onHasPermissions.invoke()
    }
}

/**
 * Produces entries like "android.permission.CAMERA = true | ", with the separator after every
 * entry including the last.
 */
fun Fragment.getPermissionsGrants(vararg permissions: String): String = StringBuilder().apply {
    permissions.forEach { permission ->
        append("$permission = ${hasPermission(permission)}" + " | ")
    }
}.toString()

/**
 * Unlike hasPermission, this calls requireContext, which throws when the fragment has no context.
 */
fun Fragment.isPermissionDenied(permission: String) = ContextCompat.checkSelfPermission(requireContext(),permission) == PackageManager.PERMISSION_DENIED
