/*
 * Pairs a uri with an application as a Source, and toString shows both.
 */
package com.zalrorex.liveboard.util

import android.app.Application
import android.net.Uri

class SUri(
    val application: Application,
    val uri: Uri
) : Source() {

    override fun toString(): String = "app: $application. uri: $uri"
}
