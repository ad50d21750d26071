/*
 * Records the device screen, and optionally the microphone, into an MP4 file by feeding a
 * MediaProjection virtual display into the input surface of a MediaRecorder. The constructor fixes
 * quality and target size from preferences and display metrics. Callers then set the output file
 * and projection, call prepareRecording and then startRecording, may pause and resume, and finally
 * call stopRecording. On API 24 and later, pause and resume act on one recorder that writes
 * straight to the output file. Below that, each pause ends a segment file, each resume starts a
 * new one, and stop joins the segments into the output file with mp4parser.
 */
package com.zalrorex.liveboard.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Range;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder {

    /**
     * Both values are in bytes. Recording needs at least FREE_SPACE_LIMIT + MIN_FILE_SIZE (400000)
     * bytes free, and FREE_SPACE_LIMIT bytes are held back when the file size cap is set.
     */
    private static final long FREE_SPACE_LIMIT = 200000L;
    private static final long MIN_FILE_SIZE = 200000L;


    /**
     * Each entry holds a target bitrate in bits per second, the length in pixels of the shorter
     * video side, and a frame rate. The constructor and initRecorder turn that side length into
     * actual width and height.
     */
    public enum VideoQuality {

        SD_360 (1000 * 1000, 360, 24),
        SD_480 (1500 * 1000, 480, 24),
        HD_720(2064384, 720, 24),
        HD_1080(4644864, 1080, 24),
        QHD_1440(8644864, 1440, 24);

        private int bitrate;
        private int height;
        private int frameRate;

        VideoQuality(int bitrate, int height, int frameRate) {
            this.bitrate = bitrate;
            this.height = height;
            this.frameRate = frameRate;
        }
    }

    /**
     * Each entry holds a bitrate in bits per second and a sample rate in Hz. Only the AAC entries
     * apply these values; AMR_12 selects the default audio encoder without setting either one.
     */
    public enum AudioQuality {
        ACC_128(128 * 1000, 44100),
        ACC_64(64 * 1000, 44100),
        AMR_12(12200, 8000);

        private int bitrate;
        private int sampleRate;

        AudioQuality(int bitrate, int sampleRate) {
            this.bitrate = bitrate;
            this.sampleRate = sampleRate;
        }
    }

    private VideoQuality mVideoQuality;
    private AudioQuality mAudioQuality;
    /**
     * These start as the display's aspect ratio scaled to the quality height. initRecorder
     * rewrites them on every call, so a later call starts from the already adjusted size.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mRecordAudioEnabled;

    private int mDpi;
    private MediaRecorder mMediaRecorder;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private File mOutputFile;

    /**
     * Segment files in recording order. The list is filled only below API 24, where
     * prepareRecording adds one per start or resume and stopRecording concatenates them.
     */
    private List<File> mVideoFiles = new ArrayList<>();

    private Listener mListener;


    /**
     * Audio recording defaults to on, and the quality names default to HD_720 and AMR_12. A stored
     * video quality name that matches no entry makes bindVideoQuality throw
     * IllegalArgumentException here.
     */
    public ScreenRecorder(Context context) {
        mMediaRecorder = new MediaRecorder();
        mRecordAudioEnabled = Preferences.AUDIO_RECORD_ENABLED.get(context, true);

        final String recordingQuality = Preferences.RECORDING_QUALITY.get(context, VideoQuality.HD_720.name());
        final String audioQuality = Preferences.AUDIO_QUALITY.get(context, AudioQuality.AMR_12.name());
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDpi = metrics.densityDpi;
        mVideoQuality = bindVideoQuality(recordingQuality);
        mAudioQuality = bindAudioQuality(audioQuality);

        // The shorter screen side becomes the quality height, and the longer side is scaled with
        // integer math to keep the aspect ratio. For example, a 1080x2340 portrait screen at
        // HD_720 gives a width of 720 and a height of 720*2340/1080 = 1560.
        if (metrics.widthPixels < metrics.heightPixels) {
            mVideoWidth = mVideoQuality.height;
            mVideoHeight = mVideoQuality.height * metrics.heightPixels / metrics.widthPixels;
        }
        else {
            mVideoHeight = mVideoQuality.height;
            mVideoWidth = mVideoQuality.height * metrics.widthPixels / metrics.heightPixels;
        }
    }

    /**
     * This must be called before prepareRecording. releaseResources stops and clears the
     * projection, so a new one is needed after a stop or a failed prepare.
     */
    public void initProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    /**
     * On API 24 and later this records directly into mOutputFile. Below that it writes a randomly
     * named segment in the same directory, because pause there ends the file. setOutputFile must
     * have been called first.
     */
    public void prepareRecording() throws IOException {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) file = mOutputFile;
        else {
            file = new File(mOutputFile.getParentFile(), UUID.randomUUID() + ".mp4");
            mVideoFiles.add(file);
        }
        initRecorder(file);
        // The virtual display is created after initRecorder because the recorder's input surface
        // is only available once prepare() has run.
        initVirtualDisplay();
    }

    private void initVirtualDisplay() {
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                "DeviceScreen",
                mVideoWidth,
                mVideoHeight,
                mDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(),
                null,
                null);
    }

    /**
     * The configuration order follows MediaRecorder's state rules: sources, then output format,
     * then file, size, encoders and rates, then prepare. It throws IOException after releasing
     * everything, projection included, when no AVC encoder exists or free space is too small.
     */
    private void initRecorder(File file) throws IOException {
        final MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoCapabilities();
        if (videoCapabilities == null) {
            final IOException e = new IOException("No available AVC encoder found");
            LogUtils.logException(e);
            releaseResources();
            throw e;
        }

        if (mRecordAudioEnabled) mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(file.getAbsolutePath());

        // Scale the video to a size the encoder supports and round it down to the encoder's alignment.
        if (mVideoHeight < mVideoWidth) {
            // In landscape, the height is clamped to the encoder's supported heights and the width
            // is scaled by the same factor; the compound assignment truncates to int. Each side is
            // then rounded down to its alignment. For example, a supported height of 720 with
            // width 1560 and alignment 16 gives 1552x720.
            final int height = getSupportedHeightResolution(videoCapabilities, mVideoHeight);
            mVideoWidth *= (float) height / mVideoHeight;
            mVideoWidth = mVideoWidth - (mVideoWidth % videoCapabilities.getWidthAlignment());
            mVideoHeight = height;
            mVideoHeight = mVideoHeight - (mVideoHeight % videoCapabilities.getHeightAlignment());
        } else {
            // In portrait, the width is clamped with the same helper and the height is rescaled by
            // the same factor. Both are then rounded down to an alignment multiple.
            final int width = getSupportedHeightResolution(videoCapabilities, mVideoWidth);
            mVideoHeight *= (float) width / mVideoWidth;
            mVideoHeight = mVideoHeight - (mVideoHeight % videoCapabilities.getWidthAlignment());
            mVideoWidth = width;
            mVideoWidth = mVideoWidth - (mVideoWidth % videoCapabilities.getHeightAlignment());
        }
        mMediaRecorder.setVideoSize(mVideoWidth, mVideoHeight);

        if (TextUtils.equals(Build.MODEL, "CPH1729") && Build.VERSION.SDK_INT == 25) {
            // Fall back to the default video encoder on this model.
            LogUtils.log("Set video encoding for CPH1729 api version 25", ScreenRecorder.class);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        } else {
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        }

        if (mRecordAudioEnabled) {
            // AMR_12 sets only the default audio encoder, with no bitrate or sample rate. The AAC
            // entries pass their own values.
            if (mAudioQuality != AudioQuality.AMR_12) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mMediaRecorder.setAudioEncodingBitRate(mAudioQuality.bitrate);
                mMediaRecorder.setAudioSamplingRate(mAudioQuality.sampleRate);
            } else {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            }
        }

        // The bitrate and frame rate are clamped into the encoder's ranges. The log line below
        // prints the requested quality values, not these clamped ones.
        final int videoBitrate = getVideoSupportedBitrate(videoCapabilities, mVideoQuality.bitrate);
        final int frameRate = getVideoSupportedFrameRate(videoCapabilities, mVideoQuality.frameRate);
        mMediaRecorder.setVideoEncodingBitRate(videoBitrate);
        mMediaRecorder.setVideoFrameRate(frameRate);
        final long maxFileSize = getMaxAvailableSpace(file);
        // For example, 1000000 free bytes give an 800000-byte cap. 350000 free bytes pass the
        // first test, but 150000 is below MIN_FILE_SIZE, so the recording fails with "Low memory".
        if (maxFileSize >= FREE_SPACE_LIMIT && maxFileSize - FREE_SPACE_LIMIT >= MIN_FILE_SIZE) {
            mMediaRecorder.setMaxFileSize(maxFileSize - FREE_SPACE_LIMIT);

            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // When the size cap is hit, the listener hears lowMemory first, and then the
                    // background stop starts.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        LogUtils.log("stop recording because memory is full", ScreenRecorder.class);
                        if (mListener != null) {
                            mListener.lowMemory();
                        }
                        stopRecording();
                        mMediaRecorder.setOnInfoListener(null);
                    }
                }
            });

            LogUtils.log(String.format(Locale.ENGLISH, "Preparing screen recorder. Audio recording enabled %b, width %d, height %d, bitrate %d, frame rate %d.",
                    mRecordAudioEnabled,
                    mVideoWidth,
                    mVideoHeight,
                    mVideoQuality.bitrate,
                    mVideoQuality.frameRate), ScreenRecorder.class);
            mMediaRecorder.prepare();
        } else {
            final IOException e = new IOException("Low memory");
            LogUtils.logException(e);
            releaseResources();
            throw e;
        }
    }

    /**
     * Returns false instead of throwing when start is called in the wrong state, for example
     * before prepareRecording has succeeded.
     */
    public boolean startRecording() {
        try {
            mMediaRecorder.start();
            LogUtils.log("Screen Recording started", ScreenRecorder.class);
            return true;
        } catch (IllegalStateException e) {
            LogUtils.logException(e);
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void stopRecording() {
        // Stopping, joining and releasing run on a background thread, and the result is reported
        // on the main thread through onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isAppendFailed = false;
                try {
                    // MediaRecorder.stop throws a RuntimeException when nothing valid was
                    // recorded, which is caught below. Below API 24, after a pause the recorder is
                    // already null, so only the segments are joined.
                    if (mMediaRecorder != null) mMediaRecorder.stop();
                    if (!mVideoFiles.isEmpty()) {
                        try {
                            appendVideoFiles();
                        } catch (IOException e) {
                            LogUtils.log(String.format("Append failed. msg = %s", e.getMessage()), ScreenRecorder.class);
                            LogUtils.logException(e);
                            isAppendFailed = true;
                        }
                    }
                } catch (RuntimeException e) {
                    // Throws RuntimeException if stop failed
                    LogUtils.log(String.format("Failed to stop recording. msg = %s", e.getMessage()), ScreenRecorder.class);
                    isAppendFailed = true;
                } finally {
                    // Releasing in finally also stops the projection, so every path through stop
                    // ends the capture session.
                    releaseResources();
                }
                if (isAppendFailed) {
                    // On any failure the partial or joined output file is deleted, and
                    // recordingFailed then reports its name.
                    mOutputFile.delete();
                }

                LogUtils.log("Recording stopped.", ScreenRecorder.class);
                // A true result means failure, and onPostExecute maps it to recordingFailed or
                // recordingStopped.
                return isAppendFailed;
            }

            @Override
            protected void onPostExecute(Boolean isError) {
                if (mListener != null) {
                    if (isError) mListener.recordingFailed(mOutputFile.getName());
                    else mListener.recordingStopped();
                }
            }
        }.execute();
    }


    /**
     * Returns true on success. On API 24 and later this is a native pause; an
     * IllegalStateException on API 25 logs encoder capabilities, releases everything and returns
     * false, and on other versions it is rethrown. Below API 24, stop ends the current segment and
     * releases the recorder and virtual display, but keeps the projection so resume can use it.
     */
    public boolean pause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mMediaRecorder.pause();
            } catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT == 25) {
                    LogUtils.log(String.format("Failed to pause recording model: %s api version: 25", Build.MODEL), ScreenRecorder.class);
                    LogUtils.log("CodecList = " + new MediaCodecList(MediaCodecList.ALL_CODECS), ScreenRecorder.class);
                    final List<MediaCodecInfo> encoders = findAVCEncoders();
                    if (encoders != null && !encoders.isEmpty()) {
                        final MediaCodecInfo codecInfo = encoders.get(0);
                        final MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
                        LogUtils.log(String.format(Locale.ENGLISH,"AvcEncoding capability Bitrate range = %s frame rate range = %s supported widths = %s supported heights = %s",
                                videoCapabilities.getBitrateRange(),
                                videoCapabilities.getSupportedFrameRates(),
                                videoCapabilities.getSupportedWidths(),
                                videoCapabilities.getSupportedHeights()), ScreenRecorder.class);
                    }
                    LogUtils.logException(e);
                    releaseResources();
                    return false;
                }
                throw e;
            }
            LogUtils.log("Recording paused", ScreenRecorder.class);
            return true;
        } else {
            try {
                mMediaRecorder.stop();
                LogUtils.log("Recording paused.", ScreenRecorder.class);
            } catch (IllegalStateException e) {
                // IllegalStateException is a subclass of RuntimeException, so it is caught first
                // here and rethrown without touching the segment list.
                throw e;
            } catch (RuntimeException e) {
                // Throws RuntimeException if stop failed
                LogUtils.log("Failed to pause recording. RuntimeException", ScreenRecorder.class);
                // A failed stop leaves an unusable segment, so the last file is deleted and
                // dropped from the list before any joining.
                final File file = mVideoFiles.get(mVideoFiles.size() - 1);
                if (file.exists()) file.delete();
                mVideoFiles.remove(mVideoFiles.size() - 1);
            } finally {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                if (mMediaRecorder != null) {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            }
            return true;
        }
    }

    /**
     * Below API 24 this builds a fresh recorder and prepares a new segment with the kept
     * projection. It returns false if preparing throws.
     */
    public boolean resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaRecorder.resume();
        } else {
            mMediaRecorder = new MediaRecorder();
            try {
                prepareRecording();
            } catch (IOException e) {
                return false;
            }
            startRecording();
        }
        LogUtils.log("Recording resumed.", ScreenRecorder.class);
        return true;
    }

    public void setOutputFile(File destFile) {
        mOutputFile = destFile;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Loads every segment and groups its tracks by MP4 handler type, "soun" for audio and "vide"
     * for video. It concatenates each group in segment order with AppendTrack and writes the
     * resulting movie into mOutputFile. An unreadable segment throws IOException, which
     * stopRecording treats as a failure.
     */
    private void appendVideoFiles() throws IOException {

        final List<Movie> movies = new ArrayList<>();
        for (File file : mVideoFiles) {
            movies.add(MovieCreator.build(file.getAbsolutePath()));
        }
        final List<Track> videoTracks = new ArrayList<>();
        final List<Track> audioTracks = new ArrayList<>();

        for (Movie m : movies) {
            for (Track t : m.getTracks()) {
                if (t.getHandler().equals("soun")) audioTracks.add(t);
                if (t.getHandler().equals("vide")) videoTracks.add(t);
            }
        }

        final Movie result = new Movie();
        if (audioTracks.size() > 0) result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        if (videoTracks.size() > 0) result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));

        final Container out = new DefaultMp4Builder().build(result);
        final FileChannel fc = new RandomAccessFile(mOutputFile, "rw").getChannel();
        out.writeContainer(fc);
        fc.close();
    }

    /**
     * Each resource is released once and its field nulled, so repeated calls from the error paths
     * and from stop do nothing extra.
     */
    private void releaseResources() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * recordingStopped and recordingFailed are called from onPostExecute, and lowMemory is called
     * from the recorder's info callback when the size cap is reached.
     */
    public interface Listener {

        void lowMemory();

        void recordingStopped();

        void recordingFailed(String fileName);
    }

    /**
     * Mirrors the constructor's sizing without a recorder. The long side is scaled to keep the
     * aspect ratio, the short side equals the resolution, and both are rounded down to the
     * alignments before the first AVC encoder is asked. For example, a 1080x2340 screen at 720
     * checks 1560x720. Returns false when there is no AVC encoder.
     */
    public static boolean isResolutionSupported(DisplayMetrics metrics, int resolution) {
        MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoCapabilities();
        if (videoCapabilities == null) {
            return false;
        }

        int videoWidth = metrics.widthPixels;
        int videoHeight = metrics.heightPixels;

        if (videoWidth < videoHeight) {
            videoWidth = videoHeight * resolution / videoWidth;
        }
        else {
            videoWidth = videoWidth * resolution / videoHeight;
        }

        videoHeight = resolution;
        videoHeight = videoHeight - (videoHeight % videoCapabilities.getHeightAlignment());
        videoWidth = videoWidth - (videoWidth % videoCapabilities.getWidthAlignment());

        return videoCapabilities.isSizeSupported(videoWidth, videoHeight);
    }

    /**
     * AMR_12, and any name that maps to it, is always reported as supported. The AAC qualities
     * need the first AAC encoder's bitrate range to include their bitrate and their sample rate to
     * be supported.
     */
    public static boolean isAudioQualitySupported(String quality) {
        AudioQuality audioQuality = bindAudioQuality(quality);
        if (audioQuality != AudioQuality.AMR_12) {
            MediaCodecInfo.AudioCapabilities audioCapabilities = getAudioCapabilities();
            if (audioCapabilities == null) {
                return false;
            }
            final Range<Integer> supportedBitrates = audioCapabilities.getBitrateRange();
            return audioQuality.bitrate >= supportedBitrates.getLower() &&
                    audioQuality.bitrate <= supportedBitrates.getUpper() &&
                    audioCapabilities.isSampleRateSupported(audioQuality.sampleRate);
        } else {
            return true;
        }
    }

    /**
     * Only exact name matches are accepted; null or unknown names throw IllegalArgumentException,
     * unlike bindAudioQuality, which falls back to AMR_12.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    static VideoQuality bindVideoQuality(String q) {
        if (VideoQuality.SD_360.name().equals(q)) {
            return VideoQuality.SD_360;
        } else if (VideoQuality.SD_480.name().equals(q)) {
            return VideoQuality.SD_480;
        } else if (VideoQuality.HD_720.name().equals(q)) {
            return VideoQuality.HD_720;
        } else if (VideoQuality.HD_1080.name().equals(q)) {
            return VideoQuality.HD_1080;
        } else if (VideoQuality.QHD_1440.name().equals(q)) {
            return VideoQuality.QHD_1440;
        } else {
            throw new IllegalArgumentException("Unknown video quality: " + q);
        }
    }

    private static AudioQuality bindAudioQuality(String q) {
        if (AudioQuality.ACC_128.name().equals(q)) {
            return AudioQuality.ACC_128;
        } else if (AudioQuality.ACC_64.name().equals(q)) {
            return AudioQuality.ACC_64;
        } else {
            return AudioQuality.AMR_12;
        }
    }

    /**
     * Creates the destination's directory if it is missing, then returns the free bytes that
     * StatFs reports for the directory above it.
     */
    private static long getMaxAvailableSpace(File destFile) {
        File f = new File(destFile.getParent());
        if (!f.exists()) {
            f.mkdirs();
        }
        StatFs stat = new StatFs(f.getParent());

        return stat.getAvailableBytes();
    }

    /**
     * Clamps the bitrate to the encoder's range: a value above the top returns the top, and any
     * other out-of-range value returns the bottom. For example, a range of 64000 to 2000000 turns
     * 4644864 into 2000000.
     */
    private static int getVideoSupportedBitrate(MediaCodecInfo.VideoCapabilities capabilities, int bitrate) {
        if (!capabilities.getBitrateRange().contains(bitrate)) {
            if (bitrate > capabilities.getBitrateRange().getUpper()) return capabilities.getBitrateRange().getUpper();
            else return capabilities.getBitrateRange().getLower();
        }
        return bitrate;
    }

    /**
     * The same clamp over the supported heights. initRecorder also uses it for the width in
     * portrait.
     */
    private static int getSupportedHeightResolution(MediaCodecInfo.VideoCapabilities capabilities, int height) {
        if (!capabilities.getSupportedHeights().contains(height)) {
            if (height > capabilities.getSupportedHeights().getUpper()) return capabilities.getSupportedHeights().getUpper();
            else return capabilities.getSupportedHeights().getLower();
        }
        return height;
    }

    /**
     * The same clamp over the supported frame rates; a rate of 24 stays 24 when it lies inside the
     * range.
     */
    private static int getVideoSupportedFrameRate(MediaCodecInfo.VideoCapabilities capabilities, int frameRate) {
        if (!capabilities.getSupportedFrameRates().contains(frameRate)) {
            if (frameRate > capabilities.getSupportedFrameRates().getUpper()) return capabilities.getSupportedFrameRates().getUpper();
            else return capabilities.getSupportedFrameRates().getLower();
        }
        return frameRate;
    }

    /**
     * Takes the first AVC encoder in MediaCodecList order. It returns null when there is none,
     * which callers treat as unsupported.
     */
    @Nullable
    private static MediaCodecInfo.VideoCapabilities getVideoCapabilities() {
        final List<MediaCodecInfo> encodersList = findAVCEncoders();
        if (encodersList.isEmpty()) {
            return null;
        }
        final MediaCodecInfo mediaCodecInfo = encodersList.get(0);
        return mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
    }

    private static MediaCodecInfo.AudioCapabilities getAudioCapabilities() {
        final List<MediaCodecInfo> encodersList = findAACEncoders();
        if (encodersList.isEmpty()) {
            return null;
        }
        final MediaCodecInfo mediaCodecInfo = encodersList.get(0);
        return mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC).getAudioCapabilities();
    }

    /**
     * Collects every encoder with AVC capabilities. getCapabilitiesForType throws
     * IllegalArgumentException for an unsupported type, so that case is skipped.
     */
    private static List<MediaCodecInfo> findAVCEncoders() {
        final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

        final MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        final List<MediaCodecInfo> encoderList = new ArrayList<>();
        for (final MediaCodecInfo info : mediaCodecInfos) {
            if (!info.isEncoder()) {
                continue;
            }
            try {
                if (info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC) == null) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // unsupported
                continue;
            }
            encoderList.add(info);
        }
        return encoderList;
    }

    /**
     * The same scan, for AAC audio encoders.
     */
    private static List<MediaCodecInfo> findAACEncoders() {
        final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        final MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        final List<MediaCodecInfo> encoderList = new ArrayList<>();
        for (final MediaCodecInfo info : mediaCodecInfos) {
            if (!info.isEncoder()) {
                continue;
            }
            try {
                if (info.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC) == null) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // unsupported
                continue;
            }
            encoderList.add(info);
        }
        return encoderList;
    }
}
