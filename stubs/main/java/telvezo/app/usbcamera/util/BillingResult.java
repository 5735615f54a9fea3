/*
 * Holds a fixed success flag and message; toString returns the message.
 */
package telvezo.app.usbcamera.util;

/**
 * Stand-in for the outcome of a billing request.
 */
public class BillingResult {
	private final boolean success;
	private final String message;

	BillingResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
