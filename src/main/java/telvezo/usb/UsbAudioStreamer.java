/*
 * Wraps a USB audio-class function: it parses unit and configuration descriptors from native code,
 * keeps the feature-unit volume controls, and streams captured audio through two queues. start
 * allocates fifoSize transfer buffers into freeBuffers. ReadThread takes a free buffer, fills it
 * with a native read and puts it into filledBuffers. DeliverThread hands each filled buffer to the
 * callback and then returns it to freeBuffers, so one fixed set of buffers keeps cycling. Capture
 * (DIR_IN) and feedback (DIR_OUT) share the same two worker threads, which are torn down only when
 * both running and feedbackRunning are false.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The USB streaming audio interface with UAC specification
 * 
 * 
 */
public final class UsbAudioStreamer extends UsbFunction implements AudioEndpoint {
	private static final int DIR_IN = 0;
	private static final int DIR_OUT = 1;
	/**
	 * Also the minimum accepted by setFifoSize.
	 */
	private static final int DEFAULT_FIFO_SIZE = 10;
	/**
	 * Each transfer buffer holds 16384 bytes; every native read fills at most one buffer.
	 */
	private static final int BUFFER_BYTES = 4096 * 4;

	ArrayList<ConfigDescriptor> inConfigs;
	ArrayList<ConfigDescriptor> outConfigs;
	private List<UnitDescriptor> inUnits;
	private List<UnitDescriptor> outUnits;
	/**
	 * Sets both the number of buffers allocated and the capacity of both queues, and is read only
	 * in start, so a change takes effect at the next start.
	 */
	private int fifoSize = DEFAULT_FIFO_SIZE;
	/**
	 * Volatile because the worker loops poll it from their own threads to decide when to exit.
	 */
	private volatile boolean running;
	private boolean muted;
	private Thread readThread;
	private Thread deliverThread;
	private Callback callback;
	private ArrayBlockingQueue<TransferBuffer> freeBuffers;
	private ArrayBlockingQueue<TransferBuffer> filledBuffers;
	/**
	 * Zero means not fetched yet, so a native result of 0 causes a native query on every getFlags
	 * call.
	 */
	private int cachedFlags;
	private List<UnitControl> inVolumeControls = new ArrayList<UnitControl>(3);
	private List<UnitControl> outVolumeControls = new ArrayList<UnitControl>(3);
	private boolean feedbackRunning;
	private int inputRate;
	private int outputRate;
	private boolean autoGain;
	private AudioWriter writer;
	/**
	 * -1 means no filter percentage was ever set; setAutoGain reapplies the filter only when this
	 * is 0 or more.
	 */
	private int filterPercent = -1;

	UsbAudioStreamer(UsbCameraDevice dev, int acIfNum) {
		super(dev, acIfNum);
	}

	@Override
	public UsbClass getFunctionType() {
		return UsbClass.AUDIO;
	}

	@Override
	void shutdown() {
		stopStreaming();
		stopFeedback();
		close();
	}

	@Override
	protected void nativeOpen(long[] ptr, long devPtr, int ctrlIfNum) throws UsbException {
		UsbJNI.openAudioFunction(ptr, devPtr, ctrlIfNum);
	}

	@Override
	protected void nativeRelease(long ptr) {
		UsbJNI.releaseAudioFunction(ptr);
	}

