/*
 * Moves images and videos between local files and remote URLs over HTTP, with each call wrapped in
 * makeEmptySafeCall. Uploads send a file as a PUT body and hand the Response to convertResponse.
 * Downloads stream a GET body to disk in 8192-byte chunks on the IO dispatcher, and can append an
 * extension taken from the Content-Type header. Video transfers report byte counts to a
 * ProgressListener by posting to the main looper, so callbacks run on the main thread. Partly
 * written download files are deleted when copying throws or the coroutine is cancelled.
 */
package com.zalrorex.liveboard.network.rest.client

import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap

import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.RetrofitFactory
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeEmptySafeCall
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getMediaFileMimeType

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import okio.BufferedSink

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Streaming
import retrofit2.http.Url

class StorageClient {
    /**
     * Built once per StorageClient from RetrofitFactory; all four transfer methods call through
     * this one service.
     */
    private val service = RetrofitFactory.build().create(StorageService::class.java)

    suspend fun uploadImageNow(
        url: String,
        file: File
    ) = makeEmptySafeCall {
        val imagePng = "image/png"
        var mimeType = file.getMediaFileMimeType()
        // When the lookup gives null or an empty string, the body is labelled image/png.
        if (mimeType.isNullOrEmpty())
            mimeType = imagePng
        // toMediaTypeOrNull returns null for a malformed type string, which leaves the body
        // without a content type.
        val requestBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
        val response = service.uploadImageNow(url, requestBody)
        convertResponse(response)
    }

