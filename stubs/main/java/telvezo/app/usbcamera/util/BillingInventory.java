package telvezo.app.usbcamera.util;

/**
 * Stand-in for the products the user owns: always none.
 */
public class BillingInventory {
	public BillingPurchase getPurchase(String sku) {
		return null;
	}
}
