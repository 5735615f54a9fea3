/*
 * Wraps one USB camera device for the native Owlift USB library. It opens a native device handle
 * sized from the product ID, exposes the device's video functions as VideoStream objects, and
 * forwards commands, status queries and header reads to OwliftUsbJNI through that handle. The
 * package-private constructor wraps each video-class USB function; start opens the handle, enables
 * every stream's decoder and then tells the host, while stop releases the streams, closes the
 * handle, tells the host and clears the cached header values. The handle field is the shared
 * state: zero means closed, and each native call uses whatever handle is current.
 */
package telvezo.owlift;

import telvezo.usb.UsbCameraDevice;
import telvezo.usb.UsbClass;
import telvezo.usb.UsbFunction;
import telvezo.usb.UsbUtils;
import telvezo.usb.UvcCamera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Represents a single owlift device, communicating through the
 *   native OwliftUsb library.
 */
public final class OwliftDevice2 {
	public static final int DEFAULT_STREAM_ID = 1;

    // Header size, frame sizes, vendor and product IDs
    private static final int HEADER_SIZE = 24;
    /**
     * openStream picks these frame sizes from the product ID, and open passes the small size as
     * the fallback for unknown IDs.
     */
    private static final int SMALL_WIDTH = 80;
    private static final int SMALL_HEIGHT = 60;
    private static final int LARGE_WIDTH = 160;
    private static final int LARGE_HEIGHT = 120;
    /**
     * These IDs are the defaults when no USB device is attached, and otherwise serve as the switch
     * keys that choose the frame size.
     */
    private static final int VENDOR_ID = 0x2588;
    private static final int PRODUCT_ID_SMALL = 0x2300;
    private static final int PRODUCT_ID_SMALL_ALT = 0x2301;
    private static final int PRODUCT_ID_LARGE = 0x2302;
    private static final int PRODUCT_ID_MINI = 0x2320;

	private OwliftHost host = null;
	private UsbCameraDevice usbDevice = null;
    /**
     * Holds one VideoStream per video-class USB function and is filled only in the package-private
     * constructor, so the no-argument constructor leaves it empty.
     */
    private DeviceFunction.FunctionList functions = new DeviceFunction.FunctionList(2);
    
    /**
     * These are cached header values, where zero or null means not yet read; reset returns them to
     * that state.
     */
    private int sensorWidth, sensorHeight, sensorDepth, firmwareVersion;
    private int[] serialWords = null;
    private int[] calibrationOffsets;
    
    /**
     * Zero means no native device is open. close and openStream test this value, and every native
     * call receives whatever it holds.
     */
    private long nativeHandle = 0;	//reference to native device structure
	
    // Constructor
	public OwliftDevice2() {
	}
	
	/**
	 * Only VIDEO-class functions are wrapped; other function types of the USB device get no
	 * DeviceFunction here.
	 */
	OwliftDevice2(OwliftHost host, UsbCameraDevice dev) {
		this.host = host;
		this.usbDevice = dev;
		UsbFunction.FunctionList funcs = dev.getFunctions();
		for(UsbFunction func : funcs) {
			if(func.getFunctionType().equals(UsbClass.VIDEO)) {
				functions.add(new VideoStream(this, (UvcCamera) func));
			}
		}
	}
	UsbCameraDevice getUsbDevice() {
		return usbDevice;
	}
	
	/**
	 * Equality and hash both use the serial number, which is the USB device's name, so two
	 * instances with no USB device compare equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getSerialNumber());
	}
	@Override
	public boolean equals(Object o) {
		return (o instanceof OwliftDevice2) && Objects.equals(getSerialNumber(), ((OwliftDevice2)o).getSerialNumber());
	}
	public String getSerialNumber() {
		return usbDevice == null ? null : usbDevice.getName();
	}
	public int getVendorId() {
		return usbDevice == null ? -1 : usbDevice.getVendorId();
	}
	public int getProductId() {
		return usbDevice == null ? -1 : usbDevice.getProductId();
	}
	OwliftHost getHost() {
		return host;
	}
    public DeviceFunction.FunctionList getFunctions() {
    	return functions;
    }
    
    public int getSpeed() {
    	return usbDevice == null ? -1 : usbDevice.getCachedId();
    }
    
	
	/**
	 * Requires both a host and a USB device. The native handle is opened before any decoder is
	 * enabled, and the host is told only after every video stream's decoder is enabled.
	 */
	void start() {
		if(host == null || usbDevice == null)
			throw new IllegalStateException();
		
		open();
		
		for(int idx = 0; idx < functions.size(); idx++) {
			DeviceFunction func = functions.get(idx);
			if(func instanceof VideoStream) {
				OwliftConverter decodeFunc = ((VideoStream)func).getDecoder();
				decodeFunc.setOptionEnabled(true);
				decodeFunc.setEnabled(true);
			}
		}
		host.deviceStarted(this);
	}
	
