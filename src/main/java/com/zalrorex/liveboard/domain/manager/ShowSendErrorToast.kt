package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.showToast

private suspend fun SessionManager.showSendErrorToast(resId: Int?) {
    // A null resource id falls back to the failed-image-send message.
    application.showToast(resId ?: R.string.error_failed_to_send_image, true)
}
