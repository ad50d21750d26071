/*
 * Toasts an upload error, defaulting to the failed-to-send-image message when resId is null.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.showToast

internal suspend fun SessionManager.handleUploadError(resId: Int?) {
    application.showToast(resId ?: R.string.error_failed_to_send_image, true)
}
