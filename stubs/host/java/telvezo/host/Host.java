package telvezo.host;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import telvezo.trial.usbcamera.R;

/**
 * What the host device gives the app beside the camera: the media information of the click sound,
 * so that MediaPlayer.create finds it.
 */
public final class Host {
	private static final int CLICK_MILLIS = 40;

	private Host() {
	}

	public static void prepare() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.MediaInfo click = new ShadowMediaPlayer.MediaInfo(CLICK_MILLIS, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.valueOf(R.raw.camera_click)), click);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.camera_click)), click);
	}
}
