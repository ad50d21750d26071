/*
 * Lets blocking callers, including Java through the static entry point, load an image with Coil
 * and get it back as a Bitmap.
 */
package com.zalrorex.liveboard.util

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.request.GetRequest
import kotlinx.coroutines.runBlocking

object ImageLoaderCompat {

    @WorkerThread
    @JvmStatic
    @Throws(InterruptedException::class)
    fun getBlocking(imageLoader: ImageLoader, request: GetRequest): Bitmap {
        // Blocks the calling thread until loading finishes, so it belongs on a worker thread.
        return runBlocking {
            imageLoader.get(request).toBitmap()
        }
    }
}
