/*
 * Wraps one runtime permission request for a fragment. checkAndRequestPermission runs
 * requiresPermission at once when the permission is granted, defers to onShowRationale when a
 * rationale is due, and otherwise launches the system prompt. The result callback uses
 * shouldShowNeverAskAgainDialog to decide whether a refusal reaches onNeverAskAgain.
 */
package com.zalrorex.liveboard.util.permission

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

class PermissionDelegator(
    private val fragment: Fragment,
    private val permission: String,
    private val requiresPermission: () -> Unit,
    private val onShowRationale: (() -> Unit)?,
    private val onNeverAskAgain: (() -> Unit)?
) {
    private var shouldShowNeverAskAgainDialog: Boolean = true
    /**
     * Registered during construction, so the delegator must be created as early as
     * registerForActivityResult requires.
     */
    private val permissionCallback = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            requiresPermission()
        } else {
            // Check if 'never ask again' was selected
            if (shouldShowNeverAskAgainDialog && fragment.shouldShowRequestPermissionRationale(permission).not()) {
                onNeverAskAgain?.invoke()
            }
        }
        // Always reset required param for future
        shouldShowNeverAskAgainDialog = true
    }

    fun checkAndRequestPermission() {
        if (fragment.hasPermission(permission)) {
            requiresPermission()
        } else {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                if (onShowRationale == null) {
                    requestPermission()
                    return
                } else {
                    onShowRationale.invoke()
                    return
                }
            }
            permissionCallback.launch(permission)
        }
    }

    fun requestPermission() {
        // Keeps this launch's refusal from reaching onNeverAskAgain; the result callback sets the
        // flag back to true.
        shouldShowNeverAskAgainDialog = false
        permissionCallback.launch(permission)
    }
}
