package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.Arrays;

/**
 * AudioRecordで端末から音声を取得します
 */
public final class UsbAudioRecorder implements AudioEndpoint, AudioFormat {
	/**
	 * Android7.0以上で取得時に外部に渡されるブロックサイズ。
	 */
	protected static final int FRAME_SIZE = 1024;

	/**
	 * バッファのレイテンシ
	 */
	private static final int LATENCY_MS = 25;

	private long nativePtr;

	private int bufferSize = -1;
	private int sampleRate;
	private int channels;
	private int bitDepth;
	private boolean enabled;
	private boolean voiceRecognition;
	private boolean camcorderSource = false;
	private boolean gotData = false;
	private Callback callback;
	private ReaderThread recordThread;
	private AudioWriter writer;
	private boolean running;

	/**
	 * Instantiates a new audio reader
	 */
	public UsbAudioRecorder() throws UsbException {
		// The native handle exists only before Nougat. Afterwards it stays zero and every native
		// call is skipped.
		if (UsbUtils.isPreNougat()) {
			long[] ptrs = new long[1];
			UsbJNI.startSession(ptrs);
			this.nativePtr = ptrs[0];
		}
	}

	long getNativePtr() {
		return this.nativePtr;
	}

	@Override
	protected void finalize() {
		releaseNative();
	}

	private void releaseNative() {
		// Zeroing the handle lets stop() and finalize() both run without releasing it twice.
		if (nativePtr != 0) {
			UsbJNI.endSession(nativePtr);
		}
		nativePtr = 0;
	}

	@Override
	public int getSampleRate() {
		return this.sampleRate;
	}

	@Override
	public int getChannels() {
		return this.channels;
	}

	@Override
	public int getSubSampling() {
		return this.bitDepth;
	}

	@Override
	public int getBytesPerSample() {
		return UsbUtils.subSamplingToComponents(bitDepth);
	}

	/**
	 * Checks whether the flag is set
	 * 
	 * @return the flag
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets or clears the flag. While it is set, zero samples are sent
	 * 
	 * @param b
	 *            the new value
	 */
	public void setEnabled(boolean b) {
		if (UsbUtils.isPreNougat()) {
			if (nativePtr == 0) {
				throw new IllegalStateException();
			}
			UsbJNI.setSessionEnabled(nativePtr, b);
		}
		enabled = b;
	}

	/**
	 * Checks whether the voice-recognition mode is active
	 * 
	 * @return the voice-recognition flag
	 */
	public boolean isVoiceRecognition() {
		return voiceRecognition;
	}

	/**
	 * Enables or disables the voice recognition mode
	 */
	public void setVoiceRecognition(boolean b) { voiceRecognition = b; }

	/**
	 * Checks whether the camcoder audio source is active
	 *
	 * @return the camcorder audio sources
	 */
	public boolean isCamcorderSource() {
		return camcorderSource; }

	/**
	 * Sets the camcoder mode.
	 * This flag optimizes audio capture for video recording
	 */
	public void setCamcorderSource(boolean b) {
			camcorderSource = b; }

