/*
 * Connects the package's Java code to a native USB library: a static initializer picks one build
 * of that library from the Android release string and loads it, and each package-private static
 * method passes its arguments to one private native function. Methods whose native call returns an
 * int status send it through checkResult, which returns quietly on 0 and otherwise throws
 * UsbException. Most methods that take a native handle throw IllegalStateException when it is
 * zero, before native code runs. Handles are plain long values passed between open, use and
 * release calls, and this class keeps no record of which ones have been released. The stream,
 * still and audio read methods return a non-negative size on success and report errors as negative
 * numbers.
 */
package telvezo.usb;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

final class UsbJNI {

	/**
	 * checkResult treats only this value as success; every other code leads to an exception.
	 */
	private static final int SUCCESS = 0;

	/**
	 * This value is outside ERROR_TABLE's range, so checkResult tests for it separately and throws
	 * a UsbException built only from PLUG_IN_MESSAGE rather than from a UsbError.
	 */
	private static final int PLUG_IN_ERROR_CODE = 2000;

	// Indexed by the error code returned from the native library
	private static final UsbError[] ERROR_TABLE = {
		null,
		UsbError.FATAL,
		UsbError.NO_MEMORY,
		UsbError.USB_TRANSFER_ERROR,
		UsbError.INVALID_DEVICE_CONFIG,
		UsbError.CANNOT_USE_CODEC,
		UsbError.UNSUPPORTED_MACHINE,
		UsbError.INVALID_XFER_TYPE,
		UsbError.INVALID_VIDEO_STREAM_PACKET,
		UsbError.SHORT_PACKET,
		UsbError.ERROR_FILEIO,
		UsbError.FATAL_11,
		UsbError.FATAL_12,
		UsbError.STOPPED,
		UsbError.INVALID_FRAME_SIZE,
		UsbError.USB_TRANSFER_ERROR,
		UsbError.ERROR_IN_DRIVER,
		UsbError.ERROR_DECODE,
		UsbError.INVALID_VALUE,
		UsbError.ERROR_OUT_OF_PERIOD1,
		UsbError.UNSUPPORTED_DEVICE,
		UsbError.USB_TRANSFER_ERROR,
		UsbError.INVALID_CALLING_SEQUENCE,
		UsbError.TOO_SMALL_BUFFER_SIZE,
		UsbError.UNSUPPORTED_OPERATION,
		UsbError.FAILED_GET_USB_DESCRIPTOR,
		UsbError.DEVICE_DISCONNECTED,
		UsbError.ERROR_OUT_OF_PERIOD2,
		UsbError.INVALID_JPEG_FORMAT,
		UsbError.RECORD_SIZE_OVER,
	};
	/**
	 * Not final, and checkResult reads it each time code 2000 arrives, so assigning a new string
	 * changes the message of every later plug-in exception.
	 */
	protected static String PLUG_IN_MESSAGE = "Please plug in the Microcam via USB";

	// Picks the native library variant matching the Android release
	static {
		// Every path through the try or its catch sets this before the final loadLibrary runs, so
		// the library name never contains the text null.
		String vlib = null;
		try {
			// Splitting on dots turns "4.4.2" into three parts. If a part is not a plain integer,
			// parseInt throws NumberFormatException, and the outer catch then picks the "400"
			// build.
			String[] vs = Build.VERSION.RELEASE.split("\\.");
			int v;
			switch (vs.length) {
			case 3:
				// The parts count as hundreds, tens and ones: "4.4.2" gives 400 + 40 + 2 = 442,
				// and "7.1.1" gives 711.
				v = Integer.parseInt(vs[0]) * 100 + Integer.parseInt(vs[1]) * 10 + Integer.parseInt(vs[2]);
				break;
			case 2:
				// With two parts, "2.3" gives 200 + 30 = 230, which selects "310", and "5.0" gives
				// 500, which selects "400".
				v = Integer.parseInt(vs[0]) * 100 + Integer.parseInt(vs[1]) * 10;
				break;
			case 1:
				// A release of one part, such as "9" or "10", gives 900 or 1000.
				v = Integer.parseInt(vs[0]) * 100;
				break;
			// A release of more than three parts falls here and counts as 400, which selects the
			// "400" library.
			default:
				v = 400;
				break;
			}
			// There are three bands. Below 400 loads the "310" build, 400 to 699 the "400" build,
			// and 700 or more the "700" build. For example, "6.0.1" gives 601 and loads "400",
			// while "8.0" gives 800 and loads "700".
			if (v < 700) {
				if (v >= 400) {
					vlib = "400";
				} else {
					vlib = "310";
				}
			} else {
				try {
					// The name is set before the two extra loads, so it stays "700" even if either
					// call throws. The empty catch swallows that failure, and the main load at the
					// end still runs.
					vlib = "700";
					// These two libraries load ahead of the main library, in this order, and only
					// in the 700 band.
					System.loadLibrary("iftc++");
					System.loadLibrary("iftcutils");
				} catch (Throwable ex) {
				}
			}
		} catch (Throwable ex) {
			// Any throwable from parsing or banding falls back to the middle build, so a strange
			// release string does not stop the class from loading.
			vlib = "400";
		}
		// This runs outside both try blocks. If the library cannot be loaded, the error leaves the
		// static initializer, the class fails to initialize, and none of its methods can be used.
		// Example: release "9" gives 900 and loads "iftusb700".
		System.loadLibrary("iftusb" + vlib);
	}

