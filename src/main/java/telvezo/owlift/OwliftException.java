/*
 * Wraps a UsbException for the thermal layer, reusing its message, keeping it as the cause and
 * copying its error category, which both getters return.
 */
package telvezo.owlift;

import telvezo.usb.UsbError;
import telvezo.usb.UsbException;

/**
 * A checked exception of the thermal-camera layer, wrapping the library's UsbException.
 */
public class OwliftException extends Exception {
	private static final long serialVersionUID = 1L;

	private final UsbError error;

	public OwliftException(UsbException cause) {
		super(cause.getMessage(), cause);
		this.error = cause.getError();
	}

	public UsbError getError() {
		return error;
	}

	public UsbError getErrorCode() {
		return error;
	}
}
