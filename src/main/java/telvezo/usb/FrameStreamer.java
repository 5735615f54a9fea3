package telvezo.usb;

/**
 * Reads video and audio frames from a camera on a background thread
 * and passes them to a listener.
 */
@Deprecated
public final class FrameStreamer implements AudioWriter {
	/**
	 * Holds audio/video data.
	 */
	public static final class FrameBuffer {
		private int length;
		private byte[] data;
		
		private FrameBuffer(int bufferSize) {
			data = new byte[bufferSize];
		}
		
		public int getLength() {
			return length;
		}
		
		public byte[] getData() {
			return data;
		}
	}
	
	/**
	 * Receives the frames read by a {@link FrameStreamer}.
	 */
	public interface FrameListener {
		void onVideoFrame(FrameBuffer frame) throws UsbException;
		void onAudioFrame(FrameBuffer frame) throws UsbException;
		void onError(Throwable ex);
	}
	
	private UvcCamera camera;
	private long nativePtr;
	private int vidBufSize;
	private int audBufSize;
	private FrameListener listener;
	private Thread thread;
	private boolean streaming;
	
	/**
	 * Instantiates a new instance of {@link FrameStreamer}
	 * associated with the specified camera
	 * with an audio stream/capture.
	 */
	public FrameStreamer(UvcCamera uvcchk, int vidBufSz, UsbAudioStreamer uacaud, int audBufSz, FrameListener callback)
	throws UsbException {
		this(uvcchk, vidBufSz, (AudioEndpoint)uacaud, audBufSz, callback);
	}
	
	/**
	 * Instantiates a new instance of {@link FrameStreamer}
	 * associated with the specified camera and audio recorder.
	 */
	public FrameStreamer(UvcCamera uvcchk, int vidBufSz, UsbAudioRecorder uvcmic, int audBufSz, FrameListener callback)
	throws UsbException {
		this(uvcchk, vidBufSz, (AudioEndpoint)uvcmic, audBufSz, callback);
	}
	
	private FrameStreamer(UvcCamera camera, int vidBufSz, AudioEndpoint audio, int audBufSz, FrameListener callback)
	throws UsbException {
		if (camera == null || callback == null) throw new IllegalArgumentException();
		
		// Construction is refused unless isPreNougat() is true.
		if (!UsbUtils.isPreNougat()) {
			throw new UsbException("Unsupported Android version.");
		}
		
		this.camera = camera;
		long[] ptr = new long[1];
		final long cameraPtr = camera.getNativePtr();
		final long audioPtr;
		if (audio != null) {
			// Without an audio endpoint, a 0 handle is passed to the native capture.
			audioPtr = UsbJNI.getHandle(audio); 
		} else {
			audioPtr = 0;
		}
		UsbJNI.createCapture(ptr, cameraPtr, audioPtr, 0);
		nativePtr = ptr[0];
		vidBufSize = camera == null ? 0 : vidBufSz;
		// Without audio, the audio buffer size is 0, so the stream thread never reads audio.
		audBufSize = audio == null ? 0 : audBufSz;
		listener = callback;
		
		// stop() clears this registration again.
		camera.setWriter(this);
	}
	
	/**
	 * Instantiates a new instance of {@link FrameStreamer}
	 * associated with the specified camera.
	 */
	public FrameStreamer(UvcCamera uvcchk, int vidBufSz, FrameListener callback)
	throws UsbException {
		// The cast selects one overload, and its null value means video only.
		this(uvcchk, vidBufSz, (UsbAudioStreamer)null, 0, callback);
	}
	
	@Override
	protected void finalize() {
		if (nativePtr != 0) {
			UsbJNI.releaseCapture(nativePtr);
			nativePtr = 0;
		}
	}

	/**
	 * Determines whether the stream is currently streaming or not.
	 * 
	 * @see #start()
	 * @see #stop()
	 */
	@Override
	public boolean isRecording() {
		return streaming;
	}
	
	private void checkIdle() throws UsbException {
		checkInitialized();
		// Settings may change only before start() or after stop(). Both setters and setPaused
		// throw while streaming.
		if (streaming) throw new UsbException(UsbError.ENCODING_STARTED); 
	}

	private void checkInitialized() throws UsbException {
		if (nativePtr == 0) {
			throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
		}
	}	

	/**
	 * Starts the stream.
	 * @see #stop()
	 * @see #isRecording()
	 */
	public void start() throws UsbException {
		checkIdle();
		if (!camera.isDecoding()) {
			throw new UsbException(UsbError.DECODING_DISABLED);
		}
		// The native capture resumes before the flag is set and before the thread starts reading.
		UsbJNI.beginCapture(nativePtr);
		streaming = true;

		thread = new StreamThread();
		thread.start();
	}

	/**
	 * Stops the stream.
	 * @see #start()
	 * @see #isRecording()
	 */
	public void stop() {
		// The flag is cleared first so the loop exits and errors raised during shutdown are not
		// reported.
		streaming = false;
		camera.setWriter((AudioWriter)null);
		if (thread != null) {
			thread.interrupt();
		}
		if (nativePtr != 0) {
			UsbJNI.endCapture(nativePtr);
			nativePtr = 0;
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException ex) {
			}
			thread = null;
		}
	}

	/**
	 * Sets the desired video frame rate of the stream.
	 */
	public void setFrameRate(int frameRate) throws UsbException {
		checkIdle();
		// Accepted range is 1 to 59, so 60 is rejected.
		if (frameRate <= 0 || frameRate >= 60) {
			throw new UsbException(UsbError.INVALID_VALUE);
		}
		UsbJNI.setCaptureRate(nativePtr, frameRate);
	}

	/**
	 * Sets the desired video bit rate of the stream.
	 */
	public void setBitRate(int bitRate) throws UsbException {
		checkIdle();
		if (bitRate <= 0) {
			throw new UsbException(UsbError.INVALID_VALUE);
		}
		UsbJNI.setCaptureBitRate(nativePtr, bitRate);
	}

	/**
	 * Pauses or resumes the stream.
	 */
	public void setPaused(boolean paused) throws UsbException {
		checkIdle();
		camera.setDeliverFrames(!paused);
	}

	private final class StreamThread extends Thread {
		@Override
		public void run() {
			int[] ret = new int[1];
			int[] audRet = new int[1];
			FrameBuffer vidFrm = null;
			FrameBuffer audFrm = null;
			// A buffer size of 0 or less turns that stream off.
			if (vidBufSize > 0) vidFrm = new FrameBuffer(vidBufSize);
			if (audBufSize > 0) audFrm = new FrameBuffer(audBufSize);
			try {
				// Each pass reads video, then audio, into the same buffers. A listener that keeps
				// data past its callback must copy it.
				while (streaming) {
					if (vidFrm != null) {
						UsbJNI.readCapture(nativePtr, vidFrm.data, vidFrm.data.length, ret);
						vidFrm.length = ret[0];
						listener.onVideoFrame(vidFrm);
					}

					if (audFrm != null) {
						UsbJNI.readCaptureAsync(nativePtr, audFrm.data, audFrm.data.length, audRet);
						audFrm.length = audRet[0];
						listener.onAudioFrame(audFrm);
					}
				}
			} catch (Throwable ex) {
				// Any exception ends the thread. It is passed to onError only if streaming was not
				// already stopped.
				if (streaming) listener.onError(ex); 
			}
		}
	}
}