	/**
	 * Each function's release runs first. For a VideoStream that stops the camera stream and
	 * already closes the native handle, so the later close finds zero and does nothing. reset runs
	 * last, after the host is notified.
	 */
	void stop() {
		if(host == null)
			throw new IllegalStateException();
		for(DeviceFunction func : functions) {
			func.release();
		}
		
		close();
		host.deviceStopped(this);
		reset();
	}
	
	/**
	 * While a host is attached, a device can be set only once; with no host it may be replaced. If
	 * a file descriptor is available, a native handle is opened at once, closing any earlier one.
	 */
	public void setUsbDevice(UsbCameraDevice dev) {
		if(dev == null)
			throw new IllegalArgumentException();
		if(usbDevice != null && host != null)
			throw new IllegalStateException();
		usbDevice = dev;
		
		//reset from our side...
		if(getFileDescriptor() != -1)
			open();
	}
	
	//=====================
	// Usb library stuff
	
	public long open() {
		return openStream(SMALL_WIDTH, SMALL_HEIGHT);
	}
	/**
	 * Example: product ID 0x2302 gives 160x120 whatever w and h were passed, while 0x2300, 0x2301
	 * and 0x2320 give 80x60, and any other ID keeps the caller's size. Without a USB device the
	 * default IDs and the caller's size are used.
	 */
	long openStream(int w, int h) {
		// The earlier native structure is released and the cached header cleared before a new
		// structure is made.
		if(nativeHandle != 0) {
			close();
			reset();
		}
		long[] ptrs = new long[1];
		int vid = OwliftDevice2.VENDOR_ID;
		int pid = OwliftDevice2.PRODUCT_ID_SMALL;
		if(usbDevice != null) {
			pid = usbDevice.getProductId();
			vid = usbDevice.getVendorId();
			
			switch(pid) {
			case OwliftDevice2.PRODUCT_ID_SMALL:
			case OwliftDevice2.PRODUCT_ID_SMALL_ALT:
			case OwliftDevice2.PRODUCT_ID_MINI:
				w = OwliftDevice2.SMALL_WIDTH;
				h = OwliftDevice2.SMALL_HEIGHT;
				break;
			case OwliftDevice2.PRODUCT_ID_LARGE:
				w = OwliftDevice2.LARGE_WIDTH;
				h = OwliftDevice2.LARGE_HEIGHT;
				break;
			}
		}
		
		int ret = OwliftUsbJNI.initDevice(ptrs, vid, pid, w, h);
		// On a nonzero return nativeHandle stays zero, so callers see a failed open as a zero
		// result.
		if(ret == 0) {
			nativeHandle = ptrs[0];
			int fd = getFileDescriptor();
			// A value of -1 means the USB device has no descriptor, and the native structure is
			// then left without one.
			if(fd != -1) {
				OwliftUsbJNI.setFileDescriptor(nativeHandle, fd);
			}
		}
		return nativeHandle;
	}
	
	/**
	 * Zeroing the handle after release makes a repeated call do nothing.
	 */
	public void close() {
		if(nativeHandle != 0) {
			OwliftUsbJNI.release(nativeHandle);
			nativeHandle = 0;
		}
	}

	public long getNativeHandle() {
		return nativeHandle;
	}
	
	private int getFileDescriptor() {
		return usbDevice == null ? -1 : UsbUtils.deviceFd(usbDevice);
	}
	
	/**
	 * Adds each byte shifted left by eight bits per position, least significant byte first: bytes
	 * A0 00 give 160, and 01 02 give 513.
	 */
	private int readLittleEndian(byte[] data, int size) {
		int value = 0;
		for (int idx = 0; idx < size; idx++) {
			value += ((data[idx] & 0xFF) << (idx * 8));
		}
		return value;
	}
	
	/**
	 * Consumes size bytes from the buffer's current position, so successive calls walk through the
	 * header field by field. A buffer with too few remaining bytes throws
	 * BufferUnderflowException.
	 */
	private byte[] readBytes(ByteBuffer buf, int size) {
		byte[] bytes = new byte[size];
		for(int idx = 0; idx < size; idx++)
			bytes[idx] = buf.get();
		return bytes;
	}
	
