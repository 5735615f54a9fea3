/*
 * Each listener is called at once on the caller's thread with a failed BillingResult;
 * handleActivityResult returns false and the other methods do nothing.
 */
package telvezo.app.usbcamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the app store's billing service. It never connects: setup, inventory queries and
 * purchases all fail, so the user stays unpaid.
 */
public class BillingHelper {
	private static final String UNAVAILABLE = "Billing service unavailable";

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
	}

	public BillingHelper(Context context, String publicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingResult(false, UNAVAILABLE));
	}

	public void queryInventoryAsync(QueryInventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(false, UNAVAILABLE), new BillingInventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
		listener.onPurchaseFinished(new BillingResult(false, UNAVAILABLE), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
