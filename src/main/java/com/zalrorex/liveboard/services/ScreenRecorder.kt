/*
 * Records the device screen to an MPEG-4 file by mirroring a MediaProjection onto a VirtualDisplay
 * whose output surface feeds a MediaRecorder. The constructor derives video size, bitrate, frame
 * rate and audio settings from user settings, the display metrics and the first AVC encoder's
 * capabilities. Callers must then call prepare, then start, and may pause, resume and finally
 * stop, with the integer state field gating each step. Stopping runs in a CoroutineTask that saves
 * the RecordingEntity through RecordingManager, and every failure path frees the recorder, display
 * and projection through releaseResources before notifying the Listener.
 */
package com.zalrorex.liveboard.services

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.TextUtils
import android.util.DisplayMetrics
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.CoroutineTask
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds one recording session at a time; stop returns the state to STATE_INITIAL, and a new
 * prepare call then builds a fresh MediaRecorder and VirtualDisplay.
 */
class ScreenRecorder(context: Context) {
    private var mediaProjection: MediaProjection? = null

    private var mediaRecorder: MediaRecorder? = null

    private var virtualDisplay: VirtualDisplay? = null

    /**
     * Optional entity to be filled in and inserted on a successful stop; if it is never set, no
     * row is saved and onRecordingStopped receives 0.
     */
    private var recording: RecordingEntity? = null

    /**
     * Computed once in the constructor, so changes to settings apply only to recorders created
     * afterwards.
     */
    private val configurations: RecordingConfigurations

    /**
     * Kept after a successful stop so the saved entity can take its name, and cleared only when
     * releaseResources is asked to delete the file.
     */
    private var outputFile: File? = null

    /**
     * One of the STATE_* constants; the public methods check it first and return false instead of
     * throwing when it does not match.
     */
    var state: Int = STATE_INITIAL
        private set

    var listener: Listener? = null

    init {
        // The capabilities getter scans the codec list on every access; with no AVC encoder the
        // constructor throws, so no instance can exist.
        val avcVideoCapabilities = AVCVideoCapabilities ?: run {
            releaseResources(true)
            throw IllegalStateException("No available AVC encoder found")
        }

        val settings = SettingsPreferencesFactory.settings
        val displayWidth = context.resources.displayMetrics.widthPixels
        val displayHeight = context.resources.displayMetrics.heightPixels

        LogUtils.log(
            "Preparing configurations."
                    + " displayWidth: " + displayWidth
                    + ", displayHeight: " + displayHeight
                    + ", supportedVideoHeightRange: " + avcVideoCapabilities.supportedHeights,
            ScreenRecorder::class.java
        )

        // Throws IllegalArgumentException for any stored value other than the five VideoQuality
        // names.
        val videoQuality = parseVideoQuality(settings.recordingQuality)

        val videoWidth: Int
        val videoHeight: Int
        // The quality height becomes the short side and the long side keeps the display's aspect
        // ratio; for a 1080x2340 portrait display at HD_720 this gives 720 wide by 1560 high.
        if (displayWidth < displayHeight) {
            videoWidth = videoQuality.height
            videoHeight = (videoWidth * displayHeight.toFloat() / displayWidth).roundToInt()
        } else {
            videoHeight = videoQuality.height
            videoWidth = (videoHeight * displayWidth.toFloat() / displayHeight).roundToInt()
        }

        val resultWidth: Int
        val resultHeight: Int

        // The smaller side is clamped to the encoder's supported heights, the other side is scaled along
        if (videoHeight < videoWidth) {
            // Continuing 720x1560: the else branch runs, 720 is clamped by getSupportedHeight
            // (unchanged if in range), the height scales to 1560, and with alignments of 2 both
            // values stay 720 and 1560.
            val adjustedVideoHeight = getSupportedHeight(avcVideoCapabilities, videoHeight)
            resultWidth = ((videoWidth * adjustedVideoHeight).toFloat() / videoHeight).roundToInt() -
                    videoWidth % avcVideoCapabilities.widthAlignment
            resultHeight = adjustedVideoHeight - videoHeight % avcVideoCapabilities.heightAlignment
        } else {
            val adjustedVideoWidth = getSupportedHeight(avcVideoCapabilities, videoWidth)
            resultHeight = ((videoHeight * adjustedVideoWidth).toFloat() / videoWidth).roundToInt() -
                    videoHeight % avcVideoCapabilities.widthAlignment
            resultWidth = adjustedVideoWidth - videoWidth % avcVideoCapabilities.heightAlignment
        }

        // Bitrate and frame rate are clamped into the encoder's ranges, so the requested quality
        // values are upper targets rather than guarantees.
        configurations = RecordingConfigurations(
            videoWidth = resultWidth,
            videoHeight = resultHeight,
            screenDpi = context.resources.displayMetrics.densityDpi,
            recordAudio = settings.isAudioRecordingEnabled,
            videoBitRate = getSupportedBitrate(
                videoCapabilities = avcVideoCapabilities,
                bitrate = videoQuality.bitrate
            ),
            videoFrameRate = getSupportedFrameRate(
                videoCapabilities = avcVideoCapabilities,
                suggestedRate = videoQuality.frameRate
            ),
            audioQuality = parseAudioQuality(settings.audioQuality)
        )


    }