	/**
	 * Begins recording from the microphone.
	 * The specified callback is invoked when the audio frame is received.
	 * 
	 * @param freq
	 *            the sampling frequency
	 * @param channels
	 *            the number of channels
	 * @param subSampling
	 *            the sub-sampling type
	 * @param cb
	 *            the callback to receive audio frames
	 * @throws UsbException
	 */
	@SuppressLint("NewApi") public void start(int freq, int channels, int subSampling, final Callback cb) throws UsbException {
		if (UsbUtils.isPreNougat() && nativePtr == 0) {
			throw new IllegalStateException();
		}
		bufferSize = AudioRecord.getMinBufferSize(freq, UsbUtils.channelsToInConfig(channels), android.media.AudioFormat.ENCODING_PCM_16BIT);

		// If the minimum buffer size exceeds the latency buffer,
		// then use twice the latency buffer
		if (!UsbUtils.isPreNougat()) {
			// 25 * 1024 = 25600 bytes. A minimum of 30000 becomes 51200, and a minimum of 20000
			// stays as it is.
			int sz = LATENCY_MS * 1024;
			if (sz < bufferSize) {
				bufferSize = 2 * sz;
			}
		}

		final Object tempAudObj = new Object();

		// The source is picked with camcorder first, then voice recognition, then the microphone.
		// ReaderThread repeats the same choice, so change both places together.
		final AudioRecord audioRec = new AudioRecord(
				camcorderSource ?
					MediaRecorder.AudioSource.CAMCORDER
					: voiceRecognition ?
						MediaRecorder.AudioSource.VOICE_RECOGNITION
						: MediaRecorder.AudioSource.MIC,
				freq,
				UsbUtils.channelsToInConfig(channels),
				android.media.AudioFormat.ENCODING_PCM_16BIT, 2 * bufferSize);

		//初期化処理
		///////////////////////////////////////////////////
		// Workaround
		///////////////////////////////////////////////////
		if (!UsbUtils.isPreNougat()) {
			gotData = false;
			// Create a temporary thread to get the audio buffer
			Thread t = new Thread() {
				@Override
				public void run() {
					byte[] buffer = new byte[bufferSize];
					int sz = 0;
					audioRec.startRecording();
					// At Android 6 or later, non-blocking reads are retried up to 20 times
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						int count = 0;
						while(count < 20) {
							sz = audioRec.read(buffer, 0, bufferSize, AudioRecord.READ_NON_BLOCKING);
							++count;

							// This sleep also runs after the read that succeeds, before the loop
							// is left.
							try {Thread.sleep(10);} catch (InterruptedException e) {}

							// When we can get mic buffer size greater than 0
							if (sz > 0) {
								break;
							}
						}
					} else {
						sz = audioRec.read(buffer, 0, bufferSize);
					}

					// Make sure we have data
					if (sz > 0) {
						synchronized (tempAudObj) {
							gotData = true;
						}
					}
				}

			};
			t.start();

			// Wait for temp thread
			int count = 0;
			// The caller polls for about 20 * 10 ms = 200 ms for the probe's data. An interrupt ends
			// the polling early, and the check below then decides.
			while (count < 20) {
				try {
					Thread.sleep(10);
					++count;
					synchronized (tempAudObj) {
						if (gotData)
							break;
					}
				} catch (InterruptedException e) {
					break;
				}
			}
			// The probe still reads from audioRec until it ends, so it is awaited before the release.
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		} else {
			// Before Nougat no probe runs, so the check below never throws there.
			gotData = true;
		}

		// Rate, channel count and sample width are read back from the probe before it is released.
		// The stored format is therefore what the device granted, not the values passed in.
		int sampleRate = audioRec.getSampleRate();
		int channelCount = UsbUtils.inConfigToChannels(audioRec.getChannelConfiguration());
		int bytesPerSample = UsbUtils.pcmFormatToBytes(audioRec.getAudioFormat());

		audioRec.stop();
		audioRec.release();

		///////////////////////////////////////////////////
		// Workaround End
		///////////////////////////////////////////////////

		// We make sure test buffer is filled. If not: error
		synchronized (tempAudObj) {
			if (!gotData) {
				throw new UsbException("The audio buffer can not read.");
			}
		}

		this.sampleRate = sampleRate;
		this.channels = channelCount;
		this.bitDepth = bytesPerSample;

