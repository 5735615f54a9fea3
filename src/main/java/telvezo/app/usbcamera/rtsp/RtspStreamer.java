/*
 * Streams USB camera frames over RTSP. start picks the conversion that matches the AVC encoder's
 * input color format, sizes a YUV buffer, configures the shared SessionBuilder and starts an
 * RtspServer on the clamped port. pushFrame then converts each camera frame into that buffer and
 * hands it to the encoder held by StreamCallback, which holds one only between its onStarted and
 * onStopped calls. start, stop and pushFrame are synchronized, so a frame push cannot interleave
 * with setup or teardown of the shared yuvBuffer, streamHolder and server. stop must follow a
 * successful start, because it calls server directly. Port, bitrate and the audio flag are read
 * only in start, so changing them takes effect at the next start.
 */
package telvezo.app.usbcamera.rtsp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;

import telvezo.app.usbcamera.UsbCameraController;
import telvezo.usb.UsbException;
import telvezo.usb.UsbUtils;
import telvezo.usb.UvcCamera;

import java.util.HashMap;

import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.rtsp.RtspServer;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

/**
 * Provide ability to publish the real-time media stream over RTSP.
 */
public class RtspStreamer {
	public static final int DEFAULT_PORT= 11039;
	public static final int MAX_BITRATE= 5000000;
	public static final int MIN_BITRATE= 100000;

	/**
	 * Ports below 1024 are raised to it, and ports above 65535 are cut to it.
	 */
	public static final int MAX_PORT= 65535;
	public static final int MIN_PORT= 1024;

	private int frameWidth;
	private int frameHeight;
	private int texWidth;
	/**
	 * start overwrites this from the encoder's input format, and pushFrame reads it only after
	 * start has run.
	 */
	private UsbUtils.ColorConversion colorFormat= UsbUtils.ColorConversion.RGB565_TO_YUV420P;
	/**
	 * start sizes this for one YUV 4:2:0 frame, and every pushed frame reuses it.
	 */
	private byte[] yuvBuffer= null;

	private StreamCallback streamHolder= null;
	private RtspServer server= null;
	private RtspEventListener serverListener;
	private int port= DEFAULT_PORT;
	private boolean audioEnabled= true;
	private int bitrate= 2000000;

	/**
	 * Default constructor.
	 */
	public RtspStreamer() {
	}

	public void setPort(final int port) {
		// For example, 80 becomes 1024, 70000 becomes 65535 and 8080 is kept.
		this.port= (port > MAX_PORT) ? MAX_PORT : (port < MIN_PORT) ? MIN_PORT : port;
	}

	public int getPort() {
		return port;
	}

	public void setAudioEnabled(final boolean use) {
		audioEnabled= use;
	}

	public void setBitrate(final int bitrate) {
		// For example, 50000 becomes 100000, 8000000 becomes 5000000 and the 2000000 default is
		// kept.
		this.bitrate= (bitrate > MAX_BITRATE) ? MAX_BITRATE :
			(bitrate < MIN_BITRATE) ? MIN_BITRATE : bitrate;
	}

//********************************************************************************
//********************************************************************************
	@SuppressLint("NewApi")
	public synchronized boolean start(final Context context,
		final UvcCamera.UvcFormat format,
		final int w, final int h, final int texWx) {
		boolean result = false;
		// With a null context or format nothing is set up, and false is returned.
		if ((context != null) && (format != null)) {
			final String mime_type = "video/avc";
			final MediaCodecInfo codec = SessionBuilder.findEncoder(mime_type);
			// A device with no AVC encoder fails here, before any field is changed.
			if (codec == null)
				throw new IllegalStateException("Color format is invalid.");
			final int format_for_stream = SessionBuilder.findColorFormat(codec, mime_type);
			// Planar encoder input needs the YUV420P conversion and semi-planar input needs
			// YUV420SP; any other format throws, again before any field changes.
			switch (format_for_stream) {
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
					colorFormat = UsbUtils.ColorConversion.RGB565_TO_YUV420P;
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
					colorFormat = UsbUtils.ColorConversion.RGB565_TO_YUV420SP;
					break;
				default:
					throw new IllegalStateException("Color format is invalid");
			}
			this.frameWidth = w;
			this.frameHeight = h;
			this.texWidth = texWx;
			// The buffer holds a full-size luma plane plus two quarter-size chroma planes, so 640
			// by 480 gives 307200 * 3 / 2 = 460800 bytes.
			yuvBuffer = new byte[this.frameWidth * this.frameHeight * 3 / 2];
			streamHolder = new StreamCallback();
			// The frame rate is 10000000 divided by the format's interval in integer math, so an
			// interval of 333333 gives 30; an interval of 0 throws ArithmeticException.
			final VideoQuality stream_quality = new VideoQuality(this.frameWidth, this.frameHeight, 10000000/format.getInterval(), bitrate);
			final AudioQuality audio_quality = new AudioQuality(48000, 48000, 2);
			// Audio is still configured when audioEnabled is false; the flag only chooses the
			// audio encoder.
			SessionBuilder.getInstance()
				.c(6)
				.setVideoQuality(stream_quality)
				.setAudioQuality(audio_quality)
				.setColorFormat(format_for_stream)
				.setCallback(streamHolder)	// for Video
				.setVideoEncoder(SessionBuilder.VIDEO_H264).setAudioEncoder(audioEnabled? SessionBuilder.AUDIO_AAC: SessionBuilder.AUDIO_NONE).setAudioSource(findAudioSource(context)).b(1);

			// RTSPサーバーを起動
			server = new RtspServer();
			server.setPort(this.port);
			server.setEnabled(true);
			// The listener is kept in a field so that stop can remove this same instance.
			serverListener = new RtspEventListener();
			server.addCallbackListener(serverListener);
			server.start();
			// true means only that the server was started; it says nothing about whether a client
			// has connected.
			result = true;
		}
		return result;
	}

