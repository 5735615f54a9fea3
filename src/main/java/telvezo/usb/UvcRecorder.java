/*
 * Records a UVC camera's frames, optionally with audio from a USB audio device or microphone, into
 * an MP4 file. Before Nougat all work goes to a native recorder behind nativeHandle; otherwise
 * frames given to encodeVideoFrame and encodeAudioFrame are queued into MediaCodec encoders, and a
 * video push thread and an optional audio push thread drain their output into a MediaMuxer. The
 * muxer can only start once every needed track's output format is known, so output reaching
 * writeVideoSample or writeAudioSample before then is held in the pending lists and flushed by
 * startMuxerIfReady. The call order is: set the output path and options, start(), feed frames,
 * then stop(), which wakes and waits for the push threads before releasing the encoders and the
 * muxer under the same locks the frame methods use.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Records frames of a UVC camera, optionally with audio, to an MP4 file.
 */
@SuppressLint("NewApi")
public final class UvcRecorder implements AudioWriter {

    /**
     * Default AAC sample rate; setupAudioEncoder replaces it with the rate reported by the audio
     * source.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;
    /**
     * AAC bit rate for a UsbAudioStreamer source; MIC_BITRATE is used for a UsbAudioRecorder
     * source.
     */
    private static final int UAC_BITRATE = 59625;
    private static final int MIC_BITRATE = 131072;
    private static final int CHANNEL_COUNT = 2;
    private static final int AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
    /**
     * Timeout for every dequeue of an input or output buffer: 10000 µs, so each try waits at most
     * 10 ms.
     */
    private static final int TIMEOUT_US = 10000;

    /**
     * Set only on the pre-Nougat path from UsbJNI.createRecorder; there, 0 means no native
     * recorder and checkInitialized rejects calls.
     */
    private long nativeHandle;
    private UvcCamera camera;
    private AudioEndpoint audioSource;
    /**
     * Conversion passed to UsbUtils.convertToBytes; the constructor picks YUV420P, and
     * mapColorFormat overwrites it to match the encoder's chosen input layout.
     */
    private UsbUtils.ColorConversion colorFormat;
    /**
     * Set true by start() only after the encoders are running and cleared first by stop(); every
     * loop and wait in this class checks it to know when to leave.
     */
    private boolean recording;
    private int keyFrameInterval = 1;
    private boolean owliftMode;
    /**
     * Pre-Nougat only: true once openFile has run, which start() requires and setOutputPath
     * refuses to repeat.
     */
    private boolean fileOpened;

    private int width;
    private int height;
    /**
     * Camera transfer width, handed to convertToBytes with width and height when a frame is
     * converted.
     */
    private int stride;
    /**
     * Holds one converted frame at 1.5 bytes per pixel; it is kept between frames and cleared by
     * stop().
     */
    private byte[] yuvBuffer;

    private String outputPath;
    private MediaCodec videoEncoder;
    private MediaCodec.BufferInfo videoBufferInfo;
    private MediaCodec audioEncoder;
    private MediaCodec.BufferInfo audioBufferInfo;
    private MediaMuxer muxer;
    /**
     * Output buffer indices dequeued before the muxer started, kept in step with pendingVideoInfos
     * so equal positions describe the same buffer.
     */
    private LinkedList<Integer> pendingVideoIndices;
    private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
    private LinkedList<Integer> pendingAudioIndices;
    private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;
    /**
     * Filled when the video encoder reports INFO_OUTPUT_FORMAT_CHANGED; the muxer cannot add the
     * track or start without it.
     */
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private boolean muxerStarted;
    /**
     * -1 until startMuxerIfReady adds the track; stop() and prepareEncoders reset it.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;
    /**
     * Count of offerVideoFrame calls not yet answered by a drain; read and changed only under
     * videoLock.
     */
    private int pendingVideoFrames;
    private int pendingAudioFrames;
    /**
     * Set by stop() to tell the push thread and the encode methods to leave; start() clears both
     * flags again.
     */
    private boolean audioStopping;
    private boolean videoStopping;
    /**
     * The start time of this recorder's recording. It is cleared to 0 by stop().
     */
    private long startTimeUs = 0;
    /**
     * True only between the encoder start calls in start() and the end of stop(), so stop() after
     * a failed prepareEncoders skips MediaCodec.stop on encoders that never started.
     */
    private boolean encodersStarted;
    /**
     * These locks are static, so they are shared by every UvcRecorder instance, not just this one.
     */
    private static final Object videoLock = new Object();
    private static final Object audioLock = new Object();
    private static final Object muxerLock = new Object();
    private static final Object stopLock = new Object();