	/**
	 * The class holds only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private UsbJNI() {
	}

	/**
	 * Turns a native status into either a normal return or a UsbException. When it returns, the
	 * value is always 0, and the callers here ignore it.
	 */
	private static int checkResult(int nativeErr) throws UsbException {
		if (nativeErr == SUCCESS) {
			return nativeErr;
		}
		// Codes outside 0 to ERROR_TABLE.length - 1, that is 0 to 29, cannot index the table and
		// are handled here. 2000 gets the plug-in message. Anything else, such as 30 or -5,
		// becomes UNKNOWN_ERROR with the text "Unknown(30)" or "Unknown(-5)".
		if (nativeErr < 0 || nativeErr >= ERROR_TABLE.length) {
			switch (nativeErr) {
			case PLUG_IN_ERROR_CODE:
				throw new UsbException(PLUG_IN_MESSAGE);
			default:
				throw new UsbException(UsbError.UNKNOWN_ERROR, "Unknown("+nativeErr+")");
			}
		}
		// Codes 1 to 29 index ERROR_TABLE directly: 13 throws with STOPPED and 26 with
		// DEVICE_DISCONNECTED. Slot 0 holds null but is never read here, because 0 returns above.
		// Codes 3, 15 and 21 all give USB_TRANSFER_ERROR.
		throw new UsbException(ERROR_TABLE[nativeErr]);
	}

	/**
	 * Gets the native pointer from whichever of the two concrete audio endpoint classes it
	 * receives. A null argument fails both instanceof tests, so it throws IllegalArgumentException
	 * like any other AudioEndpoint implementation.
	 */
	static long getHandle(AudioEndpoint aud) {
		if (aud instanceof UsbAudioStreamer) {
			return ((UsbAudioStreamer)aud).getNativePtr();
		} else if (aud instanceof UsbAudioRecorder) {
			return ((UsbAudioRecorder)aud).getNativePtr();
		} else
			throw new IllegalArgumentException();
	}

	/**
	 * n000 returns nothing, so this call has no status to check.
	 */
	static void cleanup() {
		n000();
	}

	/**
	 * A nonzero code from n001 comes out as UsbException through checkResult, so callers never see
	 * the raw code.
	 */
	static void initContext(Object appContext) throws UsbException {
		checkResult(n001(appContext));
	}

	/**
	 * Returns the native boolean unchanged; unlike initContext, there is no status code to pass
	 * through checkResult.
	 */
	static boolean checkCredentials(Object context, String name, String pass) {
		return n002(context, name, pass);
	}

	/**
	 * startEvents and stopEvents forward the context with no status check, because their native
	 * calls return nothing.
	 */
	static void startEvents(Object context) {
		n003(context);
	}

	/**
	 * checkAuthData and checkSizedData both report failure only as UsbException from checkResult.
	 * The size argument goes to native code as given and is not compared with authData.length.
	 */
	static void checkAuthData(byte[] authData) throws UsbException {
		checkResult(n004(authData));
	}

	static void checkSizedData(int size, byte[] authData) throws UsbException {
		checkResult(n005(size, authData));
	}

	static void stopEvents(Object context) {
		n006(context);
	}

	/**
	 * The activity and service registration and query methods return the native int as it is,
	 * without checkResult, so a nonzero result reaches the caller as a value rather than as an
	 * exception.
	 */
	static int registerActivity(Activity act, byte[] retData, String uuid, byte[] pack, int size) {
		return n007(act, retData, uuid, pack, size);
	}

	static int queryActivity(Activity activity, byte[] retData, String name, byte[] value, int size) {
		return n008(activity, retData, name, value, size);
	}

	/**
	 * verifyActivity and verifyService return the native boolean directly, with no status
	 * conversion.
	 */
	static boolean verifyActivity(Activity act, byte[] retData, String uuid) {
		return n009(act, retData, uuid);
	}