    fun setRecordingEntity(recording: RecordingEntity) {
        this.recording = recording
    }

    /**
     * Sets state to STATE_PREPARED without checking the current state; exceptions from
     * MediaRecorder setup, including the low-space IOException, propagate to the caller.
     */
    fun prepare(mediaProjection: MediaProjection, outputFile: File) {
        this.mediaProjection = mediaProjection
        this.outputFile = outputFile

        // Must run before initVirtualDisplay, which reads the recorder's surface, and that surface
        // is only usable after MediaRecorder.prepare().
        initMediaRecorder(outputFile)
        initVirtualDisplay()

        state = STATE_PREPARED

        LogUtils.log("Screen Recording prepared", ScreenRecorder::class.java)
    }

    /**
     * Returns true only when the recorder actually started; an IllegalStateException from
     * MediaRecorder.start() releases everything and deletes the output file.
     */
    fun start(): Boolean {
        if (state != STATE_PREPARED) {
            return false
        }

        // Covers the case where the error listener or another failure already released the
        // recorder while state stayed PREPARED.
        if (mediaRecorder == null) {
            releaseResources(true)
            listener?.onRecordingFailed(R.string.error_failed_to_start_recording)
            return false
        }
        try {
            mediaRecorder?.start()

            LogUtils.log("Screen Recording started", ScreenRecorder::class.java)

            state = STATE_STARTED

            return true
        } catch (e: IllegalStateException) {
            LogUtils.logException(e)

            releaseResources(true)
            listener?.onRecordingFailed(R.string.error_failed_to_start_recording)

            return false
        }

    }

    /**
     * Unlike start and pause, exceptions thrown by MediaRecorder.resume() are not caught here and
     * reach the caller.
     */
    fun resume(): Boolean {
        if (state != STATE_PAUSED) {
            return false
        }

        if (mediaRecorder == null) {
            releaseResources(true)
            listener?.onRecordingFailed(R.string.error_failed_to_resume_recording)
            return false
        }

        mediaRecorder?.resume()
        LogUtils.log("Recording resumed", ScreenRecorder::class.java)
        state = STATE_STARTED

        return true
    }

    /**
     * Returns false without side effects unless recording is currently running.
     */
    fun pause(): Boolean {
        if (state != STATE_STARTED) {
            return false
        }

        if (mediaRecorder == null) {
            releaseResources(true)
            listener?.onRecordingFailed(R.string.error_failed_to_pause_recording)
            return false
        }

        try {
            mediaRecorder?.pause()

            LogUtils.log("Recording paused", ScreenRecorder::class.java)

            state = STATE_PAUSED

            return true
        } catch (e: IllegalStateException) {
            // Only on API 25 is the failure absorbed: the first AVC encoder's ranges are logged,
            // resources are released and the listener is told; on every other version the
            // exception is rethrown with state and resources unchanged.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                LogUtils.log(
                    String.format(
                        "Failed to pause recording model: %s api version: %s",
                        Build.MODEL,
                        Build.VERSION.SDK_INT
                    )
                    , ScreenRecorder::class.java
                )
                val avcEncoders = findAVCEncoders()

                if (avcEncoders.isNotEmpty()) {
                    val avcEncoder = avcEncoders[0]

                    val videoCapabilities =
                        avcEncoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities

                    LogUtils.log(
                        String.format(
                            Locale.ENGLISH,
                            "AvcEncoding capability"
                                    + " Bitrate range = %s frame rate range = %s"
                                    + " supported widths = %s supported heights = %s",
                            videoCapabilities.bitrateRange,
                            videoCapabilities.supportedFrameRates,
                            videoCapabilities.supportedWidths,
                            videoCapabilities.supportedHeights
                        ),
                        ScreenRecorder::class.java
                    )
                }
            } else {
                throw e
            }

