/*
 * plugIn clears the list of device names and sets the flag the driver shadow reads, then registers
 * each camera as /dev/bus/usb/001/00 followed by 2 plus its number. The connection shadow returns
 * 100 plus the name's index, where Android returns a real open descriptor, and camera maps that
 * back.
 */
package telvezo.host;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plugs the stand-in cameras in: USB devices with a video-control and an audio-control interface,
 * added to Robolectric's UsbManager with permission granted. Each device's connection has a file
 * descriptor of its own, by which the driver stand-in tells the cameras apart. CellWatch cameras
 * have that product's vendor and product ids.
 */
public final class CameraPlug {
	public static final int VENDOR_ID = 0x1234;
	public static final int PRODUCT_ID = 0x5678;
	private static final int CELLWATCH_VENDOR_ID = 10873, CELLWATCH_PRODUCT_ID = 2;
	private static final int FIRST_FD = 100;
	private static final List<String> plugged = new ArrayList<String>();
	private static boolean cellWatch;

	private CameraPlug() {
	}

	/** The connection to a plugged camera: its file descriptor is FIRST_FD plus the camera's number. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@RealObject
		private UsbDeviceConnection real;

		@Implementation
		protected int getFileDescriptor() {
			UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
			return FIRST_FD + plugged.indexOf(device.getDeviceName());
		}
	}

	/** The number of the plugged camera (0 for the first) that a file descriptor belongs to. */
	static int camera(int fd) {
		return fd - FIRST_FD;
	}

	static boolean isCellWatch() {
		return cellWatch;
	}

	public static void plugIn(int cameras, boolean cellWatchCameras) {
		plugged.clear();
		cellWatch = cellWatchCameras;
		for (int i = 0; i < cameras; i++) {
			plugInCamera(i);
		}
	}

	private static void plugInCamera(final int number) {
		UsbConfiguration config = new UsbConfiguration(1, "camera", 0x80, 250);
		config.setInterfaces(new Parcelable[] {
			new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0),
			new UsbInterface(2, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 1, 0),
		});
		String name = "/dev/bus/usb/001/00" + (2 + number);
		UsbDevice device = new UsbDevice.Builder(name, cellWatch ? CELLWATCH_VENDOR_ID : VENDOR_ID,
				cellWatch ? CELLWATCH_PRODUCT_ID : PRODUCT_ID + number,
				UsbConstants.USB_CLASS_MISC, 2, 1, "Test", "Stand-in camera " + (number + 1), "1.0",
				new UsbConfiguration[] {config}, "000" + (number + 1), false, true, false, false, true).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "000" + (number + 1);
					}
				});
		plugged.add(name);
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}
}