	@Override
	protected void configure() throws UsbException {
		// The native call fills the reader's buffer with two count bytes, then the input units,
		// then the output units, and they must be parsed in exactly that order to stay aligned.
		final DescriptorReader io = new DescriptorReader(10000);
		io.reset();
		UsbJNI.readAudioUnits(getNativePtr(), io.getBuffer());
		final int numInUnits = io.readByte();
		final int numOutUnits = io.readByte();
		inUnits = new ArrayList<UnitDescriptor>(numInUnits);
		outUnits = new ArrayList<UnitDescriptor>(numOutUnits);
		int index;
		for (index = 0; index < numInUnits; ++index)
			inUnits.add(new UnitDescriptor(io));
		for (index = 0; index < numOutUnits; ++index)
			outUnits.add(new UnitDescriptor(io));

		// Only VOLUME controls of feature units are kept; other unit types and selectors are
		// ignored.
		for (final UnitDescriptor unit : inUnits) {
			switch (unit.getType()) {
			case FeatureUnit:
				for (final UnitControl ctrl : unit.controls) {
					if (ctrl.getType() == ControlSelector.VOLUME) {
						inVolumeControls.add(ctrl);
					}
				}
				break;
			default:
				break;
			}
		}

		for (final UnitDescriptor unit : outUnits) {
			switch (unit.getType()) {
			case FeatureUnit:
				for (final UnitControl ctrl : unit.controls) {
					if (ctrl.getType() == ControlSelector.VOLUME) {
						outVolumeControls.add(ctrl);
					}
				}
				break;
			default:
				break;
			}
		}
		// Reads each control's current device value once, so getPercent reports the real level
		// before any setValue call.
		for (final UnitControl ctrl : inVolumeControls) {
			ctrl.readValue();
		}
		for (final UnitControl ctrl : outVolumeControls) {
			ctrl.readValue();
		}

	}

	/**
	 * Checks whether the streaming is running
	 * 
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Checks whether the reverse feedback is running
	 * 
	 */
	public boolean isFeedbackRunning() {
		return feedbackRunning;
	}
	

	/**
	 * Gets the current endpoint flags
	 * 
	 */
	public int getFlags() {
		if (cachedFlags == 0) {
			cachedFlags = UsbJNI.getEndpointFlags(getNativePtr());
		}
		return cachedFlags;
	}

	/**
	 * Both lists are filled in one pass, so the first call from either getter populates both.
	 */
	private void readConfigs() throws UsbException {
		final DescriptorReader io = new DescriptorReader(10000);
		UsbJNI.readAudioConfigs(getNativePtr(), io.getBuffer());
		final int numInConfigs = io.readByte();
		final int numOutConfigs = io.readByte();
		inConfigs = new ArrayList<ConfigDescriptor>(numInConfigs);
		outConfigs = new ArrayList<ConfigDescriptor>(numOutConfigs);
		int index;
		for (index = 0; index < numInConfigs; ++index)
			inConfigs.add(new ConfigDescriptor(io));
		for (index = 0; index < numOutConfigs; ++index)
			outConfigs.add(new ConfigDescriptor(io));
	}

	/**
	 * Gets the audio input configuration lists
	 * 
	 */
	public List<ConfigDescriptor> getInConfigs() throws UsbException {
		if (inConfigs == null)
			readConfigs();
		return inConfigs;
	}

	/**
	 * Gets the audio output configuration lists
	 * 
	 */
	public List<ConfigDescriptor> getOutConfigs() throws UsbException {
		if (outConfigs == null)
			readConfigs();
		return outConfigs;
	}

	/**
	 * Starts audio streaming from the microphone of this device.
	 * The specified callback is called to receive audio frames.
	 * 
	 * @param freq
	 *            the sampling frequency in the raw audio format
	 * @param cb
	 *            the callback to receive audio frames
	 */
	public void start(int freq, Callback cb) throws UsbException {
		// DeliverThread calls the callback without a null check, so a null callback is rejected
		// here.
		if (cb == null)
			throw new IllegalArgumentException();
		//今のところAndroid7以上ではAudioStreamngは未サポート
		if (!UsbUtils.isPreNougat()) {
			throw new UsbException("Unsupported Android version.");
		}
		freeBuffers = new ArrayBlockingQueue<TransferBuffer>(fifoSize);
		filledBuffers = new ArrayBlockingQueue<TransferBuffer>(fifoSize);
		// The put calls cannot block, because the queue capacity equals the number of buffers
		// added; an interrupt becomes a UsbException.
		int count = 0;
		while (count < fifoSize) {
			try {
				freeBuffers.put(new TransferBuffer(BUFFER_BYTES));
				++count;
			} catch (final InterruptedException e) {
				throw new UsbException(UsbError.INTERRUPTED);
			}
		}
		// The native stream is started and running is set before the threads start; if running
		// were still false, both loops would exit at once.
		UsbJNI.startAudio(getNativePtr(), DIR_IN, freq);
		callback = cb;
		running = true;
		readThread = new ReadThread();
		readThread.start();
		deliverThread = new DeliverThread();
		deliverThread.start();
		// getInputRate reports this value only while running is true.
		this.inputRate = freq;
	}

