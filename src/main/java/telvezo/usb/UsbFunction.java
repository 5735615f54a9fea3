/*
 * Base for the per-interface functions of a UsbCameraDevice, such as the video and audio ones it
 * builds from control interfaces. The device calls open, which asks the subclass for a native
 * handle made from the device's handle and the control interface number, then calls configure.
 * After a failed device open it calls close, which releases that handle at most once and marks the
 * function closed; a normal device close calls shutdown instead.
 */
package telvezo.usb;

import java.util.ArrayList;

/**
 * An object representing USB function which the device supports.
 */
public abstract class UsbFunction {
	private UsbCameraDevice device;
	/**
	 * -1 when the device listed no interfaces; UsbCameraDevice.open fills in the native control
	 * interface before calling open.
	 */
	private int ctrlIfNum;
	private long nativePtr;
	private boolean closed;
	
	UsbFunction(UsbCameraDevice dev, int ctrlIfNum) {
		this.device = dev;
		this.ctrlIfNum = ctrlIfNum;
	}

	/* package */ final boolean getClosed() {
		return closed;
	}
	
	/* package */ final UsbCameraDevice getDevice() {
		return device;
	}
	
	/* package */ final int getCtrlIfNum() {
		return ctrlIfNum;
	}
	
	/* package */ void setCtrlIfNum(int num) {
		ctrlIfNum = num;
	}

	protected final long getNativePtr() {
		return nativePtr;
	}
	
	/* package */ final LogSink getControl() {
		return device.getManager().getControlHub();
	}
	
	public abstract UsbClass getFunctionType();
	
	protected abstract void nativeOpen(long[] nativePtr, long devPtr, int ctrlIfNum) throws UsbException;
	protected abstract void nativeRelease(long nativePtr);
	
	/* package */ abstract void shutdown();
	protected abstract void configure() throws UsbException;
	
	/* package */ final void open() throws UsbException {
		long[] ptr = new long[1];
		nativeOpen(ptr, device.getNativePtr(), ctrlIfNum);
		nativePtr = ptr[0];
	}
	
	/* package */ final void close() {
		if (nativePtr != 0) {
			nativeRelease(nativePtr);
			nativePtr = 0;
		}
		closed = true;
	}
	
	/**
	 * An utility class which represents zero or more functions that a device supports. 
	 */
	public static class FunctionList extends ArrayList<UsbFunction> {
		private static final long serialVersionUID = 1L;
		
		public FunctionList(int initialCapacity) {
			super(initialCapacity);
		}
	}
}