    suspend fun downloadImage(
        url: String,
        outFile: File,
        addExtension: Boolean = true
    ) = makeEmptySafeCall {
        val response = service.downloadImage(url)
        // A non-2xx response returns Failure(null) before anything is written to disk.
        if (response.isSuccessful) {
            var fileOut = outFile
            if (addExtension) {
                val contentType = response.headers()["Content-Type"]
                if (contentType != null && contentType.matches(Regex("image/.+"))) {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)?.let { extension ->
                        fileOut = File(outFile.parent, "${outFile.name}.$extension")
                    }
                }
            }
            // Creates any missing parent folders, so FileOutputStream does not fail on a path that
            // does not exist yet.
            fileOut.parentFile?.mkdirs()
            withContext(Dispatchers.IO) {
                val responseBody = response.body() ?: return@withContext Failure(null)
                var success = false
                var inStream: InputStream? = null
                var outStream: FileOutputStream? = null
                try {
                    val buffer = ByteArray(8192)
                    var read: Int
                    inStream = responseBody.byteStream()
                    outStream = FileOutputStream(fileOut)
                    while (inStream.read(buffer).also {read = it} != -1) {
                        outStream.write(buffer, 0, read)
                        // Cancellation is checked after each chunk. Returning here leaves success
                        // false, so the finally block deletes the partial file.
                        if (!isActive) {
                            return@withContext Failure(null)
                        }
                    }
                    // Must be set before returning so the finally block keeps the finished file.
                    success = true
                    return@withContext Success(fileOut)
                } catch (e: Exception) {
                    LogUtils.logException(e)
                    return@withContext Failure(e)
                } finally {
                    inStream?.close()
                    outStream?.close()
                    if (!success) {
                        fileOut.delete()
                    }
                }
            }
        } else {
            Failure(null)
        }
    }

    suspend fun uploadVideo(
        url: String,
        mimeType: String,
        videoFile: File,
        progressListener: ProgressListener?
    ) = makeEmptySafeCall {
        val requestBody = ProgressRequestBody(
            contentType = mimeType.toMediaTypeOrNull(),
            file = videoFile,
            progressListener = progressListener
        )
        val response = service.uploadVideo(url, requestBody)
        convertResponse(response)
    }

    /**
     * If `into` file has extension, no change to the file name; if otherwise, a proper extension will be added automatically
     */
    suspend fun downloadVideo(
        url: String,
        into: File,
        progressListener: ProgressListener?
    ) = makeEmptySafeCall {
        val response = service.downloadVideo(url)
        if (!response.isSuccessful) {
            // A failed HTTP status returns before any file or stream is opened.
            return@makeEmptySafeCall Failure(null)
        }
        val headers = response.headers()
        var downloadFile = into
        // Only a target without an extension is renamed. For example, "clip" with Content-Type
        // video/mp4 becomes "clip.mp4", while "clip.bin" stays as it is.
        if (into.extension.isEmpty()) {
            headers["Content-Type"]?.let { contentType ->
                if (contentType.matches(Regex("video/.+"))) {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(
                        contentType
                    )?.let { mt ->
                        downloadFile = File(into.parent, "${into.name}.$mt")
                    }
                }
            }
        }
        // A missing Content-Length header gives 0, which ProgressListener treats as unknown
        // length.
        val fileSize = headers["Content-Length"]?.toLong() ?: 0
        withContext(Dispatchers.IO) {
            val body = response.body() ?: return@withContext Failure(null)
            var inStream: InputStream? = null
            var outStream: FileOutputStream? = null
            try {
                inStream = body.byteStream()
                outStream = FileOutputStream(downloadFile)
                val buffer = ByteArray(8192)
                var read: Int
                var progress: Long = 0
                var isCancelled = false
                val handler = Handler(Looper.getMainLooper())
                while (inStream.read(buffer).also {read = it} != -1) {
                    progress += read.toLong()
                    outStream.write(buffer, 0, read)
                    if (!isActive) {
                        isCancelled = true
                        break
                    }
                    // The lambda captures the progress variable itself, so it reads the value at
                    // the moment it runs on the main thread. Several queued posts can therefore
                    // report the same, larger count.
                    handler.post {
                        progressListener?.onProgressUpdated(progress, fileSize)
                    }
                }
                if (isCancelled) {
                    // The stream is closed before deleting so the file handle is released. The
                    // second close in finally has no further effect.
                    outStream.close()
                    downloadFile.delete()
                    return@withContext Failure(null)
                }
                Success(downloadFile)
            } catch (e: Exception) {
                outStream?.close()
                downloadFile.delete()
                LogUtils.logException(e)
                // Unlike downloadImage, the caught exception is logged but not carried in the
                // Failure.
                Failure(null)
            } finally {
                inStream?.close()
                outStream?.close()
            }
        }
    }

    /**
     * Progress listener to get download/upload progress
     */
    interface ProgressListener {
        /**
         * To get progress updated
         *
         * @param uploaded Bytes transferred so far.
         * @param length Expected total length in bytes, 0 if unknown.
         */
        fun onProgressUpdated(uploaded: Long, length: Long)
    }

    /**
     * Streams a file as a request body and reports upload progress. contentLength reports
     * file.length(), so the length sent in the header matches the bytes that writeTo writes.
     */
    private class ProgressRequestBody(
        private val contentType: MediaType?,
        private val file: File,
        private val progressListener: ProgressListener? = null
    ): RequestBody() {
        override fun contentLength(): Long {
            return file.length()
        }

        override fun contentType(): MediaType? {
            return contentType
        }

        /**
         * Each call rereads the file from the start and restarts the uploaded count at 0.
         */
        override fun writeTo(sink: BufferedSink) {
            val fileLength = file.length()
            val buffer = ByteArray(8192)
            var read: Int
            var uploaded: Long = 0
            file.inputStream().use { inStream ->
                val handler = Handler(Looper.getMainLooper())
                while (inStream.read(buffer).also { read = it } != -1) {
                    uploaded += read.toLong()
                    sink.write(buffer, 0, read)
                    // Like the download loop, the posted lambda reads the shared uploaded counter
                    // when it runs, not when it was posted.
                    handler.post {
                        progressListener?.onProgressUpdated(uploaded, fileLength)
                    }
                }
            }
        }
    }

    interface StorageService {
        @Streaming
        @GET
        suspend fun downloadImage(
            @Url url: String
        ): Response<ResponseBody>

        @Streaming
        @GET
        suspend fun downloadVideo(
            @Url url: String
        ): Response<ResponseBody>

        /**
         * Response<Void> means no response body is read, so only the status reaches
         * convertResponse.
         */
        @PUT
        suspend fun uploadImageNow(
            @Url url: String,
            @Body requestBody: RequestBody
        ): Response<Void>

        @PUT
        suspend fun uploadVideo(
            @Url url: String,
            @Body requestBody: RequestBody
        ): Response<Void>
    }
}
