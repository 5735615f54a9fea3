package telvezo.host;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Plugs the stand-in camera in: a USB device with a video-control and an audio-control interface,
 * added to Robolectric's UsbManager with permission granted.
 */
public final class CameraPlug {
	public static final int VENDOR_ID = 0x1234;
	public static final int PRODUCT_ID = 0x5678;

	private CameraPlug() {
	}

	public static UsbDevice plugIn() {
		UsbConfiguration config = new UsbConfiguration(1, "camera", 0x80, 250);
		config.setInterfaces(new Parcelable[] {
			new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0),
			new UsbInterface(2, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 1, 0),
		});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
				UsbConstants.USB_CLASS_MISC, 2, 1, "Test", "Stand-in camera", "1.0",
				new UsbConfiguration[] {config}, "0001", false, true, false, false, true).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}
}
