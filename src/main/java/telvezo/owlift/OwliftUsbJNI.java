/*
 * Loads the native owlift library once, when the class is first used, choosing the build by
 * Android release, and gives the package static wrappers over the native entry points. Most
 * wrappers take the native handle as their first argument; createConverter and magnify take none,
 * and initDevice takes an array. The class is final with a private constructor, so it is used only
 * through these static calls.
 */
package telvezo.owlift;

import android.os.Build;

/**
 * These are static wrappers over the native calls. Calls that return a status pass it through
 * mapNativeError; initDevice, getTempDivisor, getDataOffset and getThreshold return the raw native
 * value.
 */
final class OwliftUsbJNI {

	private static final int[] ERROR_CODES = {0, 1000, 2, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
			1000, 1000, 1000, 18, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};

	static {
		String vlib= null;
		boolean newerOs = false;
		try {
			final String[] vs = Build.VERSION.RELEASE.split("\\.");
			int v;
			switch (vs.length) {
				// With two parts, the major number is weighted by 100 and the minor by 10, so 4.4
				// gives 440; with three parts the patch is added, so 4.4.2 gives 442.
				case 2: v = Integer.parseInt(vs[0])*100 + Integer.parseInt(vs[1])*10; break;
				case 3: v = Integer.parseInt(vs[0])*100 + Integer.parseInt(vs[1])*10 + Integer.parseInt(vs[2]); break;
				// Any other number of parts counts as 400.
				default: v = 400;
			}
			if (v < 700) {
				// Releases below 4.0, such as 2.3.3 (233), load the 310 build, and releases from
				// 4.0 up to below 7.0 load the 400 build.
				vlib = v >= 400 ? "400" : "310";
			} else {
				newerOs = true;
			}
		} catch (Throwable t) {
			// A release part that is not a number lands here and selects the 400 build; newerOs
			// stays false, so the helper libraries are not loaded.
			vlib = "400";
		}
		// from 7.0 on, the bundled C++ libraries are loaded first
		if (newerOs) {
			vlib = "400";
			// A failure to load either helper library is ignored, and loading goes on.
			try {
				System.loadLibrary("iftc++");
				System.loadLibrary("iftcutils");
			} catch (Throwable t) {
			}
		}
		// If this load fails, the class cannot initialize, and every wrapper call fails.
		System.loadLibrary("owliftusb" + vlib);
	}

	private static int mapNativeError(int nativeErr) {
		// Zero, negatives and values past the 30-entry table pass through unchanged; in-range
		// codes are looked up, so 2 stays 2, 18 stays 18, 5 becomes 1000 and 30 passes through as
		// is.
		return nativeErr != 0 && nativeErr >= 0 && nativeErr < ERROR_CODES.length ?
				ERROR_CODES[nativeErr] : nativeErr;
	}

	private OwliftUsbJNI() {
	}

	static int initDevice(long[] ptrs, int vid, int pid, int w, int h) {
		return n000(ptrs, vid, pid, w, h);
	}

	static void release(long ptr) {
		n001(ptr);
	}

	static void readHeader(long ptr, byte[] buf, int sz) {
		n002(ptr, buf, sz);
	}

	static int readTempTable(long ptr, byte[] dst, int sz) {
		return mapNativeError(n003(ptr, dst, sz));
	}

	static int convert(long ptr, int sdw, byte[] src, int ddw, byte[] dst, int dstBufLen, int decodeType, int convtype) {
		return mapNativeError(n004(ptr, sdw, src, ddw, dst, dstBufLen, decodeType, convtype));
	}

	static void setRange(long ptr, int min, int max) {
		n005(ptr, min, max);
	}

	static int getState(long ptr) {
		return mapNativeError(n006(ptr));
	}

	static int getFrameHeight(long ptr) {
		return mapNativeError(n007(ptr));
	}

	static void setFileDescriptor(long ptr, int fd) {
		n008(ptr, fd);
	}

	static void stop(long ptr) {
		n009(ptr);
	}

	static boolean isRunning(long ptr) {
		return n010(ptr);
	}

	static void setEnabled(long ptr, boolean enable) {
		n011(ptr, enable);
	}

	static int getThreshold(long ptr) {
		return n012(ptr);
	}

	static void setThreshold(long ptr, int threshold) {
		n013(ptr, threshold);
	}

	static boolean isEnabled(long ptr) {
		return n014(ptr);
	}

	static void setOptionEnabled(long ptr, boolean enable) {
		n015(ptr, enable);
	}

	static long queryStatus(long ptr) {
		return n016(ptr);
	}

	static int configure(long ptr, long cfg) {
		return mapNativeError(n017(ptr, cfg));
	}

	static int writeCommand(long ptr, int mdl, int cmd, int[] d, int sz) {
		return mapNativeError(n018(ptr, mdl, cmd, d, sz));
	}

	static int readCommand(long ptr, int mdl, int cmd, int[] d, int sz) {
		return mapNativeError(n019(ptr, mdl, cmd, d, sz));
	}

	static int getCommandValue(long ptr, int mdl, int cmd) {
		return mapNativeError(n020(ptr, mdl, cmd));
	}

	static int getTempDivisor(long ptr) {
		return n021(ptr);
	}

	static int getDataOffset(long ptr) {
		return n022(ptr);
	}

	static long createConverter(int type) {
		return n100(type);
	}

	static int magnify(int w, int h, int sdw, int ddw, int magnifySize, byte[] src, int srcLen, byte[] dst, int dstLen) {
		return mapNativeError(n101(w, h, sdw, ddw, magnifySize, src, srcLen, dst, dstLen));
	}

	private static native int n000(long[] ptrs, int vid, int pid, int w, int h);
	private static native void n001(long ptr);
	private static native void n002(long ptr, byte[] buf, int sz);
	private static native int n003(long ptr, byte[] dst, int sz);
	private static native int n004(long ptr, int sdw, byte[] src, int ddw, byte[] dst, int dstBufLen, int decodeType, int convtype);
	private static native void n005(long ptr, int min, int max);

	private static native int n006(long ptr);
	private static native int n007(long ptr);
	private static native void n008(long ptr, int fd);
    private static native void n009(long ptr);
	private static native boolean n010(long ptr);
	private static native void n011(long ptr, boolean enable);
	private static native int n012(long ptr);
	private static native void n013(long ptr, int threshold);
	private static native boolean n014(long ptr);
	private static native void n015(long ptr, boolean enable);
	private static native long n016(long ptr);
	private static native int n017(long ptr, long cfg);
	private static native int n018(long ptr, int mdl, int cmd, int[] d, int sz);
	private static native int n019(long ptr, int mdl, int cmd, int[] d, int sz);
	private static native int n020(long ptr, int mdl, int cmd);
	private static native int n021(long ptr);
	private static native int n022(long ptr);
	private static native long n100(int type);
	private static native int n101(int w, int h, int sdw, int ddw, int magnifySize, byte[] src, int srcLen, byte[] dst, int dstLen);
}