	private void reset() {
		sensorWidth = 0;
		sensorHeight = 0;
		sensorDepth = 0;
		firmwareVersion = 0;
	    serialWords = null;
	    calibrationOffsets = null;
	}
	/**
	 * Reads 24 header bytes through the native handle: width, height, depth and firmware version,
	 * then four serial words and four offsets. Each is a 2-byte little-endian value read in order,
	 * and 4*2 + 4*2 + 4*2 = 24.
	 */
	void readHeader() {
		if(firmwareVersion != 0 && sensorWidth != 0 && sensorHeight != 0 && serialWords == null)
			return;
		// The native call fills the buffer's backing array directly and leaves the position at
		// zero, so the reads below start at the first byte.
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE);
		OwliftUsbJNI.readHeader(getNativeHandle(), bb.array(), HEADER_SIZE);
		sensorWidth = readLittleEndian(readBytes(bb, 2), 2);
		sensorHeight = readLittleEndian(readBytes(bb, 2), 2);
		sensorDepth = readLittleEndian(readBytes(bb, 2), 2);
		firmwareVersion = readLittleEndian(readBytes(bb, 2), 2);
		
		// The arrays are allocated once and reused by later reads.
		if(serialWords == null)
			serialWords = new int[4];
		for(int idx = 0; idx < serialWords.length; idx++)
			serialWords[idx] = readLittleEndian(readBytes(bb, 2), 2);
		
		if(calibrationOffsets == null)
			calibrationOffsets = new int[4];
		for(int idx = 0; idx < calibrationOffsets.length; idx++)
			calibrationOffsets[idx] = readLittleEndian(readBytes(bb, 2), 2);
	}
	/**
	 * Returns -1 without a USB device; otherwise the header is first read through the current
	 * native handle.
	 */
	public int getFirmwareVersion() {
		if(usbDevice == null)
			return -1;
		readHeader();
		return firmwareVersion;
	}
	public int[] getSerialWords() {
		if(usbDevice == null)
			return null;
		readHeader();
		return serialWords;
	}
		
	/**
	 * A negative native result becomes an IllegalStateException, and non-negative values are
	 * returned unchanged.
	 */
	public long queryStatus() {
		long ret = OwliftUsbJNI.queryStatus(getNativeHandle());
		if(ret < 0) {
		    throw new IllegalStateException();
		}
		return ret;
	}
	
	/**
	 * Any nonzero native result throws IllegalStateException.
	 */
	public void setConfiguration(long cfg) {
		int ret = OwliftUsbJNI.configure(getNativeHandle(), cfg);
		if(ret != 0) {
		    throw new IllegalStateException();
		}
	}

    /**
     * ndata must not exceed data.length. A null or short array returns 18 without a native call;
     * otherwise the native status code is returned as is.
     */
    public int writeCommand(int moduleID, int cmdIDBase, int[] data, int ndata) {
        if(data == null || data.length < ndata) {
            return 18;	//invalid parameter
        }
        return OwliftUsbJNI.writeCommand(getNativeHandle(), moduleID, cmdIDBase, data, ndata);
    }

    public int readCommand(int moduleID, int cmdIDBase, int[] data, int ndata) {
        if(data == null || data.length < ndata) {
            return 18;	//invalid parameter
        }
        return OwliftUsbJNI.readCommand(getNativeHandle(), moduleID, cmdIDBase, data, ndata);
    }
	
	public int getCommandValue(int moduleID, int cmdIDBase) {
		int ret = OwliftUsbJNI.getCommandValue(getNativeHandle(), moduleID, cmdIDBase);
		return ret;
	}
	
	/**
	 * Both values come from the native structure behind the current handle, and ThermalFrame reads
	 * them when its device is set.
	 */
	public int getTempDivisor() {
		return OwliftUsbJNI.getTempDivisor(getNativeHandle());
	}
	
	public int getDataOffset() {
		return OwliftUsbJNI.getDataOffset(getNativeHandle());
	}
	
	//==============================================
	// Collection type for filtering
	
	public static class DeviceList extends ArrayList<OwliftDevice2> {
		private static final long serialVersionUID = 1L;

		public DeviceList(int capacity) {
			super(capacity);
		}
		
		/**
		 * Builds a new list of the devices whose USB device has a video function. Devices without
		 * a USB device are left out, and this list is not changed.
		 */
		public DeviceList filterVideo() {
			DeviceList col = new DeviceList(this.size());
			UsbClass usbClass = UsbClass.VIDEO;
			for (OwliftDevice2 dev : this) {
				UsbCameraDevice usbDev = dev.getUsbDevice();
				if(usbDev != null && usbDev.hasFunction(usbClass))
					col.add(dev);
			}
			return col;
		}
	}	
}
