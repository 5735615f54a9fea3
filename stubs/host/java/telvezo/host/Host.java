/*
 * prepare registers the click sound's media info under both its resource-id string and its
 * android.resource URI. It adds two encoders whose process copies input straight to output, and
 * reports 1 << 20 free blocks on external storage.
 */
package telvezo.host;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import telvezo.trial.usbcamera.R;

/**
 * What the host device gives the app beside the camera: the media information of the click sound,
 * a video/avc and an audio/mp4a-latm encoder that pass their input through unchanged (the
 * device's codecs; no H.264 or AAC is made), and free space on the external storage.
 */
public final class Host {
	private static final int CLICK_MILLIS = 40;
	private static final int FREE_BLOCKS = 1 << 20;

	private Host() {
	}

	public static void prepare() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.MediaInfo click = new ShadowMediaPlayer.MediaInfo(CLICK_MILLIS, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.valueOf(R.raw.camera_click)), click);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.camera_click)), click);

		addPassThroughEncoder(MediaFormat.createVideoFormat("video/avc", 1280, 720), 1280 * 720 * 3 / 2,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		addPassThroughEncoder(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), 64 * 1024);

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
	}

	private static void addPassThroughEncoder(MediaFormat format, int bufferSize, int... colorFormats) {
		String mime = format.getString(MediaFormat.KEY_MIME);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
				.setName(mime)
				.setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(format)
						.setIsEncoder(true)
						.setColorFormats(colorFormats)
						.build())
				.build());
		ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						out.put(in);
					}
				}));
	}
}
