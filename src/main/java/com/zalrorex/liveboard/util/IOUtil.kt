/*
 * Helpers for files and Uris: guessing a media file's MIME type, packing several files into one
 * zip archive, and reading a Uri's display name or checking that it can still be opened. The
 * functions share no state and can be called in any order.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.Adler32
import java.util.zip.CheckedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val MIME_TYPE_PDF = "application/pdf"
const val MIME_TYPE_PNG = "image/png"

/**
 * Wildcard types that match any image or any video subtype.
 */
const val MIME_TYPE_IMAGE = "image/*"
const val MIME_TYPE_VIDEO = "video/*"

/**
 * The extension taken from the path is tried first. The metadata retriever, which opens the file,
 * is reached only when that lookup gives null or an empty string.
 */
fun File.getMediaFileMimeType(): String? {
    // The extension is parsed from the path string alone, so "/x/clip.mp4" gives "mp4" without
    // touching the file.
    val extension = MimeTypeMap.getFileExtensionFromUrl(path)
    if (!extension.isNullOrEmpty()) {
        // When an extension is found but has no mapping, null is returned and the retriever is not
        // tried.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
    val metaRetriever = MediaMetadataRetriever()
    metaRetriever.setDataSource(absolutePath)
    // apply hands back the extracted value after the retriever has been released.
    return metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).apply {
        metaRetriever.release()
    }
}

/**
 * Each input becomes an entry named only by its file name, so folder structure is flattened.
 * Returns false for empty input or any IOException, and true once the archive is finished.
 */
fun createZipFile(outputFile: File, inputFiles: Array<File>): Boolean {
    if (inputFiles.isEmpty()) {
        return false
    }
    var istream: FileInputStream? = null
    var dest: FileOutputStream? = null
    var checksum: OutputStream? = null
    var out: ZipOutputStream? = null
    try {
        dest = FileOutputStream(outputFile)
        checksum = CheckedOutputStream(dest, Adler32())
        out = ZipOutputStream(checksum)
        inputFiles.forEach {
            istream = FileInputStream(it)
            val entry = ZipEntry(it.name)
            out.putNextEntry(entry)
            var count: Int
            val data = ByteArray(1024)
            // read gives -1 at end of file, which ends the loop. Data is copied in chunks of up to
            // 1024 bytes.
            while (istream!!.read(data).also { byte -> count = byte } > 0) {
                out.write(data, 0, count)
            }
            out.closeEntry()
            istream?.close()
        }
        out.finish()
    } catch (e: IOException) {
        LogUtils.logException(e)
        return false
    } finally {
        out?.close()
        checksum?.close()
        dest?.close()
        // This closes the current input again if an exception hit in the middle of a copy.
        istream?.close()
    }
    return true
}

/**
 * Retrieves file name from [Uri].
 *
 * @param context Application context.
 * @return File name.
 */
fun Uri.getFileName(context: Context): String? {
    // For content Uris, the DISPLAY_NAME column of the first row is used. For file Uris, the text
    // after the last slash is used, so "/sdcard/a/b.png" gives "b.png". Any other scheme gives
    // null.
    return when (scheme) {
        ContentResolver.SCHEME_CONTENT -> {
            // use closes the cursor. A null cursor makes the whole expression null.
            context.contentResolver.query(this, null, null, null, null)?.use {
                if (it.moveToFirst()) {
                    return it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
                return null
            }
        }

        ContentResolver.SCHEME_FILE -> {
            return path?.let {
                it.substring(it.lastIndexOf("/") + 1)
            }
        }

        else -> return null
    }
}

/**
 * Check if provided [Uri] is valid and still accessible.
 *
 * @param activity Activity context.
 * @return Validity.
 */
fun Uri.isUriValid(activity: Activity): Boolean {
    // Any exception while opening counts as not valid.
    return try {
        activity.contentResolver.openInputStream(this) != null
    } catch (e: Exception) {
        false
    }
}
