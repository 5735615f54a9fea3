/*
 * Magnifies a frame by calling the native magnify with a fixed factor of three and the full
 * lengths of both arrays; it returns the native result as given.
 */
package telvezo.owlift;

/**
 * Enlarges a thermal frame three times in each direction for display.
 */
public final class ThermalMagnifier {
	private static final int MAGNIFY_FACTOR = 3;

	private ThermalMagnifier() {
	}

	/**
	 * Returns 0 on success, otherwise the mapped native error.
	 */
	public static int magnify(int width, int height, int srcStride, int dstStride, byte[] src, byte[] dst) {
		return OwliftUsbJNI.magnify(width, height, srcStride, dstStride, MAGNIFY_FACTOR, src, src.length, dst, dst.length);
	}
}
