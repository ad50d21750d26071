/*
 * Writes an image file that meets optional limits on byte size, resolution and format, starting
 * from a Uri, a file or a bitmap. compress first runs the configuration block on this instance, so
 * its settings stay in the fields for later calls. Uri and file sources are read for their bounds
 * first. If the source already fits and has no EXIF rotation, it is copied or returned unchanged.
 * Otherwise it is decoded with a power-of-two sample size and handed to saveBitmap. saveBitmap
 * scales, rotates and re-encodes in a loop until the file is under maxSize.
 */
package com.zalrorex.liveboard.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.zalrorex.liveboard.domain.manager.FileManager
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

class ImageCompressor {

    /** Image format. [Format.JPEG] or [Format.PNG]. */
    var format: Format? = null

    /** Maximum allowed file size in bytes. Set `-1` to allow any file size. */
    var maxSize: Int = -1

    /** Maximum allowed image resolution. Set `null` to allow any resolution. */
    var maxResolution: Size? = null

    /** Destination file; required for Uri and Bitmap sources. */
    var destination: File? = null

    /**
     * Append format extension to destination file?
     * E.g. image1 -> image1.png or image3 -> image3.jpg
     *
     * By default it's enabled.
     */
    var appendExtension: Boolean = true

    /**
     * Compress the image represented by [src].
     *
     * @param compressionData Optional compression configuration block.
     * @return Compressed image file.
     */
    fun compress(
        src: Source,
        compressionData: ImageCompressor.() -> Unit = {}
    ): File? {
        LogUtils.log(src.toString(), ImageCompressor::class.java)
        compressionData()
        // Bitmap sources skip validateConstraints and go straight to saveBitmap with rotation 0,
        // defaulting to PNG. Source types not listed give null.
        return when (src) {
            is SUri -> {
                // Non-file schemes such as content are read through a stream. File Uris are
                // handled by the file path.
                if (src.uri.scheme != "file") {
                    decodeAndCompressUri(src)
                } else {
                    val path = src.uri.path
                    if (path == null) {
                        LogUtils.logException(NullPointerException("Path in uri is not defined"))
                        null
                    } else {
                        decodeAndCompressFile(File(path))
                    }
                }
            }
            is SFile -> decodeAndCompressFile(src.file)
            is SBitmap -> saveBitmap(
                src.bitmap,
                format ?: Format.PNG,
                checkNotNull(destination) {
                    "Bitmap compression requires destination file"
                },
                0, src.recycle
            )
            else -> null
        }
    }