	static int activityStatus(Activity activity, byte[] retData) {
		return n010(activity, retData);
	}

	static int registerService(Service serv, byte[] retData, String name, byte[] pack, int size) {
		return n011(serv, retData, name, pack, size);
	}

	static int queryService(Service serv, byte[] retData, String name, byte[] value, int size) {
		return n012(serv, retData, name, value, size);
	}

	static boolean verifyService(Service serv, byte[] retData, String name) {
		return n013(serv, retData, name);
	}

	/**
	 * isAvailable, getStatus and setGuid take no handle, so they make no zero test and pass native
	 * results through unchanged.
	 */
	static boolean isAvailable() {
		return n014();
	}

	static int getStatus() {
		return n015();
	}

	static void setGuid(byte[] guid) {
		n016(guid);
	}

	/**
	 * The native int is used only as a status. No zero test applies because no handle is passed
	 * in; the ptrs array and fd go to native code unchecked.
	 */
	static void openDevice(long[] ptrs, int fd) throws UsbException {
		checkResult(n100(ptrs, fd));
	}

	/**
	 * A zero handle is rejected before the native call, which is the pattern most handle methods
	 * from here on follow.
	 */
	static void releaseHandle(long nativeHandle) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		n101(nativeHandle);
	}

	static void freeDevice(long nativeDevice) {
		if (nativeDevice == 0)
			throw new IllegalStateException();
		n102(nativeDevice);
	}

	/**
	 * Returns the native state value unchanged, without checkResult.
	 */
	static int getDeviceState(long nativeHandle) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		return n103(nativeHandle);
	}

	static void setEnabled(long nativeHandle, boolean addRemove) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		n104(nativeHandle, addRemove);
	}

	static void bindService(long nativeHandle, byte[] retData, String serviceUuid, Service service) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		n105(nativeHandle, retData, serviceUuid, service);
	}

	static void setPriority(long nativeHandle, int level) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		n106(nativeHandle, level);
	}

	/**
	 * Both the flag and usec go to native code unchanged; no range check is made here.
	 */
	static void setPeriodicWait(long nativeHandle, boolean enabled, int usec) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		n107(nativeHandle, enabled, usec);

	}

	/**
	 * The zero test comes before the status check, so a zero handle gives IllegalStateException,
	 * while a native failure gives UsbException.
	 */
	static void getControlInterface(long nativeHandle, int[] value) throws UsbException {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		checkResult(n108(nativeHandle, value));
	}

	static void setTimeout(long nativeHandle, int timeout) {
		if (nativeHandle == 0)
			throw new IllegalStateException();
		n109(nativeHandle, timeout);
	}

	/**
	 * The conversion and scaling helpers take no handle, so they make no zero test and only check
	 * the native status. The ToAddress and FromAddress variants replace one byte array with a raw
	 * long address, and the conversion variants also pass an explicit size for it.
	 */
	static void convertFrame(int srcFourCC, int width, int height, int inStride, byte[] inData, int dstFourCC, int outStride, byte[] outBuf) throws UsbException {
		checkResult(n200(srcFourCC, width, height, inStride, inData, dstFourCC, outStride, outBuf));
	}

	static void convertFrameToAddress(int srcFourCC, int width, int height, int inStride, byte[] inData, int dstFourCC, int outStride, int outSize, long outAddr) throws UsbException {
		checkResult(n201(srcFourCC, width, height, inStride, inData, dstFourCC, outStride, outSize, outAddr));
	}

	static void convertFrameFromAddress(int srcFourCC, int width, int height, int inStride, int inSize, long inAddr, int dstFourCC, int outStride, byte[] outBuf) throws UsbException {
		checkResult(n202(srcFourCC, width, height, inStride, inSize, inAddr, dstFourCC, outStride, outBuf));
	}

	/**
	 * jpegErr is handed to native code together with the buffers. Only the returned status is
	 * checked here.
	 */
	static void decodeJpeg(int width, int height, int frameSize, byte[] inData, int outStride, boolean inverseX, boolean inverseY, byte[] outBuf
			, int[] jpegErr) throws UsbException {
		checkResult(n203(width, height, frameSize, inData, outStride, inverseX, inverseY, outBuf, jpegErr));
	}

	/**
	 * Returns the native boolean unchanged; no status conversion applies.
	 */
	static boolean isSupported() {
		return n204();
	}

	static void scaleImage(int width, int height, int inStride, int pixelWidth, byte[] inData, int dstOffset, int divisor, int outStride, byte[] outBuf) throws UsbException {
		checkResult(n205(width, height, inStride, pixelWidth, inData, dstOffset, divisor, outStride, outBuf));
	}

	static void scaleImageToAddress(int width, int height, int inStride, int pixelWidth, byte[] inData, int dstOffset, int divisor, int outStride, long outAddr) throws UsbException {
		checkResult(n206(width, height, inStride, pixelWidth, inData, dstOffset, divisor, outStride, outAddr));
	}

	static void scaleImageFromAddress(int width, int height, int inStride, int pixelWidth, long inAddr, int dstOffset, int divisor, int outStride, byte[] outBuf) throws UsbException {
		checkResult(n207(width, height, inStride, pixelWidth, inAddr, dstOffset, divisor, outStride, outBuf));
	}

	/**
	 * nativeDevice is passed on without a zero test, unlike the methods below that take an open
	 * stream handle. Only the native status is checked.
	 */
	static void openVideoFunction(long[] ptrs, long nativeDevice, int interfaceNum) throws UsbException {
		checkResult(n500(ptrs, nativeDevice, interfaceNum));
	}

	static void releaseVideoFunction(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n501(nativeStream);
	}

	/**
	 * All eight settings after the handle go to native code without validation; only the handle
	 * and the returned status are checked here.
	 */
	static void startStream(long nativeStream, int payloadType, int settingNum, int frameWidth, int frameHeight, int imageWidth, int imageHeight, int interval, boolean decoding) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n502(nativeStream, payloadType, settingNum, frameWidth, frameHeight, imageWidth, imageHeight, interval, decoding));
	}

	static void closeStream(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n503(nativeStream);
	}

	// A negative result is a negated error code, otherwise it is the size read
	static int readStream(long nativeStream, byte[] infoData) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		int err = n504(nativeStream, infoData);
		// A native -13 becomes 13 and throws with STOPPED, and -2000 becomes 2000 and throws the
		// plug-in message. A result of 512 reaches checkResult as 0 and is returned as 512.
		// Integer.MIN_VALUE negates to itself, stays negative, and ends up as UNKNOWN_ERROR.
		checkResult(err >= 0 ? 0 : -err);
		return err;
	}

	static int getUncompressedType(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		return n505(nativeStream);
	}

	/**
	 * getUncompressedType and getFeatures return their native int directly, without checkResult.
	 */
	static int getFeatures(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		return n506(nativeStream);
	}

	/**
	 * setControl and the three read methods after it share this shape: a zero test, then
	 * checkResult on the native status. The unit and control IDs pass through as longs.
	 */
	static void setControl(long nativeStream, long unitID, long ctrlID, long value) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n507(nativeStream, unitID, ctrlID, value));
	}

	static void readControlValue(long nativeStream, long unitID, long ctrlID, long[] values) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n508(nativeStream, unitID, ctrlID, values));
	}

	static void readControlInfo(long nativeStream, long unitID, long ctrlID, int[] values) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n509(nativeStream, unitID, ctrlID, values));
	}

	static void readControlUnits(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n510(nativeStream, data));
	}

	static void queryFormats(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n511(nativeStream, data));
	}

	/**
	 * The frame buffer is handed over whole; its length is not checked here.
	 */
	static void writeFrame(long nativeStream, byte[] frameBuf) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n512(nativeStream, frameBuf));
	}

	/**
	 * setAutoSize and the other void setters below only guard the handle, because their native
	 * calls return no status.
	 */
	static void setAutoSize(long nativeStream, boolean active) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n513(nativeStream, active);
	}

	/**
	 * Like startStream, the still settings go to native code unvalidated; a nonzero native status
	 * becomes UsbException.
	 */
	static void configureStill(long nativeStream, int payloadType, int frameWidth, int frameHeight, int imageWidth, int imageHeight, boolean decoding, boolean useSTI) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n514(nativeStream, payloadType, frameWidth, frameHeight, imageWidth, imageHeight, decoding, useSTI));
	}

	static boolean isStillCaptureSupported(long nativeStream, int type) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		// Only a native result of exactly 1 means supported. 0, 2 or any negative value gives
		// false.
		return (n515(nativeStream, type) == 1);
	}

	static int readStill(long nativeStream, byte[] outBuf) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		int err = n516(nativeStream, outBuf);
		// This follows the same negative-error rule as readStream: -26 throws with
		// DEVICE_DISCONNECTED, and a non-negative count is returned unchanged.
		checkResult(err >= 0 ? 0 : -err);
		return err;
	}

	static void stopCapture(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n517(nativeStream);
	}

	/**
	 * queryFrameFormats and queryStillFormats differ only in their native entry; both fill the
	 * caller's array and check the status.
	 */
	static void queryFrameFormats(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n518(nativeStream, data));
	}

	static void queryStillFormats(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n519(nativeStream, data));
	}

	static void setSyncRate(long nativeStream, int frameRate) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n520(nativeStream, frameRate);
	}

	static void setFlipped(long nativeStream, boolean flip) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n521(nativeStream, flip);
	}

	static void setMirror(long nativeStream, boolean mirror) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n522(nativeStream, mirror);
	}

	static boolean hasScanFeature(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		// This is the reverse of isStillCaptureSupported: here a native 0 means true, and any
		// other value means false.
		return (n523(nativeStream) == 0);
	}

	static int setScanRange(long nativeStream, int scanRange, int adjacentScan) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		// Returns the native int unchanged without checkResult, so the caller decides what a
		// nonzero result means.
		return n524(nativeStream, scanRange, adjacentScan);
	}

	static boolean setStabilization(long nativeStream, boolean enabled) {
		// True only when the native call returns 0, and setFaceDetection below follows the same
		// rule.
		return (n525(nativeStream, enabled) == 0);
	}

	static boolean setFaceDetection(long nativeStream, boolean enabled) {
		return (n526(nativeStream, enabled) == 0);
	}

	/**
	 * The params array goes to native code with no length check and no status check, because n527
	 * returns nothing.
	 */
	static void readJpegErrors(long nativeStream, int[] params) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n527(nativeStream, params);
	}

	static void setDivideNumber(long nativeStream, int divideNumber) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n528(nativeStream, divideNumber);
	}

	static void setUserDecoder(long nativeStream, long decoder) {
		// Both the stream and decoder values must be nonzero; either one at zero throws
		// IllegalStateException.
		if (nativeStream == 0 || decoder == 0)
			throw new IllegalStateException();
		n529(nativeStream, decoder);
	}

	static void setUserDecoderLibrary(long nativeStream, long library) {
		n530(nativeStream, library);
	}

	/**
	 * Width, height and stride go to native code unchanged; no range check is made here.
	 */
	static void setOutputSize(long nativeStream, int width, int height, int stride) {
		n531(nativeStream, width, height, stride);
	}

	static void setReloadCount(long nativeStream, int reloadCount) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n532(nativeStream, reloadCount);
	}

	static void getScanParamCount(long nativeStream, int[] count) throws UsbException {
		// A null or empty count is rejected with the same IllegalStateException used for a zero
		// handle, before the native call.
		if (nativeStream == 0 || count == null || count.length < 1)
			throw new IllegalStateException();
		// After the guards, a nonzero native status becomes UsbException.
		checkResult(n533(nativeStream, count));
	}

	// Each scan parameter record takes six ints in params
	static void readScanParams(long nativeStream, int count, int[] params) throws UsbException {
		// Two records need at least 12 ints. A count of 0 accepts an empty array. A null or
		// short array throws IllegalStateException and never reaches native code.
		if (nativeStream == 0 || params == null || params.length < count * 6)
			throw new IllegalStateException();
		// Example: a count of 3 requires params.length of at least 18. After the length test, only
		// the native status is checked.
		checkResult(n534(nativeStream, count, params));
	}

	/**
	 * propID goes to native code as given; a nonzero status throws UsbException.
	 */
	static void setFaceDisplay(long nativeStream, int propID) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n535(nativeStream, propID));
	}

	static void setQueueSize(long nativeStream, int queueSize) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n536(nativeStream, queueSize);
	}

	/**
	 * cmdSize goes to native code as given; this method does not compare it with cmdData.length.
	 * sendCommandBuffer has the same checks but calls a different native entry.
	 */
	static void sendCommand(long nativeStream, long unitID, long ctrlID, byte[] cmdData, int cmdSize) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n537(nativeStream, unitID, ctrlID, cmdData, cmdSize));
	}

	static void sendCommandBuffer(long nativeStream, long unitID, long ctrlID, byte[] cmdData
			, int cmdSize) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n538(nativeStream, unitID, ctrlID, cmdData, cmdSize));
	}

	/**
	 * The type and the JPEG flag go to native code together; a nonzero status throws UsbException.
	 */
	static void setUncompressedType(long nativeStream, int type, boolean convertJpeg) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n539(nativeStream, type, convertJpeg));
	}

	/**
	 * Like openVideoFunction, this makes no handle test and only checks the native status.
	 */
	static void openAudioFunction(long[] ptrs, long nativeDevice, int interfaceNum) throws UsbException {
		checkResult(n600(ptrs, nativeDevice, interfaceNum));
	}

	static void releaseAudioFunction(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n601(nativeStream);
	}

	/**
	 * Returns the native flags unchanged, without checkResult.
	 */
	static int getEndpointFlags(long nativeStream) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		return n602(nativeStream);
	}

	/**
	 * direction and frequency go to native code unvalidated; a nonzero status throws UsbException.
	 */
	static void startAudio(long nativeStream, int direction, int frequency) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n603(nativeStream, direction, frequency));
	}

	static void closeAudioStream(long nativeStream, int direction) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n604(nativeStream, direction);
	}

	static int readAudio(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		// Negative results carry errors as in readStream: -9 throws with SHORT_PACKET, and a
		// non-negative count is returned unchanged.
		int err = n605(nativeStream, data);
		checkResult(err >= 0 ? 0 : -err);
		return err;
	}

	/**
	 * readAudioConfigs and readAudioUnits fill the caller's array and convert the native status
	 * into UsbException.
	 */
	static void readAudioConfigs(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n606(nativeStream, data));
	}

	static void readAudioUnits(long nativeStream, byte[] data) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n607(nativeStream, data));
	}

	/**
	 * This mirrors setControl and readControlValue for audio handles: a zero test, then
	 * checkResult on the status.
	 */
	static void setAudioControl(long nativeStream, long unitID, long ctrlID, long value) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n608(nativeStream, unitID, ctrlID, value));
	}

	static void readAudioControlValue(long nativeStream, long unitID, long ctrlID, long[] values) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n609(nativeStream, unitID, ctrlID, values));
	}

	/**
	 * cmdSize is not compared with cmdData.length here; only the native status is checked.
	 */
	static void sendAudio(long nativeStream, byte[] cmdData, int cmdSize) throws UsbException {
		if (nativeStream == 0)
			throw new IllegalStateException();
		checkResult(n610(nativeStream, cmdData, cmdSize));
	}

	/**
	 * This and the audio setters below only guard the handle, because their native calls return
	 * nothing.
	 */
	static void stopAudioCapture(long nativeStream, int direction) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n611(nativeStream, direction);
	}

	static void setMuted(long nativeStream, boolean muted) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n612(nativeStream, muted);
	}

	static void setAutoGain(long nativeStream, boolean autoGain) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n613(nativeStream, autoGain);
	}

	static void setThreshold(long nativeStream, int threshold) {
		if (nativeStream == 0)
			throw new IllegalStateException();
		n614(nativeStream, threshold);
	}

	/**
	 * The recorder and capture factories pass the video and microphone handles without a zero test
	 * and only check the native status.
	 */
	static void createRecorder(long[] ptrs, long uvcFunc, long micFunc, int flags) throws UsbException {
		checkResult(n700(ptrs, uvcFunc, micFunc, flags));
	}

	static void releaseRecorder(long nativeMediapipe) {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n701(nativeMediapipe);
	}

	/**
	 * The file name goes to native code unchanged; a nonzero status throws UsbException.
	 */
	static void openFile(long nativeMediapipe, String fileName) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		checkResult(n702(nativeMediapipe, fileName));
	}

	static void startRecording(long nativeMediapipe) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		checkResult(n703(nativeMediapipe));
	}

	static void stopRecording(long nativeMediapipe) {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n704(nativeMediapipe);
	}

	/**
	 * n705 returns no status, so the only exception thrown here is IllegalStateException for a
	 * zero handle. The same holds for setBitRate, setCaptureRate and setCaptureBitRate.
	 */
	static void setFrameRate(long nativeMediapipe, int frameRate) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n705(nativeMediapipe, frameRate);
	}

	static void setBitRate(long nativeMediapipe, int bitRate) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n706(nativeMediapipe, bitRate);
	}

	static void createCapture(long[] ptrs, long uvcFunc, long micFunc, int flags) throws UsbException {
		checkResult(n800(ptrs, uvcFunc, micFunc, flags));
	}

	static void releaseCapture(long nativeMediapipe) {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n801(nativeMediapipe);
	}

	static void beginCapture(long nativeMediapipe) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		checkResult(n802(nativeMediapipe));
	}

	static void endCapture(long nativeMediapipe) {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n803(nativeMediapipe);
	}

	static void setCaptureRate(long nativeMediapipe, int frameRate) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n804(nativeMediapipe, frameRate);
	}

	static void setCaptureBitRate(long nativeMediapipe, int bitRate) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		n805(nativeMediapipe, bitRate);
	}

	/**
	 * Unlike readStream, readCapture and readCaptureAsync treat the native int purely as a status,
	 * so any nonzero value, positive or negative, throws. maxSize goes to native code as given.
	 */
	static void readCapture(long nativeMediapipe, byte[] data, int maxSize, int[] headerSize) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		checkResult(n806(nativeMediapipe, data, maxSize, headerSize));
	}

	static void readCaptureAsync(long nativeMediapipe, byte[] data, int maxSize, int[] headerSize) throws UsbException {
		if (nativeMediapipe == 0)
			throw new IllegalStateException();
		checkResult(n807(nativeMediapipe, data, maxSize, headerSize));
	}

	/**
	 * No handle exists yet when a session starts, so only the native status is checked.
	 */
	static void startSession(long[] ptrs) throws UsbException {
		checkResult(n900(ptrs));
	}

	static void endSession(long nativeSession) {
		if (nativeSession == 0)
			throw new IllegalStateException();
		n901(nativeSession);
	}

	/**
	 * n902 returns nothing, so this only guards the handle.
	 */
	static void setSessionEnabled(long nativeSession, boolean bEnable) {
		if (nativeSession == 0)
			throw new IllegalStateException();
		n902(nativeSession, bEnable);
	}

	/**
	 * The four audio settings go to native code unvalidated; a nonzero status throws UsbException.
	 */
	static void configureAudio(long nativeSession, int frameBufferSize, int frequency, int channels, int subSampling) throws UsbException {
		if (nativeSession == 0)
			throw new IllegalStateException();
		checkResult(n903(nativeSession, frameBufferSize, frequency, channels, subSampling));
	}

	/**
	 * size goes to native code as given and is not checked against data.length here.
	 */
	static void writeAudio(long nativeSession, byte[] data, int size) throws UsbException {
		if (nativeSession == 0)
			throw new IllegalStateException();
		checkResult(n904(nativeSession, data, size));
	}

	/* ALL NATIVE APIs ARE STATICALLY DECLARED HERE-BELOW */
	private static native void n000();
	/**
	 * Each native entry from here on is called only by the wrapper above that uses its number. The
	 * int-returning entries feed checkResult or are returned as they are, and the void and boolean
	 * entries carry no error code.
	 */
	private static native int n001(Object appContext);
	private static native boolean n002(Object context, String name, String pass);
	private static native void n003(Object appContext);
	private static native int n004(byte[] authData);
	private static native int n005(int size, byte[] authData);
	private static native void n006(Object appContext);
	private static native int n007(Activity act, byte[] retData, String uuid, byte[] pack, int size);
	private static native int n008(Activity act, byte[] retData, String uuid, byte[] pack, int size);
	private static native boolean n009(Activity act, byte[] retData, String uuid);
	private static native int n010(Activity activity, byte[] retData);
	private static native int n011(Service serv, byte[] retData, String name, byte[] pack, int size);
	private static native int n012(Service serv, byte[] retData, String name, byte[] pack, int size);
	private static native boolean n013(Service serv, byte[] retData, String name);
	private static native boolean n014();
	private static native int n015();
	private static native void n016(byte[] guid);
	private static native int n100(long[] ptrs, int fd);
	private static native void n101(long handle);
	private static native void n102(long devstream);
	private static native int n103(long devstream);
	private static native void n104(long devstream, boolean func);
	private static native void n105(long devstream, byte[] retData, String uuid, Object func);
	private static native void n106(long devstream, int level);
	private static native void n107(long devstream, boolean mode, int area);
	private static native int n108(long devstream, int[] values);
	private static native void n109(long devstream, int timeoutMs);
	private static native int n200(int srcFourCC, int width, int height, int inStride, byte[] inData, int dstFourCC, int outStride, byte[] outBuf);
	private static native int n201(int srcFourCC, int width, int height, int inStride, byte[] inData, int dstFourCC, int outStride, int outSize, long outAddr);
	private static native int n202(int srcFourCC, int width, int height, int inStride, int inSize, long inAddr, int dstFourCC, int outStride, byte[] outBuf);
	private static native int n203(int width, int height, int frameSize, byte[] inData, int outStride, boolean inverseX, boolean inverseY, byte[] outBuf, int[] jpegErr);
	private static native boolean n204();
	private static native int n205(int width, int height, int inStride, int pixelWidth, byte[] inData, int dstOffset, int divisor, int outStride, byte[] outBuf);
	private static native int n206(int width, int height, int inStride, int pixelWidth, byte[] inData, int dstOffset, int divisor, int outStride, long outAddr);
	private static native int n207(int width, int height, int inStride, int pixelWidth, long inAddr, int dstOffset, int divisor, int outStride, byte[] outBuf);
	private static native int n500(long[] ptrs, long devstream, int interfaceNum);
	private static native void n501(long nativeStream);
	private static native int n502(long nativeStream, int payloadType, int settingNum, int frameWidth, int frameHeight, int imageWidth, int imageHeight, int interval, boolean decoding);
	private static native void n503(long nativeStream);
	private static native int n504(long nativeStream, byte[] data);
	private static native int n505(long nativeStream);
	private static native int n506(long nativeStream);
	private static native int n507(long nativeStream, long unitID, long ctrlID, long value);
	private static native int n508(long nativeStream, long unitID, long ctrlID, long[] buffer);
	private static native int n509(long nativeStream, long unitID, long ctrlID, int[] buffer);
	private static native int n510(long nativeStream, byte[] data);
	private static native int n511(long nativeStream, byte[] buffer);
	private static native int n512(long nativeStream, byte[] frameBuf);
	private static native void n513(long nativeStream, boolean active);
	private static native int n514(long nativeStream, int payloadType, int frameWidth, int frameHeight, int imageWidth, int imageHeight, boolean decoding, boolean useSTI);
	private static native int n515(long nativeStream, int type);
	private static native int n516(long nativeStream, byte[] outBuf);
	private static native void n517(long nativeStream);
	private static native int n518(long nativeStream, byte[] data);
	private static native int n519(long nativeStream, byte[] data);
	private static native void n520(long nativeStream, int frameRate);
	private static native void n521(long nativeStream, boolean flip);
	private static native void n522(long nativeStream, boolean mirror);
	private static native int n523(long nativeStream);
	private static native int n524(long nativeStream, int unitID, int ctrlID);
	private static native int n525(long nativeStream, boolean swap);
	private static native int n526(long nativeStream, boolean swap);
	private static native void n527(long nativeStream, int[] values);
	private static native void n528(long nativeStream, int level);
	private static native void n529(long nativeStream1, long nativeStream2);
	private static native void n530(long nativeStream1, long nativeStream2);
	private static native void n531(long nativeStream, int width, int height, int stride);
	private static native void n532(long nativeStream, int scaleFactor);
	private static native int n533(long nativeStream, int[] viewArea);
	private static native int n534(long nativeStream, int numRects, int[] rectData);
	private static native int n535(long nativeStream, int propID);
	private static native void n536(long nativeStream, int imageCount);
	private static native int n537(long nativeStream, long unitID, long ctrlID, byte[] cmdData, int cmdSize);
	private static native int n538(long nativeStream, long unitID, long ctrlID, byte[] cmdData, int cmdSize);
	private static native int n539(long nativeStream, int mode, boolean enable);
	private static native int n600(long[] ptrs, long devstream, int endpointNum);
	private static native void n601(long nativeStream);
	private static native int n602(long nativeStream);
	private static native int n603(long nativeStream, int direction, int frequency);
	private static native void n604(long nativeStream, int level);
	private static native int n605(long nativeStream, byte[] data);
	private static native int n606(long nativeStream, byte[] data);
	private static native int n607(long nativeStream, byte[] data);
	private static native int n608(long nativeStream, long unitID, long ctrlID, long value);
	private static native int n609(long nativeStream, long unitID, long ctrlID, long[] arr);
	private static native int n610(long nativeStream, byte[] cmdData, int size);
	private static native void n611(long nativeStream, int value);
	private static native void n612(long nativeStream, boolean focus);
	private static native void n613(long nativeStream, boolean light);
	private static native void n614(long nativeStream, int threshold);
	private static native int n700(long[] ptrs, long uvcFunc, long micFunc, int flags);
	private static native void n701(long nativeMediapipe);
	private static native int n702(long nativeMediapipe, String fileName);
	private static native int n703(long nativeMediapipe);
	private static native void n704(long nativeMediapipe);
	private static native void n705(long nativeMediapipe, int frameRate);
	private static native void n706(long nativeMediapipe, int bitRate);
	private static native int n800(long[] ptrs, long uvcFunc, long micFunc, int flags);
	private static native void n801(long nativeMediapipe);
	private static native int n802(long nativeMediapipe);
	private static native void n803(long nativeMediapipe);
	private static native void n804(long nativeMediapipe, int frameRate);
	private static native void n805(long nativeMediapipe, int bitRate);
	private static native int n806(long nativeMediapipe, byte[] data, int maxSize, int[] headerSize);
	private static native int n807(long nativeMediapipe, byte[] data, int maxSize, int[] headerSize);
	private static native int n900(long[] ptrs);
	private static native void n901(long nativeSession);
	private static native void n902(long nativeSession, boolean enable);
	private static native int n903(long nativeSession, int frameBufferSize, int frequency, int channels, int subSampling);
	private static native int n904(long nativeSession, byte[] data, int size);
}
