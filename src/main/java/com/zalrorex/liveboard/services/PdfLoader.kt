/*
 * Opens a PDF from a content Uri on the IO dispatcher and reports the result to subclass callbacks
 * from a coroutine started on the main dispatcher. start launches the job and cancel stops it.
 * Password, missing file and parse failures become the integer error codes passed to onError. The
 * file descriptor is closed on any failure during opening, and the opened document is closed too
 * if the job is cancelled after opening finished.
 */
package com.zalrorex.liveboard.services

import android.app.Application
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.zalrorex.liveboard.util.LogUtils.log
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfPasswordException
import com.shockwave.pdfium.PdfiumCore
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class PdfLoader(
    private val application: Application, private val uri: Uri,
    private val password: String? = null
) {
    companion object {
        const val ERROR_INCORRECT_PASSWORD = 1
        const val ERROR_PASSWORD_PROTECTED = 2
        const val ERROR_FILE_NOT_FOUND = 3
        const val ERROR_NOT_PDF = 4
    }

    private var job: Job? = null

    fun start() {
        log("Starting to load Pdf file. uri: $uri", PdfLoader::class.java)
        job = CoroutineScope(Dispatchers.Main).launch {
            try {
                val pdfFile = doInBackground()
                // The job is cleared before onFinish, so a later cancel call does nothing.
                job = null
                log("Load pdf file completed. uri: $uri", PdfLoader::class.java)
                onFinish(pdfFile)
            } catch (e: PdfPasswordException) {
                log("Load pdf file failed incorrect password. uri: $uri", PdfLoader::class.java)
                // With no password given the file counts as protected; with one given, the
                // password counts as wrong.
                onError(if (password == null) ERROR_PASSWORD_PROTECTED else ERROR_INCORRECT_PASSWORD)
            } catch (e: FileNotFoundException) {
                log("Load pdf file failed. file not found. uri: $uri", PdfLoader::class.java)
                onError(ERROR_FILE_NOT_FOUND)
            } catch (e: IOException) {
                log("Load pdf file failed. File not in PDF format or corrupted. $e", PdfLoader::class.java)
                onError(ERROR_NOT_PDF)
            }
        }
    }

    fun cancel() {
        job?.cancel()
    }

    abstract fun onFinish(pdfFile: PdfFile)

    abstract fun onError(error: Int)

    private suspend fun doInBackground(): PdfFile {
        var pfd: ParcelFileDescriptor? = null
        var openedCore: PdfiumCore? = null
        var openedDocument: PdfDocument? = null
        try {
        // withContext throws CancellationException when the caller was cancelled, even if this
        // block already finished and returned a PdfFile.
        return withContext(Dispatchers.IO) {
            try {
                // The descriptor is opened read-only.
                pfd = application.contentResolver.openFileDescriptor(uri, "r")
                val core = PdfiumCore(application)
                val pdfDocument = core.newDocument(pfd, password)
                // These are set only after newDocument succeeds, so the cancellation handler
                // closes only a document that really opened.
                openedCore = core
                openedDocument = pdfDocument
                PdfFile(uri, core, pdfDocument)
            } catch (exception: Exception) {
                // Closes the descriptor before rethrowing, so a failed open does not leave it
                // open.
                pfd?.close()
                throw exception
            }
        }
        } catch (e: CancellationException) {
            // Closes the document and descriptor that the cancelled result would otherwise leave
            // open, then rethrows so cancellation still propagates.
            openedDocument?.let { openedCore?.closeDocument(it) }
            pfd?.close()
            throw e
        }
    }
}
