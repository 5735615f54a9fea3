/*
 * Lists the error kinds of the owlift layer, each with a display message that toString returns.
 * fromUsbCode converts a UsbError by matching constant names, so a UsbError maps only if a
 * constant here has exactly the same name, and any other falls back to UNKNOWN_ERROR.
 */
package telvezo.owlift;

import telvezo.usb.UsbError;

/**
 * Enumeration of the possible failing results at stream processing time.
 */
public enum OwliftError {

	/**
	 * unknown
	 */
	UNKNOWN_ERROR("Unknown error"),

	/**
	 * an user specific action was caused an error
	 */
	USER_SPECIFIC(null),

	/**
	 * A fatal error occurs
	 */
	FATAL("Fatal (1)"),

	FATAL_11("Fatal (11)"),

	FATAL_12("Fatal (12)"),

	/**
	 *	操作が許可されていなかった場合。
	 */
	UNSUPPORTED_OPERATION("Unsupported operation"),

	USB_SERVICE_NOT_AVAILABLE("USB Service is not available"),
	NO_DEVICE_FOUND("No device was found"),	
	NO_DEVICE_SELECTED("No device was selected"),
	FAILED_OPEN_DEVICE("Failed to open device"),
	USB_TRANSFER_ERROR("USB transfer error"),
	INVALID_VIDEO_STREAM_PACKET("Invalid video stream packet"),
	SHORT_PACKET("Short packet"),
	NO_MEMORY("No enough memory"),
	UNSUPPORTED_MACHINE("Unsupported machine"),
	STOPPED("Stopped"),
	INVALID_VALUE("Invalid value"),
	FILE_ALREADY_OPENED("File is already opened"),
	FILE_NOT_OPENED("File is not opened"),
	INVALID_FRAME_SIZE("Invalid frame size"),
	ERROR_IN_DRIVER("Error in driver"),
	INVALID_CALLING_SEQUENCE("Invalid calling sequence"),
	INVALID_XFER_TYPE("Invalid transfer type"),
	INVALID_VID_PID("Invalid device"),
	CANNOT_USE_CODEC("Cannot use Codec"),
	ERROR_DECODE("Failed to decode"),
	ERROR_FILEIO("Error at file I/O"),
	INVALID_DEVICE_CONFIG("Invalid device configuration"),
	INTERRUPTED("Interrupted"),
	/**
	 * Both out-of-period constants share one message, so only name() tells them apart.
	 */
	ERROR_OUT_OF_PERIOD1("Out of period"),
	ERROR_OUT_OF_PERIOD2("Out of period"),
	UNSUPPORTED_DEVICE("Unsupported device"),
	TOO_SMALL_BUFFER_SIZE("Too small buffer size"),
	FAILED_GET_USB_DESCRIPTOR("Failed to get descriptors"),
	STREAMING_STARTED("Streaming started"),
	STREAMING_NOT_STARTED("Streaming is not yet started"),
	RECORDING_STARTED("Recording started"),
	ENCODING_STARTED("Encoding started"),
	DEVICE_DISCONNECTED("Device was disconnected"),
	CAPTURING_STARTED("Capturing started"),
	STILL_IMAGE_CAPTURE_NOT_SUPPORTED("Still Image Capture is not supported"),
	DECODING_DISABLED("Decoding is disabled"),
	INVALID_JPEG_FORMAT("Invaid jpeg format"),
	RECORD_SIZE_OVER("record size over");

	private String message;
     
    private OwliftError(final String message) {
        this.message = message;
    }
     
    @Override
    public String toString() {
        // This returns null for USER_SPECIFIC, whose message is null.
        return message;
    }
    
    /**
     * A null err throws NullPointerException at the name lookup.
     */
    static OwliftError fromUsbCode(final UsbError err) {
        final String errName = err.name();
        // Any constant added to UsbError needs one of the same name here, or fromUsbCode returns
        // UNKNOWN_ERROR for it.
        for(int i = 0, n = OwliftError.values().length; i < n; i++) {
            // For example, a UsbError named STOPPED maps to STOPPED here, and the match is
            // case-sensitive.
            if (OwliftError.values()[i].name().equals(errName)) { return values()[i]; }
        }
        return OwliftError.UNKNOWN_ERROR;
    }
    
}