	public synchronized void stop() {
		// RTSPサーバーを停止
		server.stop();
		server.removeCallbackListener(serverListener);
		server = null;
		streamHolder = null;
		// Once yuvBuffer is cleared, each later pushFrame returns at once until start runs again.
		yuvBuffer = null;
	}

	/**
	 * push
	 * @param frame
	 */
	public synchronized void pushFrame(byte[] frame) throws UsbException {
		// This needs a successful start, because yuvBuffer and the frame size come from it; after
		// stop the frame is dropped. Each frame is converted even when no stream is attached. In
		// that case the converted frame is dropped.
		if (yuvBuffer == null) {
			return;
		}
		// A UsbException from the conversion reaches the caller, and the encoder is not fed for
		// that frame.
		UsbUtils.convertToBytes(colorFormat, frameWidth, frameHeight, texWidth, frame, frameWidth, yuvBuffer);
		VideoStream stream = null;
		if (streamHolder != null) {
			// The stream is fetched on each frame, so frames reach a client as soon as the encoder
			// reports onStarted.
			stream = streamHolder.getStream();
		}
		if (stream != null) {
			stream.pushFrame(yuvBuffer, yuvBuffer.length);
		}
	}

//********************************************************************************
//********************************************************************************
	/**
	 * Find audio source by UVC UAC or build-in microphone
	 * @param context
	 * @return MIC for UAC, else CAMCORDER for microphone
	 */
	private int findAudioSource(final Context context) {
		final UsbManager manager
			= (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// Every attached USB device is scanned; with none attached, the camcorder source is
		// chosen.
		final HashMap<String, UsbDevice> devlist = manager.getDeviceList();
		boolean found_uac = false;
		for (String key: devlist.keySet()) {
			final UsbDevice device = devlist.get(key);
			final int n = device.getInterfaceCount();
			for (int i = 0; i < n; i++) {
				final UsbInterface iface = device.getInterface(i);
				// One audio-class interface on any device is enough to choose MIC.
				if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
					found_uac = true;
					break;
				}
			}
			// This leaves the device loop as well once a match is found, since the inner break
			// ends only the interface loop.
			if (found_uac) break;
		}
		return found_uac ?
			MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER;
	}

//********************************************************************************
//********************************************************************************
	class StreamCallback implements VideoStream.Callback {
		/**
		 * This holds the encoder most recently passed to onStarted, and onStopped clears it.
		 * pushFrame feeds frames only while it is set.
		 */
		private VideoStream stream = null;

		/**
		 * The remaining callbacks are left empty; only onStarted and onStopped change state.
		 */
		@Override
		public void a(final VideoStream mediaCodec) {
		}

		@Override
		public void b(final VideoStream mediaCodec) {
		}

		@Override
		public void c(final VideoStream mediaCodec) {
		}

		@Override
		public void onStarted(final VideoStream mediaCodec) {
			stream = mediaCodec;
		}

		@Override
		public void onStopped(final VideoStream mediaCodec) {
			// This clears the stream whatever encoder is passed, even one other than the one held.
			stream = null;
		}

		@Override
		public void f(final VideoStream mediaCodec) {
		}

		public VideoStream getStream() {
			return stream;
		}
	}

//********************************************************************************
//********************************************************************************
	private class RtspEventListener implements RtspServer.CallbackListener {
		private RtspEventListener() {
		}

		@Override
		public void onError(final RtspServer server, final Exception e, final int error) {
			// Errors are printed and also shown to the user through the controller.
			e.printStackTrace();
			UsbCameraController.getInstance().showText(e.getMessage(), 1);
		}

		@Override
		public void onMessage(final RtspServer server, final int message) {
			final StringBuilder sb = new StringBuilder();
			// Start and stop messages get fixed text, and any other id is shown raw, so message 5
			// reads "RTSP Message id = 5".
			switch (message) {
			case RtspServer.MESSAGE_STREAMING_STARTED:
				sb.append("RTSP Connected");
				break;
			case RtspServer.MESSAGE_STREAMING_STOPPED:
				sb.append("RTSP disconnected");
				break;
			default:
				sb.append("RTSP Message id = " + message);
				break;
			}
			UsbCameraController.getInstance().showText(sb.toString(), 1);
		}
	}
}
