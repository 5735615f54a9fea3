/*
 * Adapts one UVC camera function of an Owlift device into a stream that can be started with a
 * chosen format and a FrameHandler. Starting stores the handler, then passes the camera a
 * FrameSink, the device's native handle and a converter created for the decoder's current decode
 * type. The camera pushes each frame buffer into FrameSink, which wraps it as a Frame and forwards
 * it to the stored handler. Stopping halts the camera stream and closes the device's native
 * handle, leaving it at zero until the device is opened again. StreamFormat, PayloadType and
 * PixelFormat map to the camera library's types by matching constant names.
 */
package telvezo.owlift;

import java.util.Objects;

import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;

public final class VideoStream extends DeviceFunction {

	/**
	 * Every method that uses this field throws IllegalStateException when it is null, which
	 * happens only if the constructor was given null.
	 */
	private UvcCamera videoFunction;
	/**
	 * Created with this stream; its decode type is read again on each start.
	 */
	private OwliftConverter decoder;
	/**
	 * Null until the first start; FrameSink forwards every frame and error to it.
	 */
	private FrameHandler frameCallback;
	
    VideoStream(OwliftDevice2 dev, UvcCamera func) {
        super(dev);
        videoFunction = func;
        decoder = new OwliftConverter(this);
    }
    
    UvcCamera getVideoFunction() {
    	return videoFunction;
    }
    
    public OwliftConverter getDecoder() {
    	return decoder;
    }
	
    public boolean isStreaming() {
	    if(videoFunction == null)
	        throw new IllegalStateException();
	    return videoFunction.isStreaming();
    }
	
	/**
	 * The decode type is read at call time, so a setDecodeType made before start decides which
	 * converter is created.
	 */
	public void start(StreamFormat format, int txw, int txh, boolean decoding, FrameHandler cb) throws OwliftException {
		//default decoder code
		startStream(format, txw, txh, decoding, cb, 
				getDevice().getNativeHandle(), 
				OwliftUtil.createConverterFor(decoder.getDecodeType()));
	}
	/**
	 * The handler is stored before the camera starts so that the first frame finds it. A
	 * UsbException from the camera is rethrown wrapped in an OwliftException.
	 */
	private void startStream(StreamFormat format, int txw, int txh, boolean decoding, FrameHandler cb, long userUncompDecLibPtr, long userUncompDecProc) throws OwliftException {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		try {
			frameCallback = cb;
			videoFunction.startStreamWithDecoder(format.toNativeFormat(), txw, txh, decoding,
					new FrameSink(), 
					userUncompDecLibPtr, userUncompDecProc);
		} catch (UsbException e) {
			throw new OwliftException(e);
		}
	}
	/**
	 * Closing the device handle here affects every user of the device, not only this stream.
	 */
	public void stop() {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		videoFunction.stopStream();
		getDevice().close();
	}
    /**
     * OwliftDevice2.stop calls this for each function, so stopping the device stops this stream
     * and closes the handle.
     */
    @Override
    void release() {
        stop();
    }
    
    public PixelFormat getPixelFormat() {
	    if(videoFunction == null)
	        throw new IllegalStateException();
    	// Returns null when the library's type name matches no PixelFormat constant.
    	return PixelFormat.fromLibraryType(videoFunction.getUncompressedType());
    }
    
    /**
     * Replaces the converter procedure that was given to the camera at start.
     */
    void setDecoderProc(long userUncompDecProc) {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		videoFunction.setUserDecoder(userUncompDecProc);
	}
	
	public int getFrameCount() {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		return videoFunction.getFrameCount();
	}

    //===========================================
    // Queue and packet parameters
	
	int getFifoSize() {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		return videoFunction.getFifoSize();
	}
	void setFifoSize(int fifoSz) {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		videoFunction.setFifoSize(fifoSz);
	}
	
	public void setFrameSize(int w, int h, int sdw) {
	    if(videoFunction == null)
	        throw new IllegalStateException();
		videoFunction.setOutputSize(w, h, sdw);
	}
	
	public OwliftUtil.DecodeType getDecodeType() {
		return decoder.getDecodeType();
	}
	
	public void setDecodeType(OwliftUtil.DecodeType type) {
		decoder.setDecodeType(type);
	}
	
	/**
	 * Delegates on each call, so the value tracks the device's current handle and is zero while it
	 * is closed.
	 */
	long getNativeHandle() {
		return getDevice().getNativeHandle();
	}
	
	//===================================================
    // Data transfer
	
	public interface FrameHandler {
		void onFrame(Frame frame) throws OwliftException;
		void onError(Throwable e);
	}
	
	/**
	 * Converts a checked OwliftException from the handler into a UsbException with the same error
	 * code, so the camera library sees the failure; errors are passed on unchanged.
	 */
	private class FrameSink implements UvcCamera.FrameCallback {

