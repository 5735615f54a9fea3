/*
 * Handles count up from 0x3000. Each n003 call bumps one shared counter, moving the spot a column
 * and wrapping at 80, and n101 returns 18 when either buffer is too small.
 */
package telvezo.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native thermal-camera driver behind telvezo.owlift.OwliftUsbJNI: session
 * handles, 80x60 temperature frames (kelvin in hundredths, a warm spot that moves) and the
 * display magnify.
 */
@Implements(className = "telvezo.owlift.OwliftUsbJNI", isInAndroidSdk = false)
public class ShadowOwliftUsbJNI {
	private static final int WIDTH = 80, HEIGHT = 60, TEMP_DIVISOR = 100;
	private static long nextHandle = 0x3000;
	private static int frames;

	@Implementation
	protected static synchronized int n000(long[] ptrs, int vid, int pid, int w, int h) {
		ptrs[0] = nextHandle++;
		return 0;
	}

	/** One frame of two-byte temperatures, low byte first: 20 C with a 40 C spot. */
	@Implementation
	protected static synchronized int n003(long ptr, byte[] dst, int size) {
		frames++;
		int spotX = frames % WIDTH, spotY = HEIGHT / 2;
		int n = Math.min(size, WIDTH * HEIGHT * 2);
		for (int i = 0; i + 1 < n; i += 2) {
			int x = (i / 2) % WIDTH, y = (i / 2) / WIDTH;
			int t = Math.abs(x - spotX) < 3 && Math.abs(y - spotY) < 3 ? 31315 : 29315;
			dst[i] = (byte) t;
			dst[i + 1] = (byte) (t >> 8);
		}
		return n;
	}

	@Implementation
	protected static int n021(long ptr) {
		return TEMP_DIVISOR;
	}

	/** Enlarges each two-byte pixel into a factor x factor block. */
	@Implementation
	protected static int n101(int w, int h, int srcStride, int dstStride, int factor, byte[] src, int srcLen, byte[] dst, int dstLen) {
		if ((h - 1) * srcStride * 2 + w * 2 > srcLen || (h * factor - 1) * dstStride * factor * 2 + w * factor * 2 > dstLen) {
			return 18;
		}
		for (int y = 0; y < h * factor; y++) {
			for (int x = 0; x < w * factor; x++) {
				int s = ((y / factor) * srcStride + x / factor) * 2, d = (y * dstStride * factor + x) * 2;
				dst[d] = src[s];
				dst[d + 1] = src[s + 1];
			}
		}
		return 0;
	}
}
