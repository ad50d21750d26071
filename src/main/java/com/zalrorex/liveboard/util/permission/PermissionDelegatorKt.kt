@file:JvmName("PermissionDelegatorKt")

package com.zalrorex.liveboard.util.permission

import androidx.fragment.app.Fragment

/**
 *
 * Wrapper for adding direction to permission request
 *
 * The created delegator will check if the permission which is passed to it is already enabled
 * If yes, it will immediately return via the "requiresPermission"
 * If no and a rationale should be shown, two possibilities:
 *   1) "onShowRationale == null"
 *       - Request for permission immediately without prompting
 *   2) "onShowRationale != null"
 *       - Execute any action passed in "onShowRationale"
 *       - "onShowRationale" should have a "requestPermission" call in it.
 * Otherwise the permission is requested.
 * Any user response to permission prompt (Allow) will call "requiresPermission"
 * Denying with "never ask again" calls "onNeverAskAgain",
 * unless the request was made through "requestPermission"
 *
 */

fun Fragment.constructPermissionDelegator(
    permission: String,
    requiresPermission: () -> Unit,
    onShowRationale: (() -> Unit)? = null,
    onNeverAskAgain: (() -> Unit)? = null
) = PermissionDelegator(this, permission, requiresPermission, onShowRationale, onNeverAskAgain)