		@Override
		public void onFrame(UvcCamera.FrameBuffer buffer) throws UsbException {
			Frame buf = new Frame(buffer);
			try {
				frameCallback.onFrame(buf);
				// Runs only when the handler returns without throwing.
				decoder.stop();
			} catch (OwliftException e) {
				throw new UsbException(e.getErrorCode());
			}
		}

		@Override
		public void onError(Throwable t) {
			frameCallback.onError(t);
		}
	}
	
	/**
	 * Length and data come straight from the camera's frame buffer, and this class makes no copy
	 * of them.
	 */
	public final class Frame {
	    private UvcCamera.FrameBuffer rawFrame;
	    
	    private Frame(UvcCamera.FrameBuffer buf) {
	        rawFrame = buf;
	    }
		public int getLength() {
			return rawFrame.getLength();
		}
		public byte[] getData() {
			return rawFrame.getData();
		}
	}
	
	//======================================================
    //Library type extensions
	    
	public final static class StreamFormat {
		private PixelFormat pixelFormat = PixelFormat.UNKNOWN;
		private PayloadType payloadType; 
		private int width, height, interval;
		
		/**
		 * Each enum is matched by name, so a value with no library counterpart becomes null in the
		 * native format.
		 */
		private UvcCamera.UvcFormat toNativeFormat() {
		    return new UvcCamera.UvcFormat(
		            PayloadType.toLibraryType(payloadType), 
		            PixelFormat.toLibraryType(pixelFormat), 
		            width, height, interval);
		}

		public StreamFormat(PayloadType payloadType, int width, int height, int interval) {
			this(payloadType, PixelFormat.UNKNOWN, width, height, interval);
		}
		public StreamFormat(PayloadType payloadType, PixelFormat pixelFormat, int width, int height, int interval) {
		    this.payloadType = payloadType;
		    this.pixelFormat = pixelFormat;
			this.width = width;
			this.height = height;
			this.interval = interval;
		}
		
		public PayloadType getPayloadType() {
			return payloadType;
		}
		public PixelFormat getPixelFormat() {
		    return pixelFormat;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public int getInterval() {
			return interval;
		}
		
		/**
		 * For an object that is not a StreamFormat, the fallback identity check always gives
		 * false.
		 */
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof StreamFormat))
				return super.equals(o);
			
			StreamFormat other = (StreamFormat)o;
			return (other.payloadType == this.payloadType &&
					other.pixelFormat == this.pixelFormat &&
					other.width == this.width &&
					other.height == this.height &&
					other.interval == this.interval);
		}

		@Override
		public int hashCode() {
			// Uses the same five fields as equals, so equal formats hash alike.
			return Objects.hash(payloadType, pixelFormat, width, height, interval);
		}
		
		@Override
		public String toString() {
			// Pixel format and interval are left out; for example, UNCOMPRESSED at 160 by 120
			// prints as UNCOMPRESSED/160x120.
			return payloadType + "/" + width + "x" + height;
		}
	}
	public enum PayloadType {
		UNCOMPRESSED(1); 
		
		private int value;
		private PayloadType(int n) {
			this.value = n;
		}
		int getValue() {
			return value;
		}
		/**
		 * Returns null for any value without a constant; here only 1 matches.
		 */
		static PayloadType fromValue(int n) {
			for(PayloadType v : values())
				if(v.value == n)
					return v;
			return null;
		}
		/**
		 * Returns the library constant with the same name, or null when there is none. A null
		 * argument throws NullPointerException at t.toString().
		 */
		static UvcCamera.PayloadType toLibraryType(PayloadType t) {
			for(UvcCamera.PayloadType p : UvcCamera.PayloadType.values()) {
			    if(p.toString().equals(t.toString()))
			        return p;
			}
			return null;
		}
	}
	
	public enum PixelFormat {
		UNKNOWN(0), 
		YUY2(1), 
		UYVY(2), 
		RGB565(3), 
		USER_UE(100);
		
		private int value;
		private PixelFormat(int n) {
			this.value = n;
		}
		int getValue() {
			return value;
		}
		/**
		 * The values skip from 3 to 100, so fromValue(4) returns null.
		 */
		static PixelFormat fromValue(int n) {
			for(PixelFormat v : values())
				if(v.value == n)
					return v;
			return null;
		}

		static UvcCamera.EncodingType toLibraryType(PixelFormat t) {
			for(UvcCamera.EncodingType p : UvcCamera.EncodingType.values()) {
			    if(p.toString().equals(t.toString()))
			        return p;
			}
			return null;
		}
		/**
		 * The reverse name match also returns null when no constant shares the library type's
		 * name.
		 */
		static PixelFormat fromLibraryType(UvcCamera.EncodingType type) {
			for(PixelFormat p : values()) {
			    if(p.toString().equals(type.toString()))
			        return p;
			}
			return null;
		}
	}
	
}