	private void stopReadThread() {
		// Does nothing while the other direction is still active, so stopping capture while
		// feedback runs leaves both worker threads alive.
		if (readThread != null && !running && !feedbackRunning) {
			readThread.interrupt();
			try {
				readThread.join();
			} catch (final InterruptedException e) {
			}
			readThread = null;
		}
	}

	private void stopDeliverThread() {
		if (deliverThread != null && !running && !feedbackRunning) {
			deliverThread.interrupt();
			try {
				deliverThread.join();
			} catch (final InterruptedException e) {
			}
			deliverThread = null;
		}
	}

	/**
	 * Sets the mute flag of this device
	 * 
	 * @param b
	 *            the new mute flag
	 */
	public void setMuted(boolean b) {
		UsbJNI.setMuted(getNativePtr(), b);
		muted = b;
	}

	/**
	 * Checks whether the microphone is muted
	 * 
	 * @return the mute flag
	 */
	public boolean isMuted() {
		return muted;
	}

	/**
	 * running is cleared first so the worker loops end. When the read thread is actually stopped,
	 * the stream is closed only after that thread has been joined.
	 */
	private void stopStreaming() {
		running = false;
		if (getNativePtr() != 0) {
			UsbJNI.stopAudioCapture(getNativePtr(), DIR_IN);
		}
		stopReadThread();
		if (getNativePtr() != 0) {
			UsbJNI.closeAudioStream(getNativePtr(), DIR_IN);
		}
		stopDeliverThread();
	}

	/**
	 * Starts the reverse feedback with the given sampling frequency
	 * 
	 */
	public void startFeedback(int freq) throws UsbException {
		// Sharing the read and deliver threads means this direction keeps them alive in
		// stopReadThread and stopDeliverThread.
		UsbJNI.startAudio(getNativePtr(), DIR_OUT, freq);
		feedbackRunning = true;
		this.outputRate = freq;
	}

	private void stopFeedback() {
		feedbackRunning = false;
		if (getNativePtr() != 0) {
			UsbJNI.stopAudioCapture(getNativePtr(), DIR_OUT);
		}
		stopReadThread();
		if (getNativePtr() != 0) {
			UsbJNI.closeAudioStream(getNativePtr(), DIR_OUT);
		}
		stopDeliverThread();
		// Clears the input rate too, so getInputRate returns 0 even if running is still true.
		this.inputRate = this.outputRate = 0;
	}

	protected int getInputRate() {
		return running ? inputRate : 0;
	}

	protected int getOutputRate() {
		return feedbackRunning ? outputRate : 0;
	}

	public void write(byte[] data, int sz) throws UsbException {
		UsbJNI.sendAudio(getNativePtr(), data, sz);
	}

	/**
	 * Maps a selector code to a ControlSelector for feature units and to null for input terminals;
	 * any other unit type throws IllegalArgumentException.
	 */
	private ControlId findControl(UnitDescriptor unit, int n) {
		ControlId r = null;
		switch (unit.type) {
		case FeatureUnit:
			r = ControlSelector.fromCode(n);
			break;
		case InputTerminal:
			break;
		default:
			throw new IllegalArgumentException();
		}
		return r;
	}

	public int getInVolume() throws UsbException {
		// Reports only the first control's level; it returns 0 when the device has no input volume
		// control.
		return inVolumeControls.isEmpty() ? 0 : inVolumeControls.get(0).getPercent();
	}

	public void setInVolume(int level) throws UsbException {
		if (!inVolumeControls.isEmpty()) {
			// Each control converts the same percentage with its own min, max and resolution, so
			// channels with different ranges get matching levels.
			for(final UnitControl ctrl: inVolumeControls) {
				ctrl.setValue(ctrl.percentToValue(level));
			}
		}
	}