            LogUtils.logException(e)

            releaseResources(true)
            listener?.onRecordingFailed(R.string.error_failed_to_pause_recording)

            return false
        }

    }

    /**
     * Returns true as soon as the background stop is scheduled, not when it finishes; the outcome
     * arrives later through onRecordingStopped or onRecordingFailed.
     */
    @SuppressLint("StaticFieldLeak")
    fun stop(): Boolean {
        if (state != STATE_STARTED && state != STATE_PAUSED) {
            return false
        }

        // Set before the task runs so that repeated calls, such as from the projection callback or
        // the max-file-size listener, return false while stopping is in progress.
        state = STATE_STOPPING

        object : CoroutineTask<Void, Boolean?>() {
            @Suppress("TooGenericExceptionCaught")
            override suspend fun doInBackground(vararg params: Void): Boolean? {
                var hasError = false

                try {
                    mediaRecorder?.stop()
                } catch (e: RuntimeException) {
                    hasError = true

                    LogUtils.log("Failed to stop recording. $e", ScreenRecorder::class.java)
                    LogUtils.logException(e)
                }
                // The entity is saved only when MediaRecorder.stop() succeeded; a failed stop
                // usually leaves no playable file, so that file is deleted by
                // releaseResources(true).
                if (!hasError) {
                    LogUtils.log("Recording stopped.", ScreenRecorder::class.java)

                    recording?.let { rec ->
                        rec.createdDate = System.currentTimeMillis()
                        rec.updatedDate = System.currentTimeMillis()
                        rec.localFileName = outputFile!!.name
                        rec.id = RecordingManager.insertRecording(rec)
                    }
                }

                // On success the file is kept, since deleteFile is false, while recorder, display
                // and projection are always released.
                releaseResources(hasError)

                return hasError
            }

            /**
             * Result true means the stop failed, so the boolean is inverted relative to a success
             * flag.
             */
            override fun onPostExecute(result: Boolean?) {
                state = STATE_INITIAL

                listener?.let {
                    if (result == true) {
                        it.onRecordingFailed(R.string.error_failed_to_stop_recording)
                    } else {
                        it.onRecordingStopped(recording?.id ?: 0)
                    }
                }
            }
        }.execute()

        return true
    }

    /**
     * Mirrors the projection at the configured size and dpi directly into the recorder's input
     * surface.
     */
    private fun initVirtualDisplay() {
        registerMediaProjectionCallback()

        virtualDisplay = mediaProjection!!.createVirtualDisplay(
            "DeviceScreen",
            configurations.videoWidth,
            configurations.videoHeight,
            configurations.screenDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder!!.surface,
            null,
            null
        )
    }

    /**
     * If the system or user ends the projection, the recording is stopped and saved as if stop()
     * had been called; the callback runs on the main looper.
     */
    private fun registerMediaProjectionCallback() {
        mediaProjection!!.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                super.onStop()

                stop()
            }
        }, Handler(Looper.getMainLooper()))
    }

    /**
     * MediaRecorder requires its setters in this order: sources, then output format, then encoders
     * and their parameters, then prepare().
     */
    private fun initMediaRecorder(outputFile: File) {
        LogUtils.log("Preparing MediaRecorder. configurations: $configurations", ScreenRecorder::class.java)

        MediaRecorder().also { mr ->
            mediaRecorder = mr

            // The audio source has to be set before the output format, so audio is configured in
            // two separate places.
            if (configurations.recordAudio) {
                mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            }

            mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setOutputFile(outputFile.absolutePath)

            mr.setVideoSize(configurations.videoWidth, configurations.videoHeight)

            // For that one model string on API 25 the platform default video encoder is used
            // instead of H264.
            if (TextUtils.equals(Build.MODEL, "CPH1729") && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                LogUtils.log("Set video encoding for CPH1729 api version 25", ScreenRecorder::class.java)
                mr.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT)
            } else {
                mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            }

            // AMR_12 leaves bitrate and sample rate at the encoder defaults; the AAC qualities set
            // both explicitly from AudioQuality.
            if (configurations.recordAudio) {
                if (configurations.audioQuality !== AudioQuality.AMR_12) {
                    mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    mr.setAudioEncodingBitRate(configurations.audioQuality.bitrate)
                    mr.setAudioSamplingRate(configurations.audioQuality.sampleRate)
                } else {
                    mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
                }
            }

            mr.setVideoEncodingBitRate(configurations.videoBitRate)
            mr.setVideoFrameRate(configurations.videoFrameRate)

            val maxAvailableSpace = getMaxAvailableSpace(outputFile)

            // Needs at least MIN_FILE_SIZE plus FREE_SPACE_LIMIT bytes free; with 350000 bytes,
            // 350000 - 200000 = 150000 < 200000, so it throws, while 1000000 bytes passes.
            if (maxAvailableSpace < MIN_FILE_SIZE || (maxAvailableSpace - MIN_FILE_SIZE) < FREE_SPACE_LIMIT) {
                val e = IOException("Low memory")
                LogUtils.logException(e)

                releaseResources(true)

                throw e
            }

            // Leaves MIN_FILE_SIZE bytes unused; with 1000000 bytes free the file cap is 800000
            // bytes.
            mr.setMaxFileSize(maxAvailableSpace - MIN_FILE_SIZE)

            // Reaching the size cap warns the listener and then goes through the normal stop path,
            // so the recording so far is saved.
            mr.setOnInfoListener { _, what, extra ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    LogUtils.log("Stop recording because memory is full", ScreenRecorder::class.java)

                    listener?.onLowMemory()

                    stop()
                }

                LogUtils.log("Info: $what $extra", ScreenRecorder::class.java)
            }

            // Any recorder error discards the output file and resets to STATE_INITIAL without the
            // stop task, so no entity is saved.
            mr.setOnErrorListener { _, what, extra ->
                LogUtils.log("Error: $what $extra", ScreenRecorder::class.java)

                releaseResources(true)

                state = STATE_INITIAL

                listener?.onRecordingFailed(R.string.error_unknown)
            }

            mr.prepare()
        }
    }

    /**
     * Creates the output file's directory if needed and measures the free bytes on the filesystem
     * of that directory's parent.
     */
    private fun getMaxAvailableSpace(outputFile: File): Long {
        val dir = File(outputFile.parent)

        if (!dir.exists()) {
            dir.mkdirs()
        }

        return StatFs(dir.parent).availableBytes
    }

    /**
     * Each resource is nulled after release, so calling this twice is harmless; deleteFile only
     * controls whether the output file is removed and forgotten.
     */
    private fun releaseResources(deleteFile: Boolean) {
        mediaRecorder?.let { mr ->
            mr.release()
            mr.setOnInfoListener(null)
            mediaRecorder = null
        }

        virtualDisplay?.let { vd ->
            vd.release()
            virtualDisplay = null
        }

        mediaProjection?.let { mp ->
            mp.stop()
            mediaProjection = null
        }

        // When deleteFile is false the outputFile reference is kept so the saved entity can still
        // use its name.
        outputFile?.let { of ->
            if (deleteFile) {
                if (of.exists()) {
                    of.delete()
                }
                outputFile = null
            }
        }
    }

    /**
     * Immutable snapshot of the final encoder settings; toString exists only for the log line in
     * initMediaRecorder.
     */
    private class RecordingConfigurations(val videoWidth: Int,
                                          val videoHeight: Int,
                                          val screenDpi: Int,
                                          val videoBitRate: Int,
                                          val videoFrameRate: Int,
                                          val recordAudio: Boolean,
                                          val audioQuality: AudioQuality) {


        override fun toString(): String {
            return "{" +
                    "videoWidth: " + videoWidth +
                    "; videoHeight: " + videoHeight +
                    "; screenDpi: " + screenDpi +
                    "; videoBitRate: " + videoBitRate +
                    "; videoFrameRate: " + videoFrameRate +
                    "; recordAudio: " + recordAudio +
                    "; audioEncoding: " + audioQuality.name +
                    "; audioBitrate: " + audioQuality.bitrate +
                    "; audioSampleRate: " + audioQuality.sampleRate +
                    "}"
        }
    }

    /**
     * Requested bitrate in bits per second, short-side height in pixels and frame rate; all three
     * are clamped to the encoder's ranges in the constructor.
     */
    enum class VideoQuality(val bitrate: Int, val height: Int, val frameRate: Int) {
        SD_360(1000000, 360, 24),
        SD_480(1500000, 480, 24),
        HD_720(2064384, 720, 24),
        HD_1080(4644864, 1080, 24),
        QHD_1440(8644864, 1440, 24)
    }

    /**
     * Callbacks from failure paths and stop completion; messageRes is a string resource id.
     */
    interface Listener {
        fun onRecordingFailed(messageRes: Int)
        fun onLowMemory()
        fun onRecordingStopped(recordingId: Long)
    }

    companion object {
        const val STATE_INITIAL = 1
        const val STATE_PREPARED = 2
        const val STATE_STARTED = 3
        const val STATE_PAUSED = 4
        const val STATE_STOPPING = 5

        /**
         * Bytes held back from the maximum file size and also required as extra free space before
         * recording.
         */
        private const val MIN_FILE_SIZE = 200000L

        private const val FREE_SPACE_LIMIT = 200000L


        /**
         * Checks a quality height for the current display with the long side as width; for
         * 1080x2340 and 720, width is 2340 * 720 / 1080 = 1560 in integer division, aligned down
         * before isSizeSupported.
         */
        fun isResolutionSupported(deviceMetrics: DisplayMetrics, thisHeight: Int): Boolean {
            val videoCapabilities = this.AVCVideoCapabilities
                ?: return false


            val displayWidth = deviceMetrics.widthPixels
            val displayHeight = deviceMetrics.heightPixels

            val videoHeight = thisHeight - thisHeight % videoCapabilities.heightAlignment

            val videoWidth: Int = if (displayWidth < displayHeight) {
                displayHeight * thisHeight / displayWidth
            } else {
                displayWidth * thisHeight / displayHeight
            }

            return videoCapabilities.isSizeSupported(
                videoWidth - videoWidth % videoCapabilities.widthAlignment,
                videoHeight
            )
        }

        /**
         * AMR_12 is always reported as supported; AAC qualities need an AAC encoder whose bitrate
         * range and sample rates include the quality's values.
         */
        fun isAudioQualitySupported(quality: String): Boolean {
            val internalQuality = parseAudioQuality(quality)

            return if (internalQuality != AudioQuality.AMR_12) {
                val capabilities = this.AACAudioCapabilities

                capabilities != null
                        && capabilities.bitrateRange.lower <= internalQuality.bitrate
                        && capabilities.bitrateRange.upper >= internalQuality.bitrate
                        && capabilities.isSampleRateSupported(internalQuality.sampleRate)
            } else {
                true
            }
        }

        /**
         * Maps the stored setting string to an enum and throws on anything else; shared by the
         * constructor and callers outside this class.
         */
        fun parseVideoQuality(videoQuality: String): VideoQuality {
            return when (videoQuality) {
                "HD_1080" -> VideoQuality.HD_1080
                "HD_720" -> VideoQuality.HD_720
                "SD_360" -> VideoQuality.SD_360
                "SD_480" -> VideoQuality.SD_480
                "QHD_1440" -> VideoQuality.QHD_1440
                else -> throw IllegalArgumentException("Unknown video quality: $videoQuality")
            }
        }

        private fun parseAudioQuality(audioQuality: String): AudioQuality {
            return when (audioQuality) {
                "AMR_12" -> AudioQuality.AMR_12
                "ACC_64" -> AudioQuality.ACC_64
                "ACC_128" -> AudioQuality.ACC_128
                else -> throw IllegalArgumentException("Unknown audio quality: $audioQuality")
            }
        }

        /**
         * Uses only the first encoder found, so support checks and clamping reflect that encoder
         * alone; returns null when none exists.
         */
        private val AVCVideoCapabilities: MediaCodecInfo.VideoCapabilities?
            get() {
                val encoders = findAVCEncoders()

                if (encoders.isNotEmpty()) {
                    val encoder = encoders[0]

                    val capabilities = encoder
                        .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)

                    if (capabilities != null) {
                        return capabilities.videoCapabilities
                    }
                }

                return null
            }

        private val AACAudioCapabilities: MediaCodecInfo.AudioCapabilities?
            get() {
                val encoders = findAACEncoders()

                if (encoders.isNotEmpty()) {
                    val encoder = encoders[0]

                    val capabilities = encoder
                        .getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC)

                    if (capabilities != null) {
                        return capabilities.audioCapabilities
                    }
                }

                return null
            }

        /**
         * getCapabilitiesForType throws IllegalArgumentException for types a codec does not
         * handle, so both the null result and the exception mean "not an AVC encoder".
         */
        private fun findAVCEncoders(): List<MediaCodecInfo> {
            val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            val result: MutableList<MediaCodecInfo> = ArrayList()

            for (info in mediaCodecList.codecInfos) {
                if (info.isEncoder) {
                    try {
                        @Suppress("DEPRECATION")
                        if (info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC) == null) {
                            continue
                        }
                    } catch (e: IllegalArgumentException) {
                        continue
                    }

                    result.add(info)
                }
            }

            return result
        }

        /**
         * Same scan as findAVCEncoders but for AAC audio encoders, feeding AACAudioCapabilities.
         */
        private fun findAACEncoders(): List<MediaCodecInfo> {
            val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            val result: MutableList<MediaCodecInfo> = ArrayList()
            for (info in mediaCodecList.codecInfos) {
                if (info.isEncoder) {
                    try {
                        if (info.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC) == null) {
                            continue
                        }
                    } catch (e: IllegalArgumentException) {
                        continue
                    }

                    result.add(info)
                }
            }

            return result
        }

        /**
         * Clamps a side length into the encoder's supported heights; if the range were 144..1088,
         * 1440 would become 1088 and 100 would become 144.
         */
        private fun getSupportedHeight(
            videoCapabilities: MediaCodecInfo.VideoCapabilities,
            suggestedHeight: Int
        ): Int {
            return if (videoCapabilities.supportedHeights.contains(suggestedHeight)) {
                suggestedHeight
            } else {
                if (suggestedHeight > videoCapabilities.supportedHeights.upper) {
                    videoCapabilities.supportedHeights.upper
                } else {
                    videoCapabilities.supportedHeights.lower
                }
            }
        }

        /**
         * Same clamping as getSupportedHeight but against the supported frame rates; a requested
         * 24 is kept when the range includes it.
         */
        private fun getSupportedFrameRate(
            videoCapabilities: MediaCodecInfo.VideoCapabilities,
            suggestedRate: Int
        ): Int {
            return if (videoCapabilities.supportedFrameRates.contains(suggestedRate)) {
                suggestedRate
            } else {
                if (suggestedRate > videoCapabilities.supportedFrameRates.upper) {
                    videoCapabilities.supportedFrameRates.upper
                } else {
                    videoCapabilities.supportedFrameRates.lower
                }
            }
        }

        /**
         * Clamps the requested bitrate into the encoder's bitrate range the same way, choosing the
         * nearer bound when it falls outside.
         */
        private fun getSupportedBitrate(
            videoCapabilities: MediaCodecInfo.VideoCapabilities,
            bitrate: Int
        ): Int {
            return if (videoCapabilities.bitrateRange.contains(bitrate)) {
                bitrate
            } else {
                if (bitrate > videoCapabilities.bitrateRange.upper) {
                    videoCapabilities.bitrateRange.upper
                } else {
                    videoCapabilities.bitrateRange.lower
                }
            }
        }
    }

    /**
     * Audio bitrate in bits per second and sample rate in Hz; only the AAC entries are applied
     * explicitly in initMediaRecorder.
     */
    enum class AudioQuality(val bitrate: Int, val sampleRate: Int) {
        ACC_128(128000, 44100),
        ACC_64(64000, 44100),
        AMR_12(12200, 8000)
    }

}
