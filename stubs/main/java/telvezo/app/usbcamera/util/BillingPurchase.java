package telvezo.app.usbcamera.util;

/**
 * Stand-in for a completed purchase. The billing stand-in never makes one.
 */
public class BillingPurchase {
	public String getSku() {
		return null;
	}

	public String getPayload() {
		return null;
	}
}