	public int getOutVolume() throws UsbException {
		return outVolumeControls.isEmpty() ? 0 : outVolumeControls.get(0).getPercent();
	}

	public void setOutVolume(int level) throws UsbException {
		if (!outVolumeControls.isEmpty()) {
			for(final UnitControl ctrl: outVolumeControls) {
				ctrl.setValue(ctrl.percentToValue(level));
			}

		}
	}

	/**
	 * Gets the FIFO size for the raw audio frames
	 * 
	 */
	public int getFifoSize() {
		return fifoSize;
	}

	/**
	 * Set the FIFO size for the raw audio frames. It must not be less than 10
	 * 
	 * @param fifoSz
	 *            The new FIFO size
	 */
	public void setFifoSize(int fifoSz) {
		if (fifoSz < DEFAULT_FIFO_SIZE)
			throw new IllegalArgumentException();
		fifoSize = fifoSz;
	}

	/**
	 * Enables or disables the auto-gain mode and reapplies the filter percentage if it was set
	 *
	 * @param b
	 *            whether the auto-gain mode is enabled
	 */
	public void setAutoGain(boolean b) {
		// The native auto-gain flag is set before the stored filter percentage is reapplied;
		// failures of the reapply are ignored.
		UsbJNI.setAutoGain(getNativePtr(), b);
		autoGain = b;
		if (filterPercent >= 0) {
			try {
				setFilterPercent(filterPercent);
			} catch (final UsbException ex) {
			}
		}
	}

	/**
	 * Checks whether the auto-gain mode is active
	 * 
	 */
	public boolean isAutoGain() {
		return autoGain;
	}

	public void setFilterPercent(int pcnt) throws UsbException {
		// Clamps to 0..100 but keeps -1 as "use the default": 150 becomes 100, -5 becomes 0, -1
		// stays -1 and 40 stays 40.
		filterPercent = pcnt > 100 ? 100 : pcnt < -1 ? 0 : pcnt;
		final int threshold = computeThreshold(filterPercent);
		// A zero threshold skips the native call, whether it comes from no matching output config
		// or from a 0 percent filter.
		if (threshold > 0) {
			UsbJNI.setThreshold(getNativePtr(), threshold);
		}
	}

	/**
	 * Scales the percentage to 128 when subSampling is 1 and to 32767 otherwise, using integer
	 * division. For example, 50 percent gives 128*100*50/10000 = 64 or 32767*100*50/10000 = 16383.
	 * It returns 0 when no output config matches outputRate.
	 */
	private int computeThreshold(int filAmpPcnt) throws UsbException {
		final ConfigDescriptor outConfig = findConfig(DIR_OUT);
		return outConfig == null ? 0 : filAmpPcnt == -1 ? defaultThreshold(outConfig) :
			outConfig.getSubSampling() == 1 ? 128 * 100 * filAmpPcnt / 10000
				: 32767 * 100 * filAmpPcnt / 10000;
	}

	private int defaultThreshold(ConfigDescriptor outConfig) throws UsbException {
		return outConfig.getSubSampling() == 1 ? 51 : 13106;
	}

	/**
	 * Returns the first config whose getSampleRate (the altSetting field) equals the stored rate
	 * for that direction, or null if none does. It may trigger readConfigs first.
	 */
	private ConfigDescriptor findConfig(int dir) throws UsbException {
		final List<ConfigDescriptor> configs = dir == DIR_IN ? getInConfigs() : getOutConfigs();
		if (!configs.isEmpty()) {
			for (int i = 0; i < configs.size(); ++i) {
				final ConfigDescriptor d = configs.get(i);
				final int freq = d.getSampleRate();
				if ((dir == DIR_IN ? freq == this.inputRate : freq == this.outputRate)) {
					return d;
				}
			}
		}
		return null;
	}

	protected void setWriter(AudioWriter writer) {
		this.writer = writer;
	}

	protected int getBufferBytes() {
		return BUFFER_BYTES;
	}

	private enum UnitType {
		InputTerminal(2), FeatureUnit(6);

