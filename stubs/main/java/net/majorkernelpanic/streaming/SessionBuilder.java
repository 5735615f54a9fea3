package net.majorkernelpanic.streaming;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

/**
 * Stand-in for the streaming library's session builder: one shared session setting that the RTSP
 * server stand-in reads when a client asks for the stream, plus the encoder look-ups.
 */
public class SessionBuilder {
	public static final int AUDIO_NONE = 0;
	public static final int AUDIO_AAC = 5;
	public static final int VIDEO_H264 = 1;

	private static final SessionBuilder INSTANCE = new SessionBuilder();

	private static final int[] YUV420_FORMATS = {
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
		MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
	};

	private VideoQuality videoQuality;
	private AudioQuality audioQuality;
	private VideoStream.Callback callback;
	private int videoEncoder;
	private int audioEncoder;

	public static SessionBuilder getInstance() {
		return INSTANCE;
	}

	/**
	 * The first encoder for the MIME type, or null when there is none.
	 */
	public static MediaCodecInfo findEncoder(String mimeType) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder()) {
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(mimeType)) {
						return info;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The first YUV 4:2:0 input format the encoder takes, or -1.
	 */
	public static int findColorFormat(MediaCodecInfo info, String mimeType) {
		for (int format : info.getCapabilitiesForType(mimeType).colorFormats) {
			for (int yuv : YUV420_FORMATS) {
				if (format == yuv) {
					return format;
				}
			}
		}
		return -1;
	}

	public synchronized SessionBuilder setVideoQuality(VideoQuality quality) {
		videoQuality = quality;
		return this;
	}

	public synchronized SessionBuilder setAudioQuality(AudioQuality quality) {
		audioQuality = quality;
		return this;
	}

	public synchronized SessionBuilder setCallback(VideoStream.Callback callback) {
		this.callback = callback;
		return this;
	}

	/** The audio encoder: AUDIO_AAC or AUDIO_NONE. */
	public synchronized SessionBuilder setAudioEncoder(int encoder) {
		audioEncoder = encoder;
		return this;
	}

	/*
	 * b, c, the encoder's colour format and the audio source steer the real library's encoding;
	 * the stand-in encodes nothing, so it takes them and keeps none.
	 */
	public SessionBuilder b(int value) {
		return this;
	}

	public SessionBuilder c(int value) {
		return this;
	}

	public SessionBuilder setColorFormat(int format) {
		return this;
	}

	/** The video encoder: VIDEO_H264. */
	public synchronized SessionBuilder setVideoEncoder(int encoder) {
		videoEncoder = encoder;
		return this;
	}

	public SessionBuilder setAudioSource(int source) {
		return this;
	}

	public synchronized VideoStream.Callback getCallback() {
		return callback;
	}

	/**
	 * The session description a DESCRIBE answers with.
	 */
	public synchronized String getSessionDescription(String host) {
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\no=- 0 0 IN IP4 ").append(host).append("\r\ns=Unnamed\r\n");
		sb.append("c=IN IP4 ").append(host).append("\r\nt=0 0\r\n");
		// The streaming library's own track descriptions also carry an a=fmtp line (the H.264
		// parameter sets, the AAC config) and give the destination port in the m= line; this stub
		// writes no a=fmtp line and always port 0.
		if (videoEncoder != 0 && videoQuality != null) {
			sb.append("m=video 0 RTP/AVP 96\r\nb=AS:").append(videoQuality.bitRate / 1000).append("\r\n");
			sb.append("a=rtpmap:96 H264/90000\r\n");
			sb.append("a=framesize:96 ").append(videoQuality.width).append('-').append(videoQuality.height).append("\r\n");
			sb.append("a=framerate:").append(videoQuality.frameRate).append("\r\n");
			sb.append("a=control:trackID=1\r\n");
		}
		if (audioEncoder == AUDIO_AAC && audioQuality != null) {
			sb.append("m=audio 0 RTP/AVP 97\r\nb=AS:").append(audioQuality.bitRate / 1000).append("\r\n");
			sb.append("a=rtpmap:97 mpeg4-generic/").append(audioQuality.samplingRate).append('/').append(audioQuality.channels).append("\r\n");
			sb.append("a=control:trackID=0\r\n");
		}
		return sb.toString();
	}
}