    private fun decodeAndCompressUri(src: SUri): File? {
        // Invalid limits throw here, outside the try, so the exception reaches the caller of
        // compress.
        validateConstraints()
        val dest = checkNotNull(destination) { "Uri compression requires destination file" }

        // getStream() is called separately for the bounds pass, the EXIF read, and the copy or
        // full decode.
        val stream = AlwaysAvailableInputStream(src)

        try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds, only outWidth, outHeight and outMimeType are filled and no
            // pixels are allocated.
            BitmapFactory.decodeStream(stream.getStream(), null, options)
            options.inJustDecodeBounds = false
            // For example, a 4000x3000 source with maxResolution 1920x1080 fails this check.
            var passedConstraints = maxResolution?.let {
                options.outWidth <= it.width && options.outHeight <= it.height
            } ?: true
            // Without an explicit format, only JPEG sources stay JPEG; any other type, such as
            // WebP, is re-encoded as PNG.
            val outFormat = format ?: if (options.outMimeType == Format.JPEG.mimeType) {
                Format.JPEG
            } else Format.PNG
            if (passedConstraints) {
                // An unchanged copy also needs the source type to equal the output type. Here
                // stream.available() is used as the byte size.
                passedConstraints = outFormat.mimeType == options.outMimeType &&
                        (maxSize == -1 || stream.available() < maxSize)
            }

            val rotation = ExifInterface(stream.getStream()).rotationDegrees
            // A rotated source must be decoded and redrawn so the saved pixels are upright.
            if (passedConstraints && rotation == 0) {
                val destFile = appendExtension(dest, outFormat)
                destFile.parentFile?.mkdirs()
                stream.getStream().copyTo(FileOutputStream(destFile))
                return destFile
            } else {
                maxResolution?.let {
                    options.inSampleSize = calculateInSampleSize(
                        options,
                        maxWidth = it.width,
                        maxHeight = it.height
                    )
                }
                val bitmap = BitmapFactory.decodeStream(stream.getStream(), null, options) ?: return null
                return saveBitmap(bitmap, outFormat, dest, rotation)
            }
        } catch (e: Exception) {
            LogUtils.logException(e)
        } finally {
            stream.closeStream()
        }
        return null
    }

    private fun decodeAndCompressFile(src: File): File? {
        validateConstraints()
        val srcAbsPath = src.absolutePath
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(src.path, options)
        options.inJustDecodeBounds = false
        var passedConstraints = maxResolution?.let {
            options.outWidth <= it.width && options.outHeight <= it.height
        } ?: true
        val srcFormat = options.outMimeType
        val outFormat = format ?: if (srcFormat == Format.JPEG.mimeType) {
            Format.JPEG
        } else Format.PNG

        if (passedConstraints) {
            passedConstraints = outFormat.mimeType == srcFormat &&
                    (maxSize == -1 || src.length() < maxSize)
        }

        val rotation = ExifInterface(src).rotationDegrees
        if (passedConstraints && rotation == 0) {
            // With no destination, or a destination that resolves to the source path, the source
            // file itself is returned.
            destination?.let {
                val destFile = appendExtension(it, outFormat)
                if (destFile.absolutePath != srcAbsPath) {
                    return if (FileManager.copyFile(src, destFile)) {
                        destFile
                    } else null
                }
            }
            return src
        } else {
            maxResolution?.let {
                options.inSampleSize = calculateInSampleSize(
                    options,
                    maxWidth = it.width,
                    maxHeight = it.height
                )
            }
            val bitmap = BitmapFactory.decodeFile(srcAbsPath, options) ?: return null
            // Without a destination the source is overwritten, or written beside it when an
            // extension is appended; for example, "photo.jpg" becomes "photo.jpg.jpg".
            return saveBitmap(bitmap, outFormat, destination ?: src, rotation)
        }
    }

    private fun saveBitmap(
        bitmap: Bitmap,
        format: Format,
        destination: File,
        rotation: Int,
        recycle: Boolean = true
    ): File {
        var prepBitmap = bitmap
        maxResolution?.let { res ->
            val swap = (rotation == 90 || rotation == 270)
            val maxWidth = if (swap) res.height else res.width
            val maxHeight = if (swap) res.width else res.height
            if (maxWidth < bitmap.width || maxHeight < bitmap.height) {
                val scaleFactor = maxOf(
                    bitmap.width.toFloat() / maxWidth,
                    bitmap.height.toFloat() / maxHeight
                )
                if (scaleFactor > 1) {
                    // The caller's bitmap is recycled only when recycle is true. Intermediate
                    // bitmaps made here are always freed once replaced.
                    prepBitmap =
                        scale(prepBitmap, scaleFactor, recycle || prepBitmap != bitmap)
                }
            }
        }
        if (rotation != 0) {
            val matrix = Matrix().apply {
                postRotate(rotation.toFloat())
            }
            Bitmap.createBitmap(
                prepBitmap, 0, 0, prepBitmap.width, prepBitmap.height, matrix, false
            ).let {
                if (recycle || prepBitmap != bitmap) {
                    prepBitmap.recycle()
                }
                prepBitmap = it
            }
        }
        val destFile = appendExtension(destination, format)
        destFile.parentFile?.mkdirs()
        if (format == Format.JPEG) {
            // Quality steps down 100, 90, 80, 70, 60, 50. After that, quality stays at 50 and each
            // extra pass shrinks the dimensions by 1.1 until the file fits.
            var lastQuality = 100
            while (true) {
                save(prepBitmap, format.toBitmapFormat(), lastQuality, destFile)
                if (maxSize != -1 && destFile.length() > maxSize) {
                    if (lastQuality == 50) {
                        prepBitmap = scale(
                            prepBitmap, 1.1F, recycle || prepBitmap != bitmap
                        )
                    } else {
                        lastQuality -= 10
                    }
                } else {
                    break
                }
            }
        } else if (format == Format.PNG) {
            // PNG is a lossless format, there's no need to compress with quality here
            while (true) {
                // PNG ignores the quality value, so only scaling can lower the size. For example,
                // 1000x800 becomes 909x727 per pass.
                save(prepBitmap, format.toBitmapFormat(), 0, destFile)
                if (maxSize != -1 && destFile.length() > maxSize) {
                    prepBitmap = scale(prepBitmap, 1.1F, recycle || prepBitmap != bitmap)
                } else {
                    break
                }
            }
        }
        // The original is freed last, and only if the caller allowed it and it is not already
        // recycled.
        if (recycle && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return destFile
    }

    private fun validateConstraints() {
        // maxSize must be -1 or above 500. Each side of maxResolution must be at least 100.
        if (maxSize != -1 && maxSize <= 500) {
            throw IllegalArgumentException("Max size must be above 500 or -1")
        }
        maxResolution?.let {
            if (it.width < 100 || it.height < 100) {
                throw IllegalArgumentException("Max resolution either width or height must be above 100")
            }
        }
    }

    /**
     * Calculates a power-of-two sample size for decoding an image larger than the given bounds.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        maxWidth: Int,
        maxHeight: Int
    ): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > maxHeight || width > maxWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // The loop stops once half of each side divided by the sample is below its bound. For
            // 4000x3000 with bounds 1920x1080: at 1, 1500 >= 1080, so the sample doubles to 2. At
            // 2, 750 and 1000 are both below their bounds, so the result is 2. The decode is
            // 2000x1500, and saveBitmap scales the rest.
            while ((halfHeight / inSampleSize) >= maxHeight ||
                (halfWidth / inSampleSize) >= maxWidth
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun appendExtension(
        file: File,
        format: Format
    ): File =
        if (appendExtension) {
            // Only the first listed extension is used, and it is added even if the name already
            // has one. For example, "image3" becomes "image3.jpg".
            File(file.parent, file.name + format.extension[0])
        } else {
            file
        }

    private fun scale(
        bitmap: Bitmap,
        scaleFactor: Float,
        recycle: Boolean
    ): Bitmap {
        // Each side is divided by the factor and rounded, so 1.1 turns 1000 into 909.
        val w: Int = (bitmap.width / scaleFactor).roundToInt()
        val h: Int = (bitmap.height / scaleFactor).roundToInt()
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
            .also {
                if (recycle) {
                    bitmap.recycle()
                }
            }
    }

    private fun save(
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int,
        dest: File
    ) {
        // Each pass overwrites the file, and use closes the stream.
        FileOutputStream(dest.absolutePath).use { fos ->
            bitmap.compress(format, quality, fos)
        }
    }

    private fun Format.toBitmapFormat(): Bitmap.CompressFormat =
        when (this) {
            Format.JPEG -> Bitmap.CompressFormat.JPEG
            Format.PNG -> Bitmap.CompressFormat.PNG
        }

    /**
     * Image format representation.
     *
     * @param mimeType Mime type.
     * @param extension Possible extensions.
     */
    enum class Format(val mimeType: String, vararg val extension: String) {
        /**
         * JPEG lists two extensions, but only ".jpg" is ever appended.
         */
        PNG("image/png", ".png"),
        JPEG("image/jpeg", ".jpg", ".jpeg")
    }

    /**
     * Size representation.
     *
     * @param width Width.
     * @param height Height.
     */
    class Size(val width: Int, val height: Int)
}