		private int value;

		private UnitType(int n) {
			this.value = n;
		}

		/**
		 * A linear search over the constants that returns null for an unknown code.
		 */
		static UnitType fromCode(int n) {
			for (final UnitType k : UnitType.values()) {
				if (k.value == n)
					return k;
			}
			return null;
		}
	}

	private interface ControlId {
		@Override
		String toString();
	}

	private enum ControlSelector implements ControlId {
		MUTE(0x01), VOLUME(0x02);

		private int value;

		private ControlSelector(int n) {
			this.value = n;
		}

		static ControlSelector fromCode(int n) {
			for (final ControlSelector k : ControlSelector.values()) {
				if (k.value == n)
					return k;
			}
			return null;
		}
	}

	private final class UnitControl {
		private long selector;
		private UnitDescriptor unit;
		private ControlId type;
		private int channel;
		private long minValue;
		private long maxValue;
		private long resolution;
		private int flags;
		private long currentValue;

		/**
		 * Reads a fixed binary layout field by field. The discarded byte and long reads consume
		 * fields that are not kept, so the reader stays aligned for the next control.
		 */
		private UnitControl(UnitDescriptor unit, DescriptorReader io) {
			this.unit = unit;
			this.selector = io.readUnsignedInt();
			this.type = findControl(unit, io.readByte());
			this.channel = io.readByte();
			io.readByte();
			this.minValue = io.readLong();
			this.maxValue = io.readLong();
			this.resolution = io.readLong();
			io.readLong();
			this.flags = io.readByte();
			io.readByte();
			io.readByte();
		}

		ControlId getType() {
			return type;
		}

		void setValue(long cur) throws UsbException {
			UsbJNI.setAudioControl(getNativePtr(), unit.unitId, selector, cur);
			this.currentValue = cur;
		}

		long readValue() throws UsbException {
			final long[] vals = new long[1];
			UsbJNI.readAudioControlValue(getNativePtr(), unit.unitId, selector, vals);
			this.currentValue = vals[0];
			return this.currentValue;
		}

		long getCurrentValue() {
			return currentValue;
		}

		long getMinValue() {
			return minValue;
		}

		long getMaxValue() {
			return maxValue;
		}

		long getResolution() {
			return resolution;
		}

		int getChannel() {
			return channel;
		}

		int getFlags() {
			return flags;
		}

		String describe() {
			return String.format("%s %XH", type.toString(), channel);
		}

		/**
		 * The endpoints map exactly and values in between are truncated. For example, with min
		 * -100, max 0 and current -50, the result is 50*100/100 = 50.
		 */
		int getPercent() {
			return currentValue == minValue ? 0 : currentValue == maxValue ? 100 :
				(int) ((double) (currentValue - minValue) / (maxValue - minValue) * 100.0);
		}

		/**
		 * Interpolates linearly and rounds toward zero to a multiple of the resolution. For
		 * example, with min -100, max 0, resolution 3 and v 50, the interpolated value is -50, and
		 * -50/3*3 gives -48.
		 */
		long percentToValue(int v) {
			return v == 0 ? minValue	
					: v == 100 ? maxValue
						: (long) ((maxValue - minValue) * ((double) v / 100) + minValue) / resolution * resolution;
		}
	}

	private final class UnitDescriptor {
		private long unitId;
		private UnitType type;
		private List<UnitControl> controls;

		private UnitDescriptor(DescriptorReader io) {
			this.unitId = io.readUnsignedInt();
			this.type = UnitType.fromCode(io.readByte());
			// These 16 bytes are skipped so the control-count short is read from the right offset.
			io.read(new byte[16]);
			final int numCtrls = io.readShort();
			controls = new ArrayList<UnitControl>(numCtrls);
			for (int index = 0; index < numCtrls; ++index)
				controls.add(new UnitControl(this, io));
		}

		UnitType getType() {
			return type;
		}

		List<UnitControl> getControls() {
			return controls;
		}

		UnitControl getControl(ControlId ctrlId) {
			Iterator<UnitControl> it = controls.iterator();
			while (it.hasNext()) {
				final UnitControl ctrl = it.next();
				if (ctrl.type == ctrlId)
					return ctrl;
			}
			return null;
		}