		if (UsbUtils.isPreNougat()) {
			UsbJNI.configureAudio(nativePtr, bufferSize, this.sampleRate, this.channels, this.bitDepth);
		}
		this.callback = cb;
		// running must be set before the thread starts, or its loop would end at once.
		running = true;
		recordThread = new ReaderThread();
		recordThread.start();
	}

	private void stopRecordThread() {
		running = false;
		// After a stop, getBufferSize() reports -1.
		bufferSize = -1;
		if (recordThread != null) {
			recordThread.interrupt();
			try {
				recordThread.join();
			} catch (Exception ex) {
			}
			recordThread = null;
		}
	}

	/**
	 * Stops recording and releases all resources.
	 */
	public void stop() {
		stopRecordThread();
		// After this, the pre-Nougat paths of start() and setEnabled() throw
		// IllegalStateException, because the handle is zero.
		releaseNative();
	}

	protected void setWriter(AudioWriter writer) {
		this.writer = writer;
	}

	protected int getBufferSize() {
		return bufferSize;
	}

	private class ReaderThread extends Thread {
		@Override
		public void run() {
			AudioRecord audioRec = null;
			try {
				// Before Nougat a frame is bufferSize bytes and goes to NativeSink. Otherwise a
				// frame is FRAME_SIZE (1024) bytes and goes to WriterSink. The AudioRecord buffer
				// is twice the frame, for example 2048.
				int frSz = bufferSize;
				FrameSink rec;
				if (UsbUtils.isPreNougat()) {
					rec = new NativeSink();
				} else {
					rec = new WriterSink();
					frSz = FRAME_SIZE;
				}
				audioRec = new AudioRecord(
						camcorderSource ?
							MediaRecorder.AudioSource.CAMCORDER
							: voiceRecognition ?
								MediaRecorder.AudioSource.VOICE_RECOGNITION
								: MediaRecorder.AudioSource.MIC,
						sampleRate,
						UsbUtils.channelsToInConfig(channels),
						getBytesPerSample(), 2 * frSz);

				AudioBuffer buf = new AudioBuffer(frSz);
				audioRec.startRecording();
				while (running) {
					// One AudioBuffer is reused for every read, which is why a callback may use it
					// only while it runs.
					final int sz = audioRec.read(buf.data, 0, buf.data.length);
					if (sz > 0) {
						buf.length = sz;
						// The callback runs before the sink, so it sees the samples before
						// WriterSink clears them.
						if (callback != null) {
							callback.onData(buf);
						}
						rec.deliver(buf, sz);
					} else {
						// Waiting after an empty or failed read keeps the loop from spinning. An
						// interrupt here ends the thread without a report.
						Thread.sleep(10);
					}
				}
			} catch (Throwable e) {
				// Errors are reported only while running, so failures caused by stop() stay
				// silent.
				if (running && callback != null && !(e instanceof InterruptedException)) {
					callback.onError(e);
				}
			} finally {
				if (audioRec != null) {
					try {
						audioRec.stop();
						audioRec.release();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	private class NativeSink implements FrameSink {
		@Override
		public void deliver(AudioBuffer buf, int sz) throws UsbException, InterruptedException {
			UsbJNI.writeAudio(nativePtr, buf.data, sz);
		}
	}

	private class WriterSink implements FrameSink {
		@Override
		public void deliver(AudioBuffer buf, int sz) throws UsbException, InterruptedException {
			if (writer != null) {
				try {
					// The writer must be a UvcRecorder. Any other type throws ClassCastException,
					// which ReaderThread reports through onError.
					UvcRecorder rec = (UvcRecorder) writer;
					if (buf != null) {
						if (isEnabled()) {
							// The whole array is cleared, so the sz bytes passed on are all zero.
							Arrays.fill(buf.data, (byte) 0);
							buf.length = sz;
						}
						if (rec.encodeAudioFrame(buf.data, sz)) {
							rec.offerAudioFrame();
						}
					}
				} catch (IllegalStateException e) {
					if (callback != null) callback.onError(new UsbException(UsbError.CANNOT_USE_CODEC));
				}
			}
		}
	}

	/**
	 * A buffer for exchanging audio frames
	 *
	 */
	public final static class AudioBuffer {
		private byte[] data;
		private int length;

		private AudioBuffer(int size) {
			data = new byte[size];
			length = size;
		}

		/**
		 * Gets the number of valid bytes in this buffer.
		 * It is zero or not greater than {@linkplain #getData()}.length
		 * 
		 * @return the number of valid bytes
		 */
		public int getLength() {
			return length;
		}

		/**
		 * Gets the buffer to store audio samples.
		 * On Android 7.0 or later its size is {@link #FRAME_SIZE}.
		 * Otherwise, the size follows the minimum buffer size of the audio record
		 * 
		 * @return the data buffer
		 */
		public byte[] getData() {
			return data;
		}
	}

	private interface FrameSink {
		void deliver(AudioBuffer buf, int sz) throws UsbException, InterruptedException;
	}

	/**
	 * An interface for receiving events while audio is captured 
	 *
	 */
	public interface Callback {
		/**
		 * Called when the audio frame is arrived
		 * 
		 * @param buf
		 *            The raw audio buffer. It is only valid while the callback is executing
		 * @throws UsbException
		 */
		void onData(AudioBuffer buf) throws UsbException;

		/**
		 * Called when the exception is caught while reading the audio frames
		 * 
		 * @param e
		 *            The exception to describe the error
		 */
		void onError(Throwable e);
	}
}
