/*
 * Replaces the native methods of telvezo.usb.UsbJNI under Robolectric, keeping all state in static
 * fields guarded by the class lock, so reset must run between tests to drop handles, control
 * values, stream settings and recorded commands. A device handle is DEVICE plus the camera index
 * CameraPlug gives for the file descriptor, and each opened function gets a new handle mapped to a
 * Stream holding that index. Frame reads lock the Stream itself: n502 sets the format and first
 * frame time, n504 waits on it until then, and n517 marks it stopped and wakes the read.
 */
package telvezo.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native USB driver behind telvezo.usb.UsbJNI, playing the plugged UVC cameras:
 * a device handle per camera (told apart by the connection's file descriptor) and stream handles,
 * a control descriptor (input terminal with zoom and focus, processing unit with picture controls,
 * values kept per camera and read back), MJPEG and uncompressed formats at 640x480 and 1280x720,
 * 30 fps, and frames drawn from a moving test pattern, red-tinted on the second camera. Also does
 * the driver's colour conversion and JPEG decoding for real. The cameras have the scan feature
 * (scan range and adjacent scan, stabilization, face detection), and a CellWatch camera has an
 * extension unit with a request control; the commands these receive are kept.
 */
@Implements(className = "telvezo.usb.UsbJNI", isInAndroidSdk = false)
public class ShadowUsbJNI {
	static final int MJPEG = 2, UNCOMPRESSED = 1, YUY2 = 1;
	private static final int STOPPED = 13, INVALID_VALUE = 18, DECODE_ERROR = 17;
	private static final int GET = 1, SET = 2;
	private static final int INPUT_TERMINAL = 2, PROCESSING_UNIT = 5, EXTENSION_UNIT = 6;
	private static final byte[] CELLWATCH_GUID = {
		0x08, 0x1B, (byte) 0xD7, 0x02, 0x53, 0x15, 0x5C, 0x45,
		(byte) 0xB6, 0x71, 0x3B, (byte) 0xFE, 0x0B, 0x1B, (byte) 0xDE, 0x42
	};
	private static final int RGB565 = 1, YUV420P = 20, YUV420SP = 21;
	private static final long DEVICE = 0x1000;
	private static final int[][] SIZES = {{640, 480}, {1280, 720}};
	private static final int INTERVAL = 333333;

	/** Control: unit, selector, min, max, default. */
	private static final int[][] CONTROLS = {
		{INPUT_TERMINAL, 11, 0, 500, 0},     // zoom absolute
		{INPUT_TERMINAL, 6, 0, 255, 68},     // focus absolute
		{INPUT_TERMINAL, 8, 0, 1, 1},        // focus auto
		{PROCESSING_UNIT, 2, -64, 64, 0},    // brightness
		{PROCESSING_UNIT, 3, 0, 100, 50},    // contrast
		{PROCESSING_UNIT, 7, 0, 100, 64},    // saturation
		{PROCESSING_UNIT, 8, 0, 7, 3},       // sharpness
		{PROCESSING_UNIT, 9, 100, 300, 100}, // gamma
		{PROCESSING_UNIT, 5, 0, 2, 1},       // power line frequency
		{EXTENSION_UNIT, 1, 0, 255, 0},      // CellWatch request
	};

	private static final Map<Long, Stream> streams = new HashMap<Long, Stream>();
	private static final Map<Long, Long> controlValues = new HashMap<Long, Long>();
	private static long nextHandle = 0x2000;
	private static byte[] streamSettings = new byte[64];
	private static final List<String> commands = new ArrayList<String>();

	/** The state of one opened function: its camera, format, flips and frame counter. */
	static final class Stream {
		int camera, payload, encoding, width, height, txWidth, txHeight, interval, stillWidth, stillHeight, stillTxWidth;
		boolean decoding, flip, mirror, stopped, stillDecoding;
		long frames, nextFrameAt;
	}

	/** Forgets every handle and value, as after unplugging the camera. */
	public static synchronized void reset() {
		streams.clear();
		controlValues.clear();
		streamSettings = new byte[64];
		commands.clear();
	}

	/** The commands the cameras received, oldest first. */
	public static synchronized List<String> commands() {
		return new ArrayList<String>(commands);
	}

	private static synchronized int command(String command) {
		commands.add(command);
		return 0;
	}

	/** The mirror (left/right) and flip (up/down) of the frames of the streaming function. */
	public static synchronized boolean[] frameFlips() {
		for (Stream s : streams.values()) {
			if (s.width > 0 && !s.stopped) {
				return new boolean[] {s.mirror, s.flip};
			}
		}
		return null;
	}

	static synchronized Stream stream(long handle) {
		return streams.get(handle);
	}

	@Implementation
	protected static int n001(Object context) {
		return 0;
	}

	@Implementation
	protected static boolean n002(Object context, String name, String pass) {
		return false;
	}

	@Implementation
	protected static synchronized int n004(byte[] data) {
		System.arraycopy(streamSettings, 0, data, 0, Math.min(data.length, streamSettings.length));
		return 0;
	}

	@Implementation
	protected static synchronized int n005(int size, byte[] data) {
		System.arraycopy(data, 0, streamSettings, 0, Math.min(size, streamSettings.length));
		return 0;
	}

	@Implementation
	protected static boolean n204() {
		return true;
	}

	@Implementation
	protected static int n100(long[] ptrs, int fd) {
		ptrs[0] = DEVICE + CameraPlug.camera(fd);
		return 0;
	}

	@Implementation
	protected static synchronized int n500(long[] ptrs, long device, int interfaceNum) {
		ptrs[0] = nextHandle++;
		Stream s = new Stream();
		s.camera = (int) (device - DEVICE);
		streams.put(ptrs[0], s);
		return 0;
	}

	@Implementation
	protected static synchronized void n501(long handle) {
		streams.remove(handle);
	}

	@Implementation
	protected static int n502(long handle, int payload, int encoding, int w, int h, int txw, int txh, int interval, boolean decoding) {
		Stream s = stream(handle);
		if (s == null || w <= 0 || h <= 0 || txw < w || txh < h) {
			return INVALID_VALUE;
		}
		synchronized (s) {
			s.payload = payload;
			s.encoding = encoding == 0 ? YUY2 : encoding;
			s.width = w;
			s.height = h;
			s.txWidth = txw;
			s.txHeight = txh;
			s.interval = interval > 0 ? interval : INTERVAL;
			s.decoding = decoding;
			s.stopped = false;
			s.nextFrameAt = System.nanoTime();
		}
		return 0;
	}

	/** Waits for the next frame time, then writes the frame; a stop wakes it with STOPPED. */
	@Implementation
	protected static int n504(long handle, byte[] data) throws InterruptedException {
		Stream s = stream(handle);
		if (s == null) {
			return -STOPPED;
		}
		synchronized (s) {
			long wait;
			while (!s.stopped && (wait = s.nextFrameAt - System.nanoTime()) > 0) {
				s.wait(wait / 1000000, (int) (wait % 1000000));
			}
			if (s.stopped) {
				return -STOPPED;
			}
			s.nextFrameAt += s.interval * 100L;
			return frame(s, data, s.width, s.height, s.txWidth, s.decoding);
		}
	}

	/** The still format, taken by the next still read. */
	@Implementation
	protected static int n514(long handle, int payload, int w, int h, int txw, int txh, boolean decoding, boolean sti) {
		Stream s = stream(handle);
		synchronized (s) {
			s.stillWidth = w;
			s.stillHeight = h;
			s.stillTxWidth = txw;
			s.stillDecoding = decoding;
		}
		return 0;
	}

	@Implementation
	protected static int n516(long handle, byte[] data) {
		Stream s = stream(handle);
		synchronized (s) {
			return frame(s, data, s.stillWidth, s.stillHeight, s.stillTxWidth, s.stillDecoding);
		}
	}

	@Implementation
	protected static void n517(long handle) {
		Stream s = stream(handle);
		if (s != null) {
			synchronized (s) {
				s.stopped = true;
				s.notifyAll();
			}
		}
	}

	@Implementation
	protected static int n505(long handle) {
		Stream s = stream(handle);
		return s == null ? 0 : s.encoding;
	}

	@Implementation
	protected static boolean n515(long handle, int payload) {
		return payload == MJPEG;
	}

	@Implementation
	protected static void n521(long handle, boolean flip) {
		stream(handle).flip = flip;
	}

	@Implementation
	protected static void n522(long handle, boolean mirror) {
		stream(handle).mirror = mirror;
	}

	/** The unit and control descriptor. */
	@Implementation
	protected static int n510(long handle, byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int[] units = CameraPlug.isCellWatch() ? new int[] {INPUT_TERMINAL, PROCESSING_UNIT, EXTENSION_UNIT}
				: new int[] {INPUT_TERMINAL, PROCESSING_UNIT};
		b.put((byte) units.length);
		for (int unit : units) {
			b.putInt(unit).put((byte) unit).put(unit == EXTENSION_UNIT ? CELLWATCH_GUID : new byte[16]);
			int count = 0;
			for (int[] c : CONTROLS) {
				count += c[0] == unit ? 1 : 0;
			}
			b.putShort((short) count);
			for (int[] c : CONTROLS) {
				if (c[0] == unit) {
					b.putInt(c[1]).put((byte) c[1]).put((byte) 2).put((byte) (GET | SET));
					b.putLong(c[2]).putLong(c[3]).putLong(1).putLong(c[4]);
					b.put((byte) 0).put((byte) 0).put((byte) 0);
				}
			}
		}
		return 0;
	}

	private static void putFormats(ByteBuffer b) {
		b.putShort((short) (SIZES.length * 2));
		for (int payload : new int[] {MJPEG, UNCOMPRESSED}) {
			for (int[] size : SIZES) {
				b.put((byte) payload).put((byte) (payload == MJPEG ? 0 : YUY2));
				b.putShort((short) size[0]).putShort((short) size[1]).putInt(INTERVAL);
			}
		}
	}

	@Implementation
	protected static int n511(long handle, byte[] data) {
		putFormats(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
		return 0;
	}

	@Implementation
	protected static int n518(long handle, byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 1);
		putFormats(b);
		b.put((byte) 0);
		return 0;
	}

	@Implementation
	protected static int n519(long handle, byte[] data) {
		return n518(handle, data);
	}

	private static int[] control(long unit, long selector) {
		for (int[] c : CONTROLS) {
			if (c[0] == unit && c[1] == selector) {
				return c;
			}
		}
		return null;
	}

	private static long controlKey(long handle, long unit, long selector) {
		return (long) stream(handle).camera << 32 | unit << 16 | selector;
	}

	/** Control values are kept per camera, unit and selector; out-of-range values are refused. */
	@Implementation
	protected static synchronized int n507(long handle, long unit, long selector, long value) {
		int[] c = control(unit, selector);
		if (c == null || value < c[2] || value > c[3]) {
			return INVALID_VALUE;
		}
		controlValues.put(controlKey(handle, unit, selector), value);
		return 0;
	}

	@Implementation
	protected static synchronized int n508(long handle, long unit, long selector, long[] out) {
		int[] c = control(unit, selector);
		if (c == null) {
			return INVALID_VALUE;
		}
		Long v = controlValues.get(controlKey(handle, unit, selector));
		out[0] = v != null ? v : c[4];
		return 0;
	}

	@Implementation
	protected static int n509(long handle, long unit, long selector, int[] out) {
		out[0] = control(unit, selector) == null ? 0 : GET | SET;
		return 0;
	}

	@Implementation
	protected static int n524(long handle, int scanRange, int adjacentScan) {
		return command("scan range " + scanRange + ", adjacent scan " + adjacentScan);
	}

	@Implementation
	protected static int n525(long handle, boolean on) {
		return command("stabilization " + (on ? "on" : "off"));
	}

	@Implementation
	protected static int n526(long handle, boolean on) {
		return command("face detection " + (on ? "on" : "off"));
	}

	@Implementation
	protected static int n537(long handle, long unit, long selector, byte[] data, int size) {
		StringBuilder bytes = new StringBuilder();
		for (int i = 0; i < size; i++) {
			bytes.append(String.format(" %02x", data[i]));
		}
		return command("unit " + unit + " control " + selector + ":" + bytes);
	}

	/** Colour conversion from RGB565 to YUV 4:2:0, planar or semi-planar. */
	@Implementation
	protected static int n200(int src, int w, int h, int inStride, byte[] in, int dst, int outStride, byte[] out) {
		if (src != RGB565 || (dst != YUV420P && dst != YUV420SP)) {
			return INVALID_VALUE;
		}
		int ySize = outStride * h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = (y * inStride + x) * 2;
				int p = (in[i] & 0xFF) | (in[i + 1] & 0xFF) << 8;
				int r = (p >> 11 & 0x1F) << 3, g = (p >> 5 & 0x3F) << 2, bl = (p & 0x1F) << 3;
				out[y * outStride + x] = (byte) ((66 * r + 129 * g + 25 * bl + 128 >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					int u = (-38 * r - 74 * g + 112 * bl + 128 >> 8) + 128;
					int v = (112 * r - 94 * g - 18 * bl + 128 >> 8) + 128;
					int c = (y / 2) * (outStride / 2) + x / 2;
					if (dst == YUV420P) {
						out[ySize + c] = (byte) u;
						out[ySize + ySize / 4 + c] = (byte) v;
					} else {
						out[ySize + (y / 2) * outStride + x] = (byte) u;
						out[ySize + (y / 2) * outStride + x + 1] = (byte) v;
					}
				}
			}
		}
		return 0;
	}

	/** JPEG decoding to RGB565 at the output stride, with the requested flips. */
	@Implementation
	protected static int n203(int w, int h, int size, byte[] in, int outStride, boolean inverseX, boolean inverseY, byte[] out, int[] err) {
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(in, 0, size));
		} catch (IOException e) {
			img = null;
		}
		if (img == null || img.getWidth() < w || img.getHeight() < h) {
			err[0] = 1;
			return 28;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(inverseX ? w - 1 - x : x, inverseY ? h - 1 - y : y);
				putRgb565(out, (y * outStride + x) * 2, rgb);
			}
		}
		err[0] = 0;
		return 0;
	}

	private static void putRgb565(byte[] out, int i, int rgb) {
		int p = (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F);
		out[i] = (byte) p;
		out[i + 1] = (byte) (p >> 8);
	}

	/**
	 * The test pattern: eight colour bars that move one step each frame, with the frame count in a
	 * box; the second camera's red channel is full.
	 */
	static int pattern(Stream s, int w, int h, int x, int y) {
		return s.camera == 1 ? bars(s, w, h, x, y) | 0xFF0000 : bars(s, w, h, x, y);
	}

	private static int bars(Stream s, int w, int h, int x, int y) {
		int sx = s.mirror ? w - 1 - x : x;
		int sy = s.flip ? h - 1 - y : y;
		if (sy < h / 8 && sx < w / 4) {
			return ((s.frames >> (sx * 16 / w)) & 1) != 0 ? 0xFFFFFF : 0x202020;
		}
		int bar = (int) ((sx * 8 / w + s.frames / 4) % 8);
		int shade = 255 - sy * 128 / h;
		return ((bar & 4) != 0 ? shade << 16 : 0) | ((bar & 2) != 0 ? shade << 8 : 0) | ((bar & 1) != 0 ? shade : 0);
	}

	private static int frame(Stream s, byte[] data, int w, int h, int txw, boolean decoding) {
		s.frames++;
		if (decoding) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					putRgb565(data, (y * txw + x) * 2, pattern(s, w, h, x, y));
				}
			}
			return txw * h * 2;
		}
		if (s.payload == MJPEG) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					img.setRGB(x, y, pattern(s, w, h, x, y));
				}
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "jpg", jpeg);
			} catch (IOException e) {
				return -DECODE_ERROR;
			}
			int n = Math.min(jpeg.size(), data.length);
			System.arraycopy(jpeg.toByteArray(), 0, data, 0, n);
			return n;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x += 2) {
				int a = pattern(s, w, h, x, y), b = pattern(s, w, h, x + 1, y);
				int i = (y * w + x) * 2;
				data[i] = (byte) luma(a);
				data[i + 1] = (byte) 128;
				data[i + 2] = (byte) luma(b);
				data[i + 3] = (byte) 128;
			}
		}
		return w * h * 2;
	}

	private static int luma(int rgb) {
		return (66 * (rgb >> 16 & 0xFF) + 129 * (rgb >> 8 & 0xFF) + 25 * (rgb & 0xFF) + 128 >> 8) + 16;
	}
}