		String describe() {
			final StringBuilder sb = new StringBuilder(0x400);
			sb.append(type.toString());
			for (final UnitControl ctrl : controls) {
				sb.append("(");
				sb.append(ctrl.describe());
				sb.append(")");
			}
			return sb.toString();
		}
	}

	/**
	 * A buffer for exchanging audio frames
	 *
	 */
	public final static class TransferBuffer {
		private byte[] data;
		private int length;

		private TransferBuffer(int size) {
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
		 * The size of the buffer is fixed
		 * 
		 * @return the data buffer
		 */
		public byte[] getData() {
			return data;
		}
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
		void onData(TransferBuffer buf) throws UsbException;

		/**
		 * Called when the exception is caught while reading the audio frames
		 * 
		 * @param e
		 *            The exception to describe the error
		 */
		void onError(Throwable e);
	}

	/**
	 * The configuration descriptor for the audio endpoint
	 * 
	 *
	 */
	public final static class ConfigDescriptor implements AudioFormat {
		private int altSetting;
		private int channels;
		private int bytesPerSample;
		private int subSampling;

		/**
		 * Reads an int, then a channel byte, then a sub-sampling byte. When the int is zero,
		 * bytesPerSample and subSampling stay 0.
		 */
		ConfigDescriptor(DescriptorReader io) {
			this.altSetting = io.readInt();
			this.channels = io.readByte();
			final int subSmp = io.readByte();
			if (altSetting != 0) {
				bytesPerSample = UsbUtils.subSamplingToComponents(subSmp);
				subSampling = subSmp;
			}
		}

		@Override
		public int getSampleRate() {
			return altSetting;
		}

		@Override
		public int getChannels() {
			return channels;
		}

		@Override
		public int getBytesPerSample() {
			return bytesPerSample;
		}

		@Override
		public int getSubSampling() {
			return subSampling;
		}

		public int getPacketBytes() {
			// Multiplies channels, subSampling and altSetting by 0x80*5/1000. For example, 2
			// channels, subSampling 2 and 48000 give 2*2*48000*640/1000 = 122880.
			return channels * subSampling * altSetting * 0x80 * 5 / 1000;
		}
	}

	private class DeliverThread extends Thread {
		@Override
		public void run() {
			try {
				while (running) {
					// The 100 ms timeout lets the loop recheck running. A buffer goes back to
					// freeBuffers only after onData returns, which is why the callback may use it
					// only during the call.
					final TransferBuffer buf = filledBuffers.poll(100, TimeUnit.MILLISECONDS);
					if (buf != null) {
						callback.onData(buf);
						freeBuffers.put(buf);
					}
				}
			} catch (final Throwable e) {
				// Exceptions after the stream has stopped, and interrupts from the stop path, are
				// not reported.
				if (running && !(e instanceof InterruptedException)) {
					callback.onError(e);
				}
			}
		}
	}

	private class ReadThread extends Thread {
		@Override
		public void run() {
			try {
				while (running) {
					// Waits up to 100 ms for a free buffer, so the loop recheck of running happens
					// even when the deliver side is slow.
					final TransferBuffer buf = freeBuffers.poll(100, TimeUnit.MILLISECONDS);
					if (buf != null) {
						// The native read returns the byte count, which becomes the buffer's valid
						// length for the callback.
						buf.length = UsbJNI.readAudio(getNativePtr(), buf.data);
						if (writer != null && !UsbUtils.isPreNougat()) {
							final UvcRecorder rec = (UvcRecorder) writer;
							if (rec.encodeVideoFrame(buf.getData(), buf.getLength())) {
								rec.offerVideoFrame();
							}
						}
						// This put does not block for long, since only fifoSize buffers exist and
						// filledBuffers can hold all of them.
						filledBuffers.put(buf);
					}
				}
			} catch (final Throwable e) {
				if (running && !(e instanceof InterruptedException)) {
					callback.onError(e);
				}
			}
		}
	}
}
