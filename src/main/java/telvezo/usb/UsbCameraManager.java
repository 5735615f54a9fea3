/*
 * Keeps one process-wide manager that tracks attached USB devices, opens a camera picked by a
 * caller, and passes stream settings to the native layer. getInstance builds the manager once.
 * scanDevices and waitForDevices turn the system's attached devices into UsbCameraDevice objects,
 * reusing them by device name. openCamera waits for devices, asks the selector for one, gets USB
 * permission through a broadcast, then opens the device under devLock. Opened devices register
 * themselves in openDevices, which closeDevices and release walk to close them; release also
 * clears the singleton so the next getInstance builds a fresh one.
 */
package telvezo.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Provides camera device management and connection to a USB camera.
 */
public final class UsbCameraManager {

	/**
	 * Four stream options passed to and from the native layer through a DescriptorReader. The
	 * constructor and writeTo use the same order (two booleans, then two ints), so changing one
	 * without the other shifts every later field.
	 */
	public static final class StreamSettings {
		private boolean autoMode;
		private boolean flipped;
		private ColorFormat inFormat;
		private ColorFormat outFormat;
		
		private StreamSettings(DescriptorReader descriptor) {
			autoMode = descriptor.readBoolean();
			flipped = descriptor.readBoolean();
			// fromValue returns null for a code that no ColorFormat has, so either format can be
			// null after reading.
			inFormat = ColorFormat.fromValue(descriptor.readInt());
			outFormat = ColorFormat.fromValue(descriptor.readInt());
		}
		
		private void writeTo(DescriptorReader descriptor) throws UsbException {
			// An input format is required, while a missing output format is written as 0.
			if (inFormat == null) throw new UsbException(UsbError.INVALID_VALUE);
			descriptor.writeBoolean(autoMode);
			descriptor.writeBoolean(flipped);
			descriptor.writeInt(inFormat.getValue());
			descriptor.writeInt(outFormat == null ? 0 : outFormat.getValue());
		}
		
		public boolean getAutoMode() {
			return autoMode;
		}
		
		public void setAutoMode(boolean autoMode) {
			this.autoMode = autoMode;
		}
		
		public boolean getFlipped() {
			return flipped;
		}
		
		public void setFlipped(boolean flipped) {
			this.flipped = flipped;
		}
		
		public ColorFormat getInFormat() {
			return inFormat;
		}
		
		public void setInFormat(ColorFormat format) {
			inFormat = format;
		}
		
		public ColorFormat getOutFormat() {
			return outFormat;
		}
		
		public void setOutFormat(ColorFormat format) {
			outFormat = format;
		}
	}
	
	/**
	 * Each constant carries an int code, given directly or taken from a UsbUtils.ColorSpace;
	 * fromValue maps a code back to its constant.
	 */
	public static enum ColorFormat {
		YUV420P(UsbUtils.ColorSpace.YUV420P), 	// YU12, I420
		YUV420SP(UsbUtils.ColorSpace.YUV420SP),	// NV12
		YVU420SP(22),		// NV21
		TI_YVU420PSP(100),	// TI specific
		QCOM_YVU420SP(101);	// Qualcomm specific
		
		private int value;
		
		private ColorFormat(int value) {
			this.value = value;
		}
		
		private ColorFormat(UsbUtils.ColorSpace space) {
			value = space.getCode();
		}
		
		private int getValue() {
			return value;
		}
		
		/**
		 * Linear search over values() that returns the first constant with this code, or null when
		 * none has it; getCurrentFormat and StreamSettings pass that null on unchanged.
		 */
		private static ColorFormat fromValue(int value) {
			for (ColorFormat format : values()) {
				if (format.value == value) return format;
			}
			return null;
		}
	}

	private static final String USB_PERMISSION_ACTION = "telvezo.usb.USB_PERMISSION" ;
	/**
	 * Capacity of the DescriptorReader used by both readSettings and applySettings.
	 */
	private static final int BUF_SIZE = 256; 
	
	/**
	 * The shared manager; set by getInstance and cleared by release.
	 */
	private static UsbCameraManager instance;

