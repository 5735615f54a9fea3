/*
 * Wraps a UsbAudioRecorder, turning its UsbException into OwliftException, and exposes the
 * recorder's settings through delegating getters. startStream stores the caller's listener and
 * registers a UsbListener, which wraps each incoming AudioBuffer in a Frame and forwards it. An
 * OwliftException thrown by the listener goes back to the recorder as a UsbException with the same
 * error. Because the listener field is read on every callback, a later startStream redirects
 * frames to the new listener.
 */
package telvezo.owlift;

import telvezo.usb.UsbAudioRecorder;
import telvezo.usb.UsbException;

public class OwliftDevice {

	private UsbAudioRecorder usbDevice;
	private FrameListener listener;
	
	public OwliftDevice() throws OwliftException {
		try {
			usbDevice = new UsbAudioRecorder();
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}
	
	UsbAudioRecorder getUsbDevice() {
		return usbDevice;
	}

	public int getSampleRate() {
		return usbDevice.getSampleRate();
	}
	
	public int getChannelCount() {
		return usbDevice.getChannels();
	}
	
	public int getSubSampling() {
		return usbDevice.getSubSampling();
	}
	
	public int getBufferSize() {
		return usbDevice.getBytesPerSample();
	}
	
	public boolean isStreaming() {
		return usbDevice.isEnabled();
	}
	
	/**
	 * The flag goes straight to setEnabled, so isMuted and isStreaming later report this same value.
	 */
	public void setMuted(boolean enabled) {
		usbDevice.setEnabled(enabled);
	}
	
	public boolean isMuted() {
		return usbDevice.isEnabled();
	}
	
	/**
	 * The flag goes straight to setVoiceRecognition.
	 */
	public void setLoopback(boolean enabled) {
		usbDevice.setVoiceRecognition(enabled);
	}
	
	public void startStream(int sampleRate, int channels, int subSampling, FrameListener listener) throws OwliftException {
		try {
			// The listener is set before the recorder starts, so a callback that arrives at once
			// finds it.
			this.listener = listener;
			usbDevice.start(sampleRate, channels, subSampling, new UsbListener());
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}
	
	public void stopStream() {
		usbDevice.stop();
	}
	
	private class UsbListener implements UsbAudioRecorder.Callback {
		
		@Override
		public void onError(Throwable t) {
			listener.onError(t);
		}
		
		@Override
		public void onData(UsbAudioRecorder.AudioBuffer b) throws UsbException {
			Frame frame = new Frame(b);
			try {
				listener.onFrame(frame);
			} catch (OwliftException e) {
				throw new UsbException(e.getError());
			}
		}
	}
	
	public interface FrameListener {
		void onError(Throwable t);
		void onFrame(Frame frame) throws OwliftException;
	}
	
	public final static class Frame {
		
		private UsbAudioRecorder.AudioBuffer raw;
		
		private Frame(UsbAudioRecorder.AudioBuffer raw) {
			this.raw = raw;
		}
		
		public int getTimestamp() {
			// This returns the length reported by the wrapped buffer.
			return raw.getLength();
		}
		
		public byte[] getData() {
			return raw.getData();
		}
	}
}
