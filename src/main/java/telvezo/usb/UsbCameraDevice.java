package telvezo.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.util.ArrayList;

/**
 * An object representing a USB camera device.
 */
public final class UsbCameraDevice {
	private UsbCameraManager manager;
	private UsbDevice usbDevice;
	private UsbFunction.FunctionList functions = new UsbFunction.FunctionList(2);
	private UsbDeviceConnection connection;
	private long nativePtr;
	private int cachedId;
	
	UsbCameraDevice(UsbCameraManager mgr, UsbDevice device) {
		manager = mgr;
		usbDevice = device;
		// With no interfaces listed on API 21 and later, and a device class other than
		// per-interface, a single camera is added with control interface -1. open() later replaces
		// that -1 with a value read from the native handle.
		if (device.getInterfaceCount() == 0 && Build.VERSION.SDK_INT >= 21 && device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) {
			functions.add(new UvcCamera(this, -1));
		} else {
			// Consecutive entries with the same interface id are skipped, so only the first entry
			// of each run is used to decide which function to add.
			int prev = -1;
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				int id = intf.getId();
				if (id != prev) {
					// Classes added through the manager's disableFunction are skipped here, so no
					// function object is created for them.
					switch (intf.getInterfaceClass()) {
						case UsbConstants.USB_CLASS_VIDEO:
							// subclass 1: video control
							if (!mgr.isFunctionDisabled(UsbClass.VIDEO)
							&&	intf.getInterfaceSubclass() == 1) {
								functions.add(new UvcCamera(this, id));
							}
							break;
						case UsbConstants.USB_CLASS_AUDIO:
							// subclass 1: audio control
							if (!mgr.isFunctionDisabled(UsbClass.AUDIO)
							&&	intf.getInterfaceSubclass() == 1) {
								functions.add(new UsbAudioStreamer(this, id));
							}
							break;
					}
				}
				prev = id;
			}
		}
	}
	
	/**
	 * Identity is the device name, so two wrappers for the same device node hash alike.
	 * scanDevices depends on this when it calls contains().
	 */
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	/**
	 * Compares by device name only, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		return getName().equals(((UsbCameraDevice)obj).getName());
	}
	
	/**
	 * Returns the name of this device.
	 */
	public String getName() {
		return usbDevice.getDeviceName();
	}
	
	/**
	 * Returns the vendor ID of this device.
	 */
	public int getVendorId() {
		return usbDevice.getVendorId();
	}
	
	/**
	 * Returns the product ID of this device.
	 */
	public int getProductId() {
		return usbDevice.getProductId();
	}
	
	/* package */ UsbCameraManager getManager() {
		return manager;
	}
	
	/**
	 * Returns the functions that this device supports.
	 * @see #hasFunction(UsbClass)
	 */
	public UsbFunction.FunctionList getFunctions() {
		return functions;
	}
	
	/**
	 * Determine whether a specified function is available for this device.
	 * @param functionType
	 * @see #getFunctions()
	 */
	public boolean hasFunction(UsbClass functionType) {
		for (UsbFunction func : functions) {
			if (func.getFunctionType() == functionType) return true;
		}
		return false;
	}
	
	@SuppressLint("Assert")
	/* package */ void open() throws UsbException {
		connection = manager.getUsbManager().openDevice(usbDevice);
		if (connection == null) throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
		
		boolean succeeded = false;
		try {
			long[] ptrs = new long[1];
			UsbJNI.openDevice(ptrs, connection.getFileDescriptor());
			nativePtr = ptrs[0];
			// This replaces the -1 placeholder set in the constructor. It applies only when that
			// single fallback function exists.
			if (Build.VERSION.SDK_INT >= 21 && functions.size() == 1 && functions.get(0).getCtrlIfNum() == -1) {
				int[] defa = new int[1];
				UsbJNI.getControlInterface(nativePtr, defa);
				functions.get(0).setCtrlIfNum(defa[0]);
			}
			// Each function is opened and then configured, in list order. A throw from any
			// function stops the loop and triggers the cleanup below.
			for (UsbFunction func : functions) {
				func.open();
				func.configure();
			}
			manager.addOpenDevice(this);
			succeeded = true;
		} finally {
			// On any failure, the connection is closed, every function is closed, and the native
			// handle is released. The device is never added to the manager's open list in this
			// case.
			if (!succeeded) {
				try {
					connection.close();
					connection = null;
					for (UsbFunction func : functions) {
						// Closing a function that was never opened only marks it closed, because
						// its native pointer is still 0.
						func.close();
					}
					if (nativePtr != 0) {
						UsbJNI.releaseHandle(nativePtr);
						nativePtr = 0;
					}
				} catch (Exception ex) {
					assert UsbUtils.logException("error", ex);
				}
			}
		}
	}
	
	/* package */ void close() {
		// Does nothing unless open, so repeated calls are harmless. Functions are shut down before
		// the device leaves the open list and before its handle is released.
		if (connection != null) {
			for (UsbFunction func : functions) {
				func.shutdown();
			}

			manager.removeOpenDevice(this);
			connection.close();
			connection = null;
		
			if (nativePtr != 0) {
				UsbJNI.releaseHandle(nativePtr);
				nativePtr = 0;
			}
		}
	}
	
	/* package */ UsbDevice getUsbDevice() {
		return usbDevice;
	}
	
	/* package */ long getNativePtr() {
		return nativePtr;
	}
	
	/* package */ boolean hasPermission() {
		return manager.getUsbManager().hasPermission(usbDevice);
	}
	
	/* package */ void requestPermission(PendingIntent permissionIntent) {
		manager.getUsbManager().requestPermission(usbDevice, permissionIntent);
	}
	
	public int getCachedId() {
		// A value of 0 means not yet fetched. If the native call itself returns 0, it is queried
		// again on every call.
		if (cachedId == 0) cachedId = UsbJNI.getDeviceState(nativePtr);
		return cachedId;
	}
	
	/* package */ void setAutoDetach(boolean detach) {
		UsbJNI.setEnabled(nativePtr, detach);
	}
	
	/* package */ void sendCloudData(byte[] data, String serviceClass, Service service) {
		UsbJNI.bindService(nativePtr, data, serviceClass, service);
	}
	
	public void setPriority(int priority) {
		// Any non-zero value collapses to 1. For example, 5 becomes 1 and -3 becomes 1.
		if (priority != 0) priority = 1;
		UsbJNI.setPriority(nativePtr, priority);
	}
	
	public void setPeriodicWait(boolean enabled, int usec) {
		// A negative wait is ignored silently, and the native setting keeps its previous value.
		if (usec >= 0) {
			UsbJNI.setPeriodicWait(nativePtr, enabled, usec);
		}
	}
	
	/* package */ void setTimeoutMs(int msec) {
		// A negative timeout is ignored silently.
		if (msec >= 0) {
			UsbJNI.setTimeout(nativePtr, msec);
		}
	}

	/**
	 * Returns the file descriptor of this device.
	 */
	/* package */ int getFileDescriptor() {
		// Returns -1 while the device is not open.
		return connection == null ? -1 : connection.getFileDescriptor();
	}
	
	/**
	 * An utility class which represents zero or more Usb camera devices.
	 */
	public static class DeviceList extends ArrayList<UsbCameraDevice> {
		private static final long serialVersionUID = 1L;
		public DeviceList(int initialCapacity) {
			super(initialCapacity);
		}
		
		/**
		 * Returns a new list in the same order, and leaves this list unchanged.
		 */
		public DeviceList filterByFunction(UsbClass functionType) {
			DeviceList result = new DeviceList(size());
			for (UsbCameraDevice dev : this) {
				if (dev.hasFunction(functionType)) result.add(dev);
			}
			return result;
		}
	}
}