	public interface DeviceSelector {
		UsbCameraDevice select(UsbCameraDevice.DeviceList devs);
	}

	private Context context;
	private UsbManager usbManager;
	private LogSink controlHub;
	private HashSet<UsbClass> disabledClasses = new HashSet<UsbClass>();
	/**
	 * Held while devices are opened or closed through openCamera, closeDevices and release, so
	 * those three do not interleave.
	 */
	private Object devLock = new Object();
	/**
	 * Devices kept by the last waitForDevices call; scanDevices compares the attached devices
	 * against this list to reuse their objects.
	 */
	private UsbCameraDevice.DeviceList foundDevices = new UsbCameraDevice.DeviceList(2);
	private UsbCameraDevice.DeviceList openDevices = new UsbCameraDevice.DeviceList(2);
	/**
	 * permLock and permGranted link the permission broadcast receiver to the thread waiting in
	 * openCamera.
	 */
	private Object permLock = new Object();
	private boolean permGranted = false;
	/**
	 * Becomes true once any device is opened, so release calls UsbJNI.cleanup only if a device was
	 * opened since the last release.
	 */
	private boolean needsRelease = false;

	private UsbCameraManager(Context context, UsbManager usbManager, boolean enableAudio) {
		this.context = context;
		this.usbManager = usbManager;
		controlHub = new LogSink();

		// Audio is disabled before the first scan, so UsbCameraDevice skips audio interfaces and
		// creates no UsbAudioStreamer for them.
		if (!enableAudio  && UsbUtils.isUsbAvailable()) {
			disableFunction(UsbClass.AUDIO);
		}
		scanDevices();
	}
	
	@Override
	protected void finalize() {
		release();
	}
	
	public static UsbCameraManager getInstance(Context context) throws UsbException {
		return getInstance(context, false);
	}
	
