package telvezo.app.usbcamera.util;

/**
 * Stand-in for the store keys of the billing service. It holds no key.
 */
public final class LicenseKeys {
	private LicenseKeys() {
	}

	public static String getPublicKey() {
		return null;
	}

	public static String getLicenseKey(int index) {
		return null;
	}

	public static String getPayload(int index) {
		return null;
	}
}