    {
        // Resets the muxer and stop state for each new instance before the constructor runs.
        muxerStarted = false;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        pendingVideoFrames = 0;
        pendingAudioFrames = 0;
        audioStopping = false;
        videoStopping = false;
        encodersStarted = false;
    }

    /**
     * Audio push thread: each pass takes one pending count and drains at most one audio output
     * buffer, waiting on audioLock while there is none, and ends on stop, interrupt or a drain
     * error.
     */
    private class AudioPushTask implements Runnable {
        @Override
        public void run() {
            boolean retry;
            while (recording) {
                synchronized (audioLock) {
                    // One count is used up per drain, so N offers lead to N drain attempts.
                    retry = pendingAudioFrames > 0;
                    if (retry) {
                        pendingAudioFrames--;
                    }
                }
                // Checked after taking a count so a stop wins over queued work; notifying stopLock
                // lets stop() continue without its full one-second wait.
                if (audioStopping) {
                    synchronized (stopLock) {
                        stopLock.notifyAll();
                    }
                    break;
                }
                if (!retry) {
                    // stop() clears recording before it notifies audioLock, so this wait ends at
                    // a stop.
                    synchronized (audioLock) {
                        try {
                            if (recording) audioLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    continue;
                }
                try {
                    // Under audioLock, so stop() releases the encoder only between drains.
                    synchronized (audioLock) {
                        drainEncoder(audioEncoder, audioBufferInfo, true);
                    }
                } catch (UsbException e) {
                    e.printStackTrace();
                    // A drain error ends this thread, so audio output stops reaching the muxer for
                    // the rest of the recording.
                    break;
                }
            }
            // Also reached when the loop ends because recording went false, so stop() is woken on
            // that exit too.
            if (audioStopping) {
                synchronized (stopLock) {
                    stopLock.notifyAll();
                }
            }
        }
    };

    /**
     * Video counterpart of AudioPushTask, using videoLock, pendingVideoFrames and videoStopping in
     * the same way.
     */
    private class VideoPushTask implements Runnable {
        @Override
        public void run() {
            boolean retry;
            while (recording) {
                synchronized (videoLock) {
                    retry = pendingVideoFrames > 0;
                    if (retry) {
                        pendingVideoFrames--;
                    }
                }
                // As in the audio task, a stop is checked after taking a count, and stopLock is
                // notified so stop() can go on.
                if (videoStopping) {
                    synchronized (stopLock) {
                        stopLock.notifyAll();
                    }
                    break;
                }
                if (!retry) {
                    synchronized (videoLock) {
                        try {
                            // stop() clears recording before notifying videoLock, so this wait
                            // ends when recording stops.
                            if (recording) videoLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    continue;
                }
                try {
                    synchronized (videoLock) {
                        drainEncoder(videoEncoder, videoBufferInfo, false);
                    }
                } catch (UsbException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Notifies stop() on every exit while stopping, including the exit after recording
            // went false.
            if (videoStopping) {
                synchronized (stopLock) {
                    stopLock.notifyAll();
                }
            }
        }
    };

    /**
     * @param uvc UVC camera
     * @param uac UAC audio device
     * @throws UsbException
     */
    public UvcRecorder(UvcCamera uvc, UsbAudioStreamer uac) throws UsbException {
        // The cast selects the private constructor that takes any AudioEndpoint.
        this(uvc, (AudioEndpoint) uac);
    }

    /**
     * @param uvc UVC camera
     * @param mic microphone device
     * @throws UsbException
     */
    public UvcRecorder(UvcCamera uvc, UsbAudioRecorder mic) throws UsbException {
        this(uvc, (AudioEndpoint) mic);
    }

    /**
     * Records video only.
     *
     * @param uvc UVC camera
     * @throws UsbException
     */
    public UvcRecorder(UvcCamera uvc) throws UsbException {
        // The null is cast to UsbAudioStreamer so the call matches one overload; a bare null would
        // fit both public two-argument constructors.
        this(uvc, (UsbAudioStreamer) null);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private UvcRecorder(UvcCamera uvc, AudioEndpoint mic) throws UsbException {
        if (uvc == null) {
            throw new IllegalArgumentException();
        }
        camera = uvc;
        // Before Nougat a native recorder is created here; its handle comes back through the
        // one-element ptrs array.
        if (UsbUtils.isPreNougat()) {
            long[] ptrs = new long[1];
            long uvcFuncPtr = uvc.getNativePtr();
            // A missing audio endpoint is passed as a 0L handle, which gives a video-only native
            // recorder.
            UsbJNI.createRecorder(ptrs, uvcFuncPtr, mic != null ? UsbJNI.getHandle(mic) : 0L, 0);
            nativeHandle = ptrs[0];
        } else {
            // On the MediaCodec path nothing is opened here; encoders and the muxer are made at
            // start().
            colorFormat = UsbUtils.ColorConversion.RGB565_TO_YUV420P;
            if (mic != null) {
                audioSource = mic;
            }
        }
    }

    @Override
    protected void finalize() {
        if (nativeHandle != 0) {
            nativeHandle = 0;
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * Used by the setters so options can change only while stopped; it also enforces
     * checkInitialized.
     */
    private void checkNotRecording() throws UsbException {
        checkInitialized();
        if (recording) {
            throw new UsbException(UsbError.RECORDING_STARTED);
        }
    }

    /**
     * Never throws on the MediaCodec path, since nativeHandle is only needed before Nougat.
     */
    private void checkInitialized() throws UsbException {
        if (UsbUtils.isPreNougat() && nativeHandle == 0) {
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        }
    }

    /**
     * Starts the native or MediaCodec recording, sets startTimeUs as time zero and, on the
     * MediaCodec path, launches the push threads.
     */
    public void start() throws UsbException {
        checkNotRecording();
        // The camera gets this recorder as its writer before any encoder exists, so recording is
        // still false if a frame arrives early.
        camera.setWriter(this);
        // The native path needs setOutputPath to have opened the file first.
        if (UsbUtils.isPreNougat()) {
            if (!fileOpened) {
                throw new UsbException(UsbError.FILE_NOT_OPENED);
            }
            UsbJNI.startRecording(nativeHandle);
        } else {
            try {
                // Any failure while building the muxer or encoders runs stop() to release what was
                // already made, then rethrows; encodersStarted is still false, so no codec stop is
                // attempted.
                prepareEncoders();
            } catch (IOException e) {
                stop();
                throw new UsbException("start error", e);
            } catch (UsbException | RuntimeException e) {
                stop();
                throw e;
            }
            // The encoders start before recording is set, so encodeVideoFrame cannot reach an
            // unstarted codec.
            videoEncoder.start();
            if (audioSource != null) {
                // The audio source gets this recorder as its writer only when audio is recorded.
                if (audioSource instanceof UsbAudioStreamer) {
                    ((UsbAudioStreamer) audioSource).setWriter(this);
                } else if (audioSource instanceof UsbAudioRecorder) {
                    ((UsbAudioRecorder) audioSource).setWriter(this);
                }
                audioEncoder.start();
            }
            encodersStarted = true;
        }
        // Presentation times count from here, after the encoders have started, and before any
        // frame is taken.
        startTimeUs = (System.nanoTime()) / 1000;
        // From here on, encodeVideoFrame, encodeAudioFrame and the offer methods accept work.
        recording = true;
        if (!UsbUtils.isPreNougat()) {
            // A previous stop() left both flags true; without clearing them the new push threads
            // and encode calls would exit at once.
            audioStopping = false;
            videoStopping = false;
            new Thread(new VideoPushTask()).start();
            if (audioSource != null) {
                new Thread(new AudioPushTask()).start();
            }
        }
    }

    /**
     * Ends the recording and frees encoders and muxer; it is also used to clean up after a failed
     * start, so each step checks for null first.
     */
    public void stop() {
        // Cleared before any notify so every woken wait sees the stop and leaves.
        recording = false;
        startTimeUs = 0;
        // The camera and audio source stop handing frames to this recorder before the encoders are
        // released.
        camera.setWriter((AudioWriter) null);
        if (audioSource != null) {
            if (audioSource instanceof UsbAudioStreamer) {
                ((UsbAudioStreamer) audioSource).setWriter(null);
            } else if (audioSource instanceof UsbAudioRecorder) {
                ((UsbAudioRecorder) audioSource).setWriter(null);
            }
        }
        if (UsbUtils.isPreNougat()) {
            if (nativeHandle != 0) {
                UsbJNI.stopRecording(nativeHandle);
            }
        } else {
            if (videoEncoder != null) {
                // Encoder shutdown happens in three steps: flag and wake the push thread, wait up
                // to one second for it to notify stopLock, then release the codec under videoLock.
                videoStopping = true;
                // Wakes a drain waiting for the muxer, which holds videoLock, then the push thread
                // waiting for a frame.
                synchronized (muxerLock) {
                    muxerLock.notifyAll();
                }
                synchronized (videoLock) {
                    videoLock.notifyAll();
                }
                synchronized (stopLock) {
                    try {
                        // Bounded so stop() still goes on if the push thread never notifies
                        // stopLock.
                        stopLock.wait(1000);
                    } catch (InterruptedException ignore) {
                    }
                }
                pendingVideoIndices = null;
                pendingVideoInfos = null;
                videoTrackIndex = -1;
                videoFormat = null;
                // Holding videoLock means no encodeVideoFrame try or video drain is using the
                // codec while it is stopped and released.
                synchronized (videoLock) {
                    try {
                        if (encodersStarted) {
                            videoEncoder.stop();
                        }
                    } catch (IllegalStateException ignored) {
                    }
                    videoEncoder.release();
                    videoEncoder = null;
                    yuvBuffer = null;
                }
            }
            if (audioEncoder != null) {
                // Same shutdown steps as for video, with the audio lock and flags.
                audioStopping = true;
                synchronized (muxerLock) {
                    muxerLock.notifyAll();
                }
                synchronized (audioLock) {
                    audioLock.notifyAll();
                }
                synchronized (stopLock) {
                    try {
                        stopLock.wait(1000);
                    } catch (InterruptedException ignore) {
                    }
                }
                pendingAudioIndices = null;
                pendingAudioInfos = null;
                audioTrackIndex = -1;
                audioFormat = null;
                synchronized (audioLock) {
                    try {
                        if (encodersStarted) {
                            audioEncoder.stop();
                        }
                    } catch (IllegalStateException ignored) {
                    }
                    audioEncoder.release();
                    audioEncoder = null;
                    audioBufferInfo = null;
                }
            }
            encodersStarted = false;
            // A muxer that never started, because a track format never arrived, is only released;
            // exceptions from stop are printed so release still runs.
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                muxer.release();
                muxerStarted = false;
                muxer = null;
            }
        }
    }

    /**
     * Only takes effect on the native recording path.
     */
    public void setFrameRate(int frameRate) throws UsbException {
        // Native path only; the rate must be between 1 and 59, otherwise INVALID_VALUE is thrown.
        // The MediaCodec path takes the camera's frame rate.
        if (UsbUtils.isPreNougat()) {
            checkNotRecording();
            if (frameRate <= 0 || frameRate >= 60) {
                throw new UsbException(UsbError.INVALID_VALUE);
            }
            UsbJNI.setFrameRate(nativeHandle, frameRate);
        }
    }

    /**
     * Only takes effect on the native recording path.
     */
    public void setBitrate(int bitrate) throws UsbException {
        // Native path only; the MediaCodec video encoder uses a fixed 1000000 bit/s.
        if (UsbUtils.isPreNougat()) {
            checkNotRecording();
            if (bitrate <= 0) {
                throw new UsbException(UsbError.INVALID_VALUE);
            }
            UsbJNI.setBitRate(nativeHandle, bitrate);
        }
    }

    /** Seconds between sync frames of the video; takes effect at the next start. */
    public void setKeyFrameInterval(int seconds) throws UsbException {
        // Read by setupVideoEncoder, so a change affects the next start() only.
        checkNotRecording();
        keyFrameInterval = seconds;
    }

    /** Marks a recording of a thermal camera's magnified frames. */
    public void setOwliftMode(boolean owlift) throws UsbException {
        checkNotRecording();
        owliftMode = owlift;
    }

    /**
     * Passes the flag to the audio source, which must be of one of the two handled types; with no
     * audio source nothing changes.
     */
    public void setMuted(boolean muted) throws UsbException {
        checkNotRecording();
        if (audioSource instanceof UsbAudioStreamer) {
            ((UsbAudioStreamer) audioSource).setMuted(muted);
        } else if (audioSource instanceof UsbAudioRecorder) {
            ((UsbAudioRecorder) audioSource).setEnabled(muted);
        }
    }

    /**
     * Set recording file path before call {@link #start()}
     *
     * @throws UsbException
     */
    public void setOutputPath(String path) throws UsbException {
        // This path only stores the path. createMuxer opens it at start(), so it can change
        // between recordings. The native path allows it only once.
        if (!UsbUtils.isPreNougat()) {
            // Read by createMuxer on each start(), so a new path may be set between recordings.
            outputPath = path;
        } else {
            // The native path needs a created recorder and opens the file right away, only once
            // per recorder.
            checkInitialized();
            if (fileOpened) {
                throw new UsbException(UsbError.FILE_ALREADY_OPENED);
            }
            UsbJNI.openFile(nativeHandle, path);
            fileOpened = true;
        }
    }

    /**
     * Microseconds since start(). For example, 1.5 s after start this gives 1500000.
     */
    private long elapsedTimeUs() {
        // Uses startTimeUs as zero, so it is meaningful only while recording; after stop() it
        // would return the full monotonic time.
        return ((System.nanoTime() / 1000) - startTimeUs);
    }

    /**
     * Handles at most one output buffer per call: a format change stores the format and tries to
     * start the muxer, then loops; no output sleeps 1 ms and returns; a data buffer waits for the
     * muxer and is written; an empty or config buffer is released. cdc true selects the audio
     * format and writer.
     */
    private void drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info, boolean cdc) throws UsbException {
        if (encoder != null) {
            for (; recording; ) {
                // Blocks for at most TIMEOUT_US, 10 ms, for an encoded buffer.
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                    break;
                }
                // Reported once before the first data buffer; the stored format is what
                // startMuxerIfReady passes to addTrack.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (cdc) {
                        audioFormat = encoder.getOutputFormat();
                    } else {
                        videoFormat = encoder.getOutputFormat();
                    }
                    this.startMuxerIfReady();
                } else if (index < 0) {
                    // Other negative codes are logged and the loop tries again while recording.
                    Log.d("UsbLib", "error audio output. " + index);
                } else {
                    // Codec config data is not written as a sample; the muxer receives it through
                    // the output format given to addTrack.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size != 0) {
                        // Waits with no timeout until startMuxerIfReady or stop() notifies
                        // muxerLock; the check is made under the lock, so no notify is missed. An
                        // interrupt, or a stop, leaves without writing this buffer.
                        synchronized (muxerLock) {
                            try {
                                // For example, with audio enabled the video drain waits here until
                                // the audio format has also arrived.
                                if (!muxerStarted && recording) muxerLock.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        // A stop during the wait leaves this buffer unwritten and unreleased;
                        // stop() then releases the codec.
                        if (!recording) {
                            break;
                        }
                        if (cdc) {
                            this.writeAudioSample(encoder, index, info);
                        } else {
                            this.writeVideoSample(encoder, index, info);
                        }
                    } else {
                        // An empty or config buffer is handed back to the codec unwritten.
                        encoder.releaseOutputBuffer(index, false);
                    }
                    // Ends after one data or config buffer, so each offer count drains a single
                    // buffer.
                    break;
                }
            }
        }
    }

    // Wakes the video drain thread; returns false when not recording.
    protected boolean offerVideoFrame() {
        // Counts one drain for the video push thread and wakes it; callers get false once the
        // recording has stopped.
        synchronized (videoLock) {
            if (!recording) {
                return false;
            }
            pendingVideoFrames++;
            videoLock.notifyAll();
            return true;
        }
    }

    // Wakes the audio drain thread; returns false when not recording.
    protected boolean offerAudioFrame() {
        // Audio counterpart of offerVideoFrame, guarded by audioLock.
        synchronized (audioLock) {
            if (!recording) {
                return false;
            }
            pendingAudioFrames++;
            audioLock.notifyAll();
            return true;
        }
    }

    /**
     * Called at every start; if no output path was set, MediaMuxer rejects the null path and
     * start() stops and rethrows.
     */
    private MediaMuxer createMuxer() throws IOException {
        return new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Starts the muxer once it exists and the video format, plus the audio format when audio is
     * recorded, are known; then it flushes held buffers, video first. Synchronized so two drains
     * cannot both start it.
     */
    private synchronized void startMuxerIfReady() {
        // For a video-only recording audioSource is null, so the video format alone is enough.
        if (muxer != null && !muxerStarted && videoFormat != null && (audioSource == null || audioFormat != null)) {
            videoTrackIndex = muxer.addTrack(videoFormat);
            if (audioSource != null) {
                audioTrackIndex = muxer.addTrack(audioFormat);
            }
            muxer.start();
            muxerStarted = true;
            // Wakes drains waiting in drainEncoder now that samples can be written.
            synchronized (muxerLock) {
                muxerLock.notifyAll();
            }
            do {
                // Info and index lists grow together in writeVideoSample, so a null info means
                // both are empty.
                MediaCodec.BufferInfo info = pendingVideoInfos.poll();
                if (info == null) {
                    break;
                }
                int index = pendingVideoIndices.poll();
                this.writeVideoSample(videoEncoder, index, info);
            } while (true);
            if (audioSource != null) {
                do {
                    MediaCodec.BufferInfo info = pendingAudioInfos.poll();
                    if (info == null) {
                        break;
                    }
                    int index = pendingAudioIndices.poll();
                    this.writeAudioSample(audioEncoder, index, info);
                } while (true);
            }
        }
    }

    /**
     * Before the muxer starts the buffer is held in the pending lists; after it, data is written
     * to the audio track and the codec buffer released, with config buffers released unwritten.
     */
    private void writeAudioSample(MediaCodec encoder, int index, MediaCodec.BufferInfo info) {
        if (audioSource != null) {
            if (!muxerStarted) {
                pendingAudioInfos.add(info);
                pendingAudioIndices.add(index);
            } else {
                ByteBuffer outputBuffer = encoder.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    encoder.releaseOutputBuffer(index, false);
                } else {
                    if (info.size != 0) {
                        muxer.writeSampleData(audioTrackIndex, outputBuffer, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                }
            }
        }
    }

    /**
     * Video counterpart of writeAudioSample; a held buffer stays owned by the codec until
     * startMuxerIfReady writes and releases it.
     */
    private void writeVideoSample(MediaCodec encoder, int index, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            pendingVideoInfos.add(info);
            pendingVideoIndices.add(index);
        } else {
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                encoder.releaseOutputBuffer(index, false);
            } else {
                ByteBuffer bb = encoder.getOutputBuffer(index);
                if (info.size != 0) {
                    muxer.writeSampleData(videoTrackIndex, bb, info);
                }
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Creates and configures the AVC encoder from the camera's output size and frame rate; the
     * codec is only started later, in start().
     */
    private void setupVideoEncoder() throws IOException {
        pendingVideoIndices = new LinkedList<>();
        pendingVideoInfos = new LinkedList<>();
        MediaCodecInfo info = findEncoder("video/avc");
        videoEncoder = MediaCodec.createByCodecName(info.getName());
        width = camera.getOutputWidth();
        height = camera.getOutputHeight();
        stride = camera.getTransferWidth();
        // Example: 640 x 480 output gives 640 * 480 * 3 / 2 = 460800 bytes.
        yuvBuffer = new byte[width * height * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        int framerate = camera.getFrameRate();
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // This local shadows the field; selectColorFormat also sets the colorFormat field through
        // mapColorFormat to the conversion for the chosen layout.
        int colorFormat = selectColorFormat(info, "video/avc");
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Asks for one sync frame every keyFrameInterval seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Picks the AAC rate, channel count and bit rate from the audio source's type, then creates
     * and configures the encoder; start() starts it.
     */
    private void setupAudioEncoder() throws IOException, UsbException {
        MediaCodecInfo info = findEncoder("audio/mp4a-latm");
        if (info == null) {
            throw new UsbException("Error: can not get audio codec info.");
        }
        int freq = AUDIO_SAMPLE_RATE;
        int channel = CHANNEL_COUNT;
        int bitrate = -1;
        int bufferSize = 0;
        // A microphone supplies its own rate, channel count and buffer size, and uses MIC_BITRATE.
        if (audioSource instanceof UsbAudioRecorder) {
            freq = ((UsbAudioRecorder) audioSource).getSampleRate();
            channel = ((UsbAudioRecorder) audioSource).getChannels();
            bitrate = MIC_BITRATE;
            bufferSize = ((UsbAudioRecorder) audioSource).getBufferSize();
        } else if (audioSource instanceof UsbAudioStreamer) {
            freq = ((UsbAudioStreamer) audioSource).getInputRate();
            List<UsbAudioStreamer.ConfigDescriptor> configs = ((UsbAudioStreamer) audioSource).getInConfigs();
            // The channel count comes from the first config whose getSampleRate() equals the input
            // rate. With no match it stays CHANNEL_COUNT.
            for (UsbAudioStreamer.ConfigDescriptor cfg : configs) {
                if (cfg.getSampleRate() == freq) {
                    channel = cfg.getChannels();
                    break;
                }
            }
            bitrate = UAC_BITRATE;
            bufferSize = ((UsbAudioStreamer) audioSource).getBufferBytes();
        }
        // A negative buffer size from the source is rejected; the message asks for audio to be
        // started first.
        if (bufferSize < 0) {
            throw new IllegalStateException("Please start audio.");
        }
        audioEncoder = MediaCodec.createByCodecName(info.getName());
        pendingAudioIndices = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();

        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", freq, channel);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
        // Sizes the encoder's input buffers to the source's buffer so one audio chunk fits in a
        // single queued input.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel);
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Queues one frame into the video encoder and returns whether recording goes on. Up to 12
     * tries of 10 ms each, about 120 ms, before the frame is dropped; sz of 0 or less queues end
     * of stream instead.
     */
    protected boolean encodeVideoFrame(byte[] buffer, int sz) throws UsbException {
        if (!videoStopping) {
            int count = 0;
            for (; recording; ) {
                // Each try holds videoLock, under which stop() releases the encoder, and checks
                // recording again there.
                synchronized (videoLock) {
                    if (!recording) {
                        break;
                    }
                    int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // The time is taken when an input buffer is granted, not when the frame
                        // was captured.
                        long presentationTimeUs = this.elapsedTimeUs();
                        ByteBuffer inputBuffer = videoEncoder.getInputBuffer(index);
                        ((Buffer) inputBuffer).clear();
                        // With a null buffer or no size the conversion is skipped and yuvBuffer
                        // still holds the last converted frame.
                        if (buffer != null && sz > 0) {
                            UsbUtils.convertToBytes(colorFormat, width, height, stride, buffer, width, yuvBuffer);
                        }
                        inputBuffer.put(yuvBuffer);
                        if (sz <= 0) {
                            videoEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            videoEncoder.queueInputBuffer(index, 0, yuvBuffer.length, presentationTimeUs, 0);
                        }
                        break;
                    } else {
                        if (count > 10) {
                            // No input buffer after repeated tries: drop this frame.
                            break;
                        }
                        count++;
                    }
                }
            }
            return recording;
        } else {
            // While stopping, the caller gets false and stop() is notified, in case it is still
            // waiting on stopLock.
            synchronized (stopLock) {
                stopLock.notifyAll();
            }
            return false;
        }
    }

    /**
     * Queues one audio chunk of sz bytes; unlike video it retries without a count limit until an
     * input buffer is granted or recording stops.
     */
    protected boolean encodeAudioFrame(byte[] buffer, int sz) {
        if (!audioStopping) {
            for (; recording; ) {
                // As in encodeVideoFrame, each try holds audioLock.
                synchronized (audioLock) {
                    if (!recording) {
                        break;
                    }
                    int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        long presentationTimeUs = this.elapsedTimeUs();
                        ByteBuffer inputBuffer = audioEncoder.getInputBuffer(index);
                        ((Buffer) inputBuffer).clear();
                        if (buffer != null) {
                            inputBuffer.put(buffer);
                        }
                        // sz of 0 or less queues an empty end-of-stream buffer.
                        if (sz <= 0) {
                            audioEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            audioEncoder.queueInputBuffer(index, 0, sz, presentationTimeUs, 0);
                        }
                        break;
                    }
                }
            }
            return recording;
        } else {
            synchronized (stopLock) {
                stopLock.notifyAll();
            }
            return false;
        }
    }

    /**
     * Clears muxer and track state left by a previous recording, then builds the muxer, the video
     * encoder and, when needed, the audio encoder; a failure part way leaves the earlier ones for
     * stop() to release.
     */
    private void prepareEncoders() throws IOException, UsbException {
        muxerStarted = false;
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        videoFormat = null;
        audioFormat = null;
        muxer = createMuxer();
        this.setupVideoEncoder();
        if (audioSource != null) {
            this.setupAudioEncoder();
        }
    }

    /**
     * Returns the first layout in the codec's list that mapColorFormat accepts, or 0 if none
     * matches, in which case the colorFormat field keeps its prior value.
     */
    private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int result = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (mapColorFormat(colorFormat)) {
                result = colorFormat;
                break;
            }
        }
        return result;
    }

    /**
     * Returns whether the layout can be produced from camera frames and, as a side effect, sets
     * the colorFormat field to the matching conversion.
     */
    private boolean mapColorFormat(int colorFormat) {
        boolean result = true;
        // Semi-planar layouts take the YUV420SP conversion, and the planar layouts take YUV420P.
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                this.colorFormat = UsbUtils.ColorConversion.RGB565_TO_YUV420SP;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                this.colorFormat = UsbUtils.ColorConversion.RGB565_TO_YUV420P;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Returns the first encoder among the regular codecs, in MediaCodecList order, that lists the
     * MIME type, compared ignoring case; null if none does.
     */
    @SuppressLint("NewApi")
	private static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecList regularCodecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = regularCodecs.getCodecInfos();
        for (int i = 0; i < codecInfos.length; i++) {
            MediaCodecInfo info = codecInfos[i];
            if (info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }
}
