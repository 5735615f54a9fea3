/*
 * A checked exception carrying a UsbError category. Constructors given no category use
 * USER_SPECIFIC, and the constructor given only a category uses the category's text as the
 * message.
 */
package telvezo.usb;

/**
 * A checked exception thrown by this library, carrying the category of the failure.
 */
public class UsbException extends Exception {
	private static final long serialVersionUID = 1L;

	private final UsbError error;

	public UsbException(UsbError error) {
		this(error, error.toString());
	}

	public UsbException(UsbError error, String message) {
		super(message);
		this.error = error;
	}

	public UsbException(String message) {
		this(UsbError.USER_SPECIFIC, message);
	}

	public UsbException(String message, Throwable cause) {
		super(message, cause);
		this.error = UsbError.USER_SPECIFIC;
	}

	public UsbError getError() {
		return error;
	}
}
