/*
 * Shows a long toast with the response's error string, using the failed-to-send-image string when
 * errorStringRes is null.
 */
package com.zalrorex.liveboard.network

import android.widget.Toast

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.UiResponse

fun SessionManager.sendImageAction(response: UiResponse) {
    Toast.makeText(
        context,
        response.errorStringRes ?: R.string.error_failed_to_send_image,
        Toast.LENGTH_LONG
    )
        .show()
}