	public static UsbCameraManager getInstance(Context context, boolean enableAudio) throws UsbException {
		// An existing instance is returned as is, so the context and enableAudio of later calls
		// are ignored until release clears it.
		if (instance != null) return instance;
		
		UsbJNI.initContext(context);

		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			throw new UsbException(UsbError.USB_SERVICE_NOT_AVAILABLE);
		}
		instance = new UsbCameraManager(context, usbManager, enableAudio);
		return instance;
	}
	
	public void startEvents() {
		UsbJNI.startEvents(context);
	}
	
	public void stopEvents() {
		UsbJNI.stopEvents(context);
	}
	
	public LogSink getControlHub() {
		return controlHub;
	}
	
	/* package */ UsbManager getUsbManager() {
		return usbManager;
	}

	/**
	 * Returns the USB devices currently attached.
	 * Devices already known are reused; known devices that are no longer attached are closed.
	 * @see #waitForDevices(long)
	 */
	public UsbCameraDevice.DeviceList scanDevices() {
		UsbCameraDevice.DeviceList result = new UsbCameraDevice.DeviceList(3);
		ArrayList<UsbCameraDevice> foundDevs = new ArrayList<UsbCameraDevice>(3);
		HashMap<String, UsbDevice> rawDevs = usbManager.getDeviceList();
		// Three passes. With known devices A and B and attached devices A and C: this pass matches
		// A by name, removes its key from rawDevs and keeps the A object; the second closes B
		// because it is no longer attached; the third wraps what is left, here C, in a new
		// UsbCameraDevice. The result is [A, C], and foundDevices itself is not changed.
		for (Iterator<String> keyIt = rawDevs.keySet().iterator(); keyIt.hasNext();) {
			String key = keyIt.next();
			for (UsbCameraDevice dev : foundDevices) {
				if (dev.getUsbDevice().getDeviceName().equals(key)) {
					keyIt.remove();
					foundDevs.add(dev);
					break;
				}
			}
		}
		for (Iterator<UsbCameraDevice> devIt = foundDevices.iterator(); devIt.hasNext();) {
			UsbCameraDevice dev = devIt.next();
			// contains relies on equals, which compares device names.
			if (foundDevs.contains(dev)) {
				result.add(dev);
			} else {
				dev.close();
			}
		}
		// Only names that matched no known device are still in rawDevs here.
		for (Iterator<UsbDevice> devlt = rawDevs.values().iterator(); devlt.hasNext();) {
			UsbCameraDevice addDev = new UsbCameraDevice(this, devlt.next());
			result.add(addDev);
		}
		return result;
	}
	
	/**
	 * Scans the devices, retrying every 100 ms until at least one is found
	 * or the timeout elapses, and keeps the result as the found devices.
	 * @param timeoutMSec The timeout in milli-seconds.
	 * 					  If this value is zero or less, this method does not wait at all. 
	 */
	public UsbCameraDevice.DeviceList waitForDevices(long timeoutMSec) {
		UsbCameraDevice.DeviceList tmpdevs = scanDevices();
		// Elapsed time is checked before each 100 ms sleep. With a 250 ms timeout and nothing
		// attached, scans run at about 0, 100, 200 and 300 ms, then the loop stops; a non-empty
		// scan or an interrupt ends it sooner.
		if (timeoutMSec > 0) {
			long startTime = System.currentTimeMillis();
			while (tmpdevs.isEmpty() && System.currentTimeMillis() - startTime < timeoutMSec) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					break;
				}
				tmpdevs = scanDevices();
			}
		}
		// Replaced even when still empty, so devices found earlier are forgotten after a wait that
		// finds nothing.
		foundDevices = tmpdevs;
		return foundDevices;
	}

	/* package */ void addOpenDevice(UsbCameraDevice dev) {
		openDevices.add(dev);
		needsRelease = true;
	}

	/* package */ void removeOpenDevice(UsbCameraDevice dev) {
		openDevices.remove(dev);
	}

	/**
	 * Closes all open devices and clears all held resources.
	 */
	public void release() {
		synchronized (devLock) {
			if (!openDevices.isEmpty()) {
				// Each close removes its device from openDevices through removeOpenDevice, so the
				// loop walks a snapshot.
				ArrayList<UsbCameraDevice> eachOpenDev = new ArrayList<UsbCameraDevice>(openDevices.size());
				eachOpenDev.addAll(openDevices);
				for (UsbCameraDevice dev : eachOpenDev) {
					dev.close();
				}
			}
			if (needsRelease) {
				needsRelease = false;
				// Runs once per batch of opens; later release calls skip it until another device
				// is opened.
				UsbJNI.cleanup();
			}
		}//synchronized
		// Cleared outside the lock, even when nothing was open, so the next getInstance creates
		// and scans a new manager.
		instance = null;
	}
	
	/**
	 * Closes every open device but keeps this manager and the native context for a later open.
	 */
	public void closeDevices() {
		synchronized (devLock) {
			// A copy, because close() removes each device from openDevices.
			for (UsbCameraDevice dev : new ArrayList<UsbCameraDevice>(openDevices)) {
				dev.close();
			}
		}
	}

	/**
	 * Opens a USB camera device found.
	 * @param timeoutMSecWaitUntilDeviceFound How long (in milli-seconds) to wait for a device to be found.
	 * @param cb			  The callback which selects one of the found devices.
	 * @see #waitForDevices(long) 
	 */
	public UsbCameraDevice openCamera(ContextWrapper context, long timeoutMSecWaitUntilDeviceFound, final DeviceSelector cb)
	throws UsbException {
		if (cb == null) throw new IllegalArgumentException();
		
		UsbCameraDevice.DeviceList devs = waitForDevices(timeoutMSecWaitUntilDeviceFound);
		if (devs.isEmpty()) throw new UsbException(UsbError.NO_DEVICE_FOUND);

		// The selector may return null; the message of the resulting exception depends on
		// UsbJNI.isAvailable().
		UsbCameraDevice dev = cb.select(devs);
		if (dev == null) {
			if (UsbJNI.isAvailable()) {
				throw new UsbException(UsbJNI.PLUG_IN_MESSAGE);
			} else {
				throw new UsbException(UsbError.NO_DEVICE_SELECTED);
			}
		}
		if (!dev.hasPermission()) {
			// Reset before each request so that a grant from an earlier openCamera call cannot end
			// this wait.
			permGranted = false;
			
			BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                String action = intent.getAction() ;
					// Any broadcast with this action sets permGranted without reading its extras,
					// so the wake-up only means an answer arrived; the real result is checked
					// below through hasPermission.
					if (USB_PERMISSION_ACTION.equals(action)) {
	                	synchronized (UsbCameraManager.this.permLock) {
	                		permGranted = true;
	    					permLock.notify();
						}
					}
	            }
	        };

	        context.registerReceiver(usbPermissionReceiver, new IntentFilter(USB_PERMISSION_ACTION));

	        PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(USB_PERMISSION_ACTION), 0);

	        dev.requestPermission(permissionIntent);
			
			// Waits with no timeout until the receiver fires; an interrupt unregisters the
			// receiver and raises INTERRUPTED.
			synchronized (permLock) {
				while (!permGranted) {
					try {
						permLock.wait();
					} catch (InterruptedException ex) {
						context.unregisterReceiver(usbPermissionReceiver);
						throw new UsbException(UsbError.INTERRUPTED);
					}
				}
			}
			
			// Polls hasPermission up to 20 times at 100 ms, about 2 seconds, so a grant reported a
			// little after the broadcast is still seen before giving up with FAILED_OPEN_DEVICE.
			int waitCount = 0;
			try {
				while (waitCount < 20 && !dev.hasPermission()) {
					try {
						Thread.sleep(100);
						waitCount++;
					} catch (InterruptedException ex) {
						throw new UsbException(UsbError.INTERRUPTED);
					}
				}
			} finally {
				// Unregistered on every way out of the polling loop, including an interrupt.
				context.unregisterReceiver(usbPermissionReceiver);
			}
			
			if (!dev.hasPermission()) throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
		}
		
		// dev.open adds the device to openDevices on success and undoes its own work on failure.
		synchronized (devLock) {
			dev.open();
			return dev;
		}
	}
	
	/**
	 * Package-private check handed to the native layer together with this manager's context.
	 */
	boolean authenticate(String packageName, String secret) {
		return UsbJNI.checkCredentials(context, packageName, secret);
	}

	/**
	 * The native call fills a BUF_SIZE buffer, which is then parsed in StreamSettings field order.
	 */
	public StreamSettings readSettings() throws UsbException {
		DescriptorReader descriptor = new DescriptorReader(BUF_SIZE);
		UsbJNI.checkAuthData(descriptor.getBuffer());
		return new StreamSettings(descriptor);
	}

	public ColorFormat getCurrentFormat() {
		// Returns null when the native status code matches no ColorFormat.
		return ColorFormat.fromValue(UsbJNI.getStatus());
	}

	public void setGuid(byte[] guid) {
		// Null or arrays shorter than 16 bytes are ignored without an error; longer arrays are
		// passed whole.
		if (guid == null || guid.length < 16) return;
		UsbJNI.setGuid(guid);
	}

	/**
	 * Reconfigures the stream.
	 * @throws UsbException
	 */
	public void applySettings(StreamSettings newSettings) throws UsbException {
		DescriptorReader descriptor = new DescriptorReader(BUF_SIZE);
		// writeTo throws INVALID_VALUE before anything is sent when the input format is null; only
		// the written length of the buffer is passed on.
		newSettings.writeTo(descriptor);
		UsbJNI.checkSizedData(descriptor.getLength(), descriptor.getBuffer());
	}

	/**
	 * Adds the given class to the set of classes whose interfaces are skipped
	 * when a device's functions are built.
	 */
	public void disableFunction(UsbClass classId) {
		disabledClasses.add(classId);
	}
	
	/**
	 * Checks whether the given class is in the set added by {@link #disableFunction(UsbClass)}.
	 */
	public boolean isFunctionDisabled(UsbClass classId) {
		return disabledClasses.contains(classId);
	}
}
