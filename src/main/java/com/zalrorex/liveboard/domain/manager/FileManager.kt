/*
 * Lays out the app's private storage: per-account folders under filesDir, named by the current
 * account id or a placeholder when there is none, plus shared cache and log folders. Instance
 * methods build paths for profile images, page thumbnails, action images and formula SVGs through
 * getAccountDir, which creates folders on first use. Companion functions copy files, write
 * temporary cache files, archive logs, purge old caches and delete an account's data. One lazily
 * created instance lives in the companion, and resetAccountId must run after the active account
 * changes so later paths point at the new account folder.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.IOUtils
import com.zalrorex.liveboard.util.ImageCompressor
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SBitmap
import com.zalrorex.liveboard.util.SUri
import com.zalrorex.liveboard.util.createZipFile
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileManager(
    private val application: Context,
    accountId: String?
) {
    /**
     * Mutable so resetAccountId can retarget the existing singleton; a null constructor argument
     * becomes TEMP_NO_ACCOUNT_ID.
     */
    private var accountId: String

    init {
        this.accountId = accountId ?: TEMP_NO_ACCOUNT_ID
    }

    /**
     * Folders not tied to an account; getRootDir puts the four CACHE_ ones under cacheDir and
     * LOGGER_OUTPUT under filesDir.
     */
    enum class SharedDir {
        CACHE_IMAGE, CACHE_SHARED, CACHE_PDF, CACHE_LOGGER, LOGGER_OUTPUT
    }

    /**
     * Subfolders of the account folder; ACCOUNT is the account folder itself.
     */
    enum class AccountFilesDir {
        ACCOUNT, PROFILE, ACTIONS, PAGES, VIDEOS
    }

    /**
     * Builds the path and creates any missing parents with mkdirs, whose result is not checked.
     * Example: account id "no_account" with PAGES gives filesDir/no_account/Pages.
     */
    fun getAccountDir(pathType: AccountFilesDir): File {
        val file = when (pathType) {
            AccountFilesDir.ACCOUNT -> File(application.filesDir, accountId)
            AccountFilesDir.PROFILE -> File(application.filesDir, "$accountId/Profile")
            AccountFilesDir.ACTIONS -> File(application.filesDir, "$accountId/Actions")
            AccountFilesDir.PAGES -> File(application.filesDir, "$accountId/Pages")
            AccountFilesDir.VIDEOS -> File(application.filesDir, "$accountId/Videos")
        }
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Keeps the source extension, so "pic.jpg" becomes Profile/profile.jpg and a file with no
     * extension becomes Profile/profile.
     */
    fun storeProfileImage(imageFile: File): File {
        val ext = imageFile.extension
        val profileDir = getAccountDir(AccountFilesDir.PROFILE)
        val result = File(profileDir, "$PROFILE_IMAGE_FILE_NAME${if (ext.isEmpty()) "" else ".$ext"}")
        copyFile(imageFile, result)
        return result
    }

    /**
     * Returns a path only, with no extension; nothing is created or checked here.
     */
    fun getProfileImageOutFile(): File {
        val profileDir = getAccountDir(AccountFilesDir.PROFILE)
        return File(profileDir, PROFILE_IMAGE_FILE_NAME)
    }

    /**
     * Deletes every other entry in the Profile folder so only the given file remains; File
     * equality compares paths, so the argument must use the same path form as listFiles returns.
     */
    fun setProfileImage(profileImage: File) {
        getAccountDir(AccountFilesDir.PROFILE).listFiles()?.forEach {
            if (it != profileImage) {
                it.delete()
            }
        }
    }

    /**
     * imageName is resolved inside the Profile folder and may not exist.
     */
    fun getProfileImage(imageName: String): File {
        val profileDir = getAccountDir(AccountFilesDir.PROFILE)
        return File(profileDir, imageName)
    }

    /**
     * Removes the whole Profile folder; the next getAccountDir(PROFILE) call recreates it empty.
     */
    fun deleteProfileImage() {
        deleteDirectory(getAccountDir(AccountFilesDir.PROFILE))
    }

    /**
     * The destination sits in Pages/<drawingId>/ and is named by page number; output is PNG,
     * limited to 640x640 pixels and to a 1 MiB size setting.
     */
    fun storePageThumbnail(
        image: Bitmap,
        drawingId: Long,
        pageNumber: Int,
        recycle: Boolean = true
    ): File? {
        val pagesDir = File(getAccountDir(AccountFilesDir.PAGES), drawingId.toString())
        return ImageCompressor().compress(SBitmap(image, recycle)) {
            destination = File(pagesDir, "$pageNumber")
            maxSize = 1024 * 1024
            maxResolution = ImageCompressor.Size(PAGE_THUMBNAIL_MAX_SIZE, PAGE_THUMBNAIL_MAX_SIZE)
            format = ImageCompressor.Format.PNG
        }
    }

    /**
     * Example: drawing 42, page 3 gives Pages/42/3.png; existence is not checked.
     */
    fun getPageThumbnail(drawingId: Long, pageNumber: Int): File {
        return File(getAccountDir(AccountFilesDir.PAGES), "$drawingId/$pageNumber.png")
    }

    /**
     * Copies into the other drawing's folder under the same page number; copyFile creates the
     * target folder, and a failed copy is only logged.
     */
    fun copyPageThumbnail(drawingId: Long, pageNumber: Int, copyDrawingId: Long) {
        val copyFrom = getPageThumbnail(drawingId, pageNumber)
        val copyTo = getPageThumbnail(copyDrawingId, pageNumber)
        copyFile(copyFrom, copyTo)
    }

    /**
     * Removes every thumbnail of the drawing along with its folder.
     */
    fun deleteBoardPageThumbnails(drawingId: Long) {
        val pageFilesDir = File(getAccountDir(AccountFilesDir.PAGES), drawingId.toString())
        deleteDirectory(pageFilesDir)
    }

    fun deletePageThumbnail(drawingId: Long, pageNumber: Int) {
        val pageFile = getPageThumbnail(drawingId, pageNumber)
        pageFile.delete()
    }

    /**
     * The extension comes from the MIME type, so "image/png" with action "a1" gives a1.png, while
     * an unknown type gives the bare action id.
     */
    fun storeGraphActionImageFile(
        inputStream: InputStream,
        drawingId: Long,
        actionId: String,
        fileMimeType: String
    ): File? {
        // storeImage creates this folder with mkdir, a single level, which works because
        // getAccountDir has already created Actions.
        val actionsDir = File(getAccountDir(AccountFilesDir.ACTIONS), drawingId.toString())
        val extension by lazy {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeType)
        }

        val fileName = if (extension != null) "$actionId.$extension" else actionId

        return storeImage(inputStream, fileName, actionsDir)
    }

    /**
     * Writes Actions/<drawingId>/<actionId>.png; with the default recycle=true the bitmap is
     * unusable after the call.
     */
    fun storeImageAction(imageData: Bitmap, drawingId: Long, actionId: String, recycle: Boolean = true): File? {
        val actionsDir = File(getAccountDir(AccountFilesDir.ACTIONS), drawingId.toString())
        return storeImage(imageData, actionId, actionsDir, recycle)
    }

    /**
     * Decodes from the Uri and compresses to at most 2560x2560 pixels with a 2 MiB size setting;
     * the context is cast to Application, which holds for the singleton because getInstance passes
     * applicationContext.
     */
    fun storeImageAction(imageUri: Uri, drawingId: Long, actionId: String): File? {
        return ImageCompressor().compress(SUri(application as Application, imageUri)) {
            maxSize = 2 * 1024 * 1024
            destination = getImageAction(drawingId, actionId)
            maxResolution = ImageCompressor.Size(2560, 2560)
        }
    }

    /**
     * filename must carry whatever extension the file was stored with.
     */
    fun getImageAction(drawingId: Long, filename: String): File {
        return File(getAccountDir(AccountFilesDir.ACTIONS), "$drawingId/$filename")
    }

    /**
     * Writes the SVG text to Actions/<drawingId>/SVG/<actionId>.svg, creating the SVG subfolder
     * first; any exception is logged and yields null.
     */
    fun storeFormulaAction(drawingId: Long, actionId: String, svg: String): File? {
        val actionFile = getFormulaAction(drawingId, actionId)
        try {
            actionFile.parentFile?.mkdirs()
            actionFile.writeText(svg)
            return actionFile
        } catch (e: Exception) {
            LogUtils.logException(e)
            return null
        }
    }

    fun deleteFormulaAction(drawingId: Long, actionId: String) {
        val file = getFormulaAction(drawingId, actionId)
        file.delete()
    }

    fun getFormulaAction(drawingId: Long, actionId: String): File {
        return File(getAccountDir(AccountFilesDir.ACTIONS), "$drawingId/SVG/$actionId.svg")
    }

    /**
     * Only .jpg, .png or .jpeg survive as the new extension. Example: "a1.jpeg" copied into
     * drawing 7 as action "b2" gives Actions/7/b2.jpeg, while "a1.gif" gives Actions/7/b2. Returns
     * null when the copy fails.
     */
    fun copyActionImageFile(
        fromDrawingId: Long,
        fromFileName: String,
        inDrawingId: Long,
        inActionId: String
    ): File? {
        val ext = getExtensionFromName(fromFileName)
        val fromFile = File(getAccountDir(AccountFilesDir.ACTIONS), "$fromDrawingId/$fromFileName")
        val toFile = File(getAccountDir(AccountFilesDir.ACTIONS), "$inDrawingId/$inActionId${ext ?: ""}")
        return if (copyFile(fromFile, toFile)) {
            toFile
        } else {
            null
        }
    }

    fun deleteImageAction(drawingId: Long, filename: String) {
        val imageFile = getImageAction(drawingId, filename)
        imageFile.delete()
    }

    /**
     * Removes the board's action images and its SVG subfolder in one recursive delete.
     */
    fun deleteBoardActions(boardId: Long) {
        val imageFilesDir = File(getAccountDir(AccountFilesDir.ACTIONS), boardId.toString())
        deleteDirectory(imageFilesDir)
    }

    companion object {
        /**
         * Pixel bounds for the longer side of stored profile images and page thumbnails.
         */
        const val PROFILE_IMAGE_MAX_SIZE = 320
        const val PAGE_THUMBNAIL_MAX_SIZE = 640

        private const val TEMP_PROFILE_IMAGE_FILE_NAME = "temp_profile"
        private const val PROFILE_IMAGE_FILE_NAME = "profile"
        private const val TEMP_IMAGE_ACTION_FILE_NAME = "tmp"

        private const val TEMP_NO_ACCOUNT_ID = "no_account"


        /**
         * Shared instance; deleteAccountData sets it back to null when that account is deleted.
         */
        private var instance: FileManager? = null

        /**
         * Double-checked creation under the companion lock; the account id is read from settings
         * only when the instance is first built.
         */
        fun getInstance(context: Context): FileManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FileManager(
                            context.applicationContext,
                            SettingsPreferencesFactory.settings.currentAccountId
                        )
                    }
                }
            }
            return instance!!
        }

        /**
         * Example: after sign-in as "abc", the singleton's id becomes "abc" and
         * filesDir/no_account is renamed to filesDir/abc, so data made while signed out moves to
         * the account. The Boolean from renameTo is not checked.
         */
        fun resetAccountId(context: Context) {
            val newAccountId = SettingsPreferencesFactory.settings.currentAccountId
                ?: TEMP_NO_ACCOUNT_ID

            if (instance == null) {
                getInstance(context)
            } else {
                instance!!.accountId = newAccountId
            }
            // If there is an active account,
            // move the folder from `no_account` to the real account id
            if (newAccountId != TEMP_NO_ACCOUNT_ID) {
                val tempFolder = File(context.filesDir, TEMP_NO_ACCOUNT_ID)
                if (tempFolder.exists()) {
                    tempFolder.renameTo(File(context.filesDir, newAccountId))
                }
            }
        }

        /**
         * Opens the destination in "w" mode, and a null descriptor becomes an IOException. The
         * source is copied through channels, both streams and the descriptor are closed in
         * finally, and an IOException gives false.
         */
        fun copyFile(contentResolver: ContentResolver, destinationUri: Uri, source: File): Boolean {
            var istream: FileInputStream? = null
            var ostream: FileOutputStream? = null
            var pfd: ParcelFileDescriptor? = null
            try {
                pfd =
                    contentResolver.openFileDescriptor(destinationUri, "w") ?: throw IOException()
                ostream = FileOutputStream(pfd.fileDescriptor)
                istream = FileInputStream(source)


                val inChannel = istream.channel
                val outChannel = ostream.channel

                inChannel.transferTo(0, inChannel.size(), outChannel)

                return true
            } catch (e: IOException) {
                LogUtils.logException(e)
            } finally {
                IOUtils.close(istream)
                IOUtils.close(ostream)
                pfd?.close()
            }
            return false
        }

        /**
         * The source is opened first, so a missing source fails before the destination folder or
         * file is created.
         */
        fun copyFile(source: File, destination: File): Boolean {
            var istream: FileInputStream? = null
            var ostream: FileOutputStream? = null
            try {
                istream = FileInputStream(source)
                destination.parentFile.mkdirs()
                ostream = FileOutputStream(destination)

                val inChannel = istream.channel
                val outChannel = ostream.channel

                inChannel.transferTo(0, inChannel.size(), outChannel)

                return true
            } catch (e: IOException) {
                LogUtils.logException(e)
            } finally {
                IOUtils.close(istream)
                IOUtils.close(ostream)
            }
            return false
        }

        /**
         * A null input stream returns false before any destination file is made; both streams are
         * closed in finally.
         */
        fun copyFromUri(context: Context, uriSource: Uri, destination: File): Boolean {
            var istream: InputStream? = null
            var ostream: FileOutputStream? = null
            try {
                istream = context.contentResolver.openInputStream(uriSource) ?: return false
                destination.parentFile.mkdirs()
                ostream = FileOutputStream(destination)
                istream.copyTo(ostream)
                return true
            } catch (e: IOException) {
                LogUtils.logException(e)
            } finally {
                istream?.close()
                ostream?.close()
            }
            return false
        }

        fun getLoggerOutputFileDir(context: Context): File {
            return getRootDir(context, SharedDir.LOGGER_OUTPUT)
        }

        /**
         * Runs on the IO dispatcher and zips every file in the logger output folder into
         * cache/Logger/log.zip, reusing that one path each time; returns null when createZipFile
         * reports false.
         */
        suspend fun generateTempLogFile(context: Context): File? {
            return withContext(Dispatchers.IO) {
                LogUtils.log("Starting to generate archive from logged files", FileManager::class.java)
                val loggerDir = getLoggerOutputFileDir(context)
                val logArchiveFile = File(getRootDir(context, SharedDir.CACHE_LOGGER), "log.zip")
                val result = createZipFile(logArchiveFile, loggerDir.listFiles())
                LogUtils.log("Generate support file success result: $result", FileManager::class)
                if (result) logArchiveFile else null
            }
        }

        /**
         * Example: "Math: ch/1?" becomes cache/PDF/"Math_ ch_1_.pdf".
         */
        fun getBoardPdfCachedFile(context: Context, name: String): File {
            // Remove unsupported characters from file name
            val filteredName = filterOutFromName(name)
            val dirs = getRootDir(context, SharedDir.CACHE_PDF)
            return File(dirs, "$filteredName$EXT_PDF")
        }

        /**
         * Writes cache/Image/temp_profile with no extension, limited to 320x320 pixels and a 1 MiB
         * size setting.
         */
        fun storeTempProfileImage(context: Context, imageUri: Uri): File? {
            // Resolve file name
            val resultFile = File(getRootDir(context, SharedDir.CACHE_IMAGE), TEMP_PROFILE_IMAGE_FILE_NAME)

            return ImageCompressor().compress(SUri(context.applicationContext as Application, imageUri)) {
                destination = resultFile
                maxSize = 1024 * 1024
                maxResolution = ImageCompressor.Size(PROFILE_IMAGE_MAX_SIZE, PROFILE_IMAGE_MAX_SIZE)
            }
        }

        /**
         * Unlike storeTempProfileImage, this path ends in ".png".
         */
        fun getTempProfileImage(context: Context): File {
            val dirFile = getRootDir(context, SharedDir.CACHE_IMAGE)
            return File(dirFile, "$TEMP_PROFILE_IMAGE_FILE_NAME$EXT_IMAGE")
        }

        fun getTempImageActionFile(context: Context): File {
            val dirFile = getRootDir(context, SharedDir.CACHE_IMAGE)
            return File(dirFile, "$TEMP_IMAGE_ACTION_FILE_NAME$EXT_IMAGE")
        }

        /**
         * Example: drawing 42, page 3 gives cache/Shared/42_3.png, the same path getTempPageImage
         * returns.
         */
        fun storeTempPageImage(
            context: Context,
            imageData: Bitmap,
            drawingId: Long,
            pageNumber: Int,
            recycle: Boolean = true
        ): File? {
            val imagesDir = getRootDir(context, SharedDir.CACHE_SHARED)
            val fileName = "${drawingId}_${pageNumber}"
            return storeImage(imageData, fileName, imagesDir, recycle)
        }

        fun getTempPageImage(context: Context, drawingId: Long, pageNumber: Int): File {
            return File(getRootDir(context, SharedDir.CACHE_SHARED), "${drawingId}_${pageNumber}$EXT_IMAGE")
        }

        /**
         * Each listed character becomes "_", so the name length is unchanged.
         */
        private fun filterOutFromName(name: String): String {
            val regex = Regex("[|?*<\":>+\\[\\]/']")
            return regex.replace(name, "_")
        }

        /**
         * Maps each SharedDir to its folder and creates it if missing, so callers can write into
         * the result at once.
         */
        internal fun getRootDir(context: Context, pathType: SharedDir): File {
            val file = when (pathType) {
                SharedDir.CACHE_IMAGE -> File(context.cacheDir, "Image")
                SharedDir.CACHE_SHARED -> File(context.cacheDir, "Shared")
                SharedDir.CACHE_PDF -> File(context.cacheDir, "PDF")
                SharedDir.CACHE_LOGGER -> File(context.cacheDir, "Logger")
                SharedDir.LOGGER_OUTPUT -> File(context.filesDir, "logger")
            }
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

        /**
         * Overwrites any existing file (append is false); the caller's input stream is left open.
         */
        private fun storeImage(imageStream: InputStream, fileNameWithExtension: String, rootDir: File): File? {
            if (!rootDir.exists()) {
                rootDir.mkdir()
            }
            val imageFile = File(rootDir, fileNameWithExtension)
            var fos: FileOutputStream? = null
            return try {
                fos = FileOutputStream(imageFile, false)
                imageStream.copyTo(fos)
                imageFile
            } catch (e: IOException) {
                LogUtils.logException(e)
                null
            } finally {
                IOUtils.close(fos)
            }
        }

        /**
         * Always writes PNG and appends EXT_IMAGE; PNG is lossless, so the quality of 100 has no
         * effect. The bitmap is recycled in finally, so recycle=true frees it even when writing
         * fails.
         */
        private fun storeImage(
            imageData: Bitmap,
            filename: String,
            rootDir: File,
            recycle: Boolean
        ): File? {
            if (!rootDir.exists()) {
                rootDir.mkdir()
            }

            val imageFile = File(rootDir, "$filename$EXT_IMAGE")
            var fos: FileOutputStream? = null
            return try {
                fos = FileOutputStream(imageFile, false)
                val bos = BufferedOutputStream(fos)
                imageData.compress(Bitmap.CompressFormat.PNG, 100, bos)
                bos.flush()
                bos.close()
                imageFile
            } catch (e: IOException) {
                LogUtils.logException(e)
                null
            } finally {
                if (recycle) {
                    imageData.recycle()
                }
                IOUtils.close(fos)
            }
        }

        /**
         * Returns the extension with its dot, and matching is case-sensitive, so "x.png" gives
         * ".png" but "x.PNG" gives null.
         */
        private fun getExtensionFromName(filename: String): String? {
            val index = filename.lastIndexOf(".")
            if (index != -1) {
                filename.substring(index).apply { // Check if the extension is valid
                    if (this == ".jpg"
                        || this == ".png"
                        || this == ".jpeg"
                    ) {
                        return this
                    }
                }
            }
            return null
        }

        /**
         * Deletes depth-first because File.delete cannot remove a non-empty folder; a plain file
         * passed in is simply deleted, and a missing path is ignored.
         */
        fun deleteDirectory(file: File) {
            if (file.exists()) {
                if (file.isDirectory) {
                    val children = file.listFiles()
                    if (children != null) {
                        for (child in children) {
                            if (child.isDirectory) {
                                deleteDirectory(child)
                            } else {
                                child.delete()
                            }
                        }
                    }
                }
                file.delete()
            }
        }

        /**
         * Integer division by a week in milliseconds (604,800,000) is zero until a full week has
         * passed. Example: 3 days gives 0 and nothing happens, while 8 days gives 1, so the PDF
         * and Shared caches are removed and the time is stored. The Image and Logger caches are
         * kept, and the Job lets callers wait or cancel.
         */
        fun clearCacheAsync(context: Context): Job {
            return GlobalScope.launch {
                val settings = SettingsPreferencesFactory.settings
                if (((System.currentTimeMillis() - settings.lastCleanupDate) / (1000L * 60 * 60 * 24 * 7)) != 0L) {
                    deleteDirectory(getRootDir(context, SharedDir.CACHE_PDF))
                    deleteDirectory(getRootDir(context, SharedDir.CACHE_SHARED))

                    settings.lastCleanupDate = System.currentTimeMillis()
                }
            }
        }

        /**
         * Runs under the companion lock. If the singleton belongs to this account, it is detached
         * so the next getInstance builds a new one; otherwise a separate instance only resolves
         * the folder, and a null id means no_account. getAccountDir may create the folder just
         * before it is deleted.
         */
        fun deleteAccountData(context: Context, accountId: String?) {
            synchronized(this) {
                val inst = let {
                    if (instance != null && instance!!.accountId == accountId) {
                        instance!!.also {
                            instance = null
                        }
                    } else {
                        FileManager(context, accountId)
                    }
                }

                deleteDirectory(inst.getAccountDir(AccountFilesDir.ACCOUNT))
            }
        }

        /**
         * Extensions include the dot, so they are appended directly to base names.
         */
        const val EXT_IMAGE = ".png"
        const val EXT_VIDEO = ".mp4"
        const val EXT_PDF = ".pdf"
    }
}
