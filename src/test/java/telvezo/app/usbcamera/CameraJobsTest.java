/*
 * Drives the camera menu items of the running app through the inherited menu, restart and
 * waitForPreview helpers and the activity and controller fields. It checks their effects on disk,
 * in the controller, in the title, and in the commands and flip flags that ShadowUsbJNI records.
 * Picture and video checks snapshot a folder with newFiles before acting and compare it
 * afterwards, so files left by earlier runs never count. AppStart.run advances the app for a set
 * time, and runUntil advances it until a condition holds. Where a runUntil result is not asserted,
 * an assertion on the same state follows it.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.AppStart;
import telvezo.host.Host;
import telvezo.host.ShadowUsbJNI;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UvcCamera;

public class CameraJobsTest extends AppJobTest {
	@Test
	public void takePictureSavesAJpegAndTellsTheUser() {
		// The snapshot taken before the shot; newFiles compares entries by File path equality.
		List<File> before = newFiles(controller.getPictureDirectory(), ".jpg", new ArrayList<File>());
		menu(R.id.menu_take_picture);
		// The toast appears once saving ends, so waiting for it means the JPEG is complete before
		// it is read.
		AppStart.runUntil(8000, () -> ShadowToast.shownToastCount() > 0);
		List<File> files = newFiles(controller.getPictureDirectory(), ".jpg", before);
		assertEquals(1, files.size());
		// Fourteen digits match the yyyyMMddHHmmss stamp that the recording test below also
		// builds.
		assertTrue(files.get(0).getName(), files.get(0).getName().matches("usbcamera\\d{14}\\.jpg"));
		assertTrue(files.get(0).length() > 0);
		assertEquals(activity.getString(R.string.finish_takepicture, controller.getPictureDirectory()), ShadowToast.getTextOfLatestToast());
		// The shutter click may already have ended when it is checked, so both STARTED and
		// PLAYBACK_COMPLETED count as played.
		MediaPlayer click = ReflectionHelpers.getField(activity, "mediaPlayer");
		assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
				.contains(Shadows.shadowOf(click).getState()));
	}

	@Test
	public void formatItemRestartsTheStreamInThatFormat() throws Exception {
		menu(R.id.menu_mjpeg_hd2);
		// Waits until the restart has finished, that is configured and at the new width; the
		// height is checked only after that.
		assertTrue(AppStart.runUntil(8000, () -> controller.isConfigured() && controller.getCurrentFormat().getWidth() == 1280));
		waitForPreview();
		assertEquals(720, controller.getCurrentFormat().getHeight());
		List<File> before = newFiles(controller.getPictureDirectory(), ".jpg", new ArrayList<File>());
		menu(R.id.menu_take_picture);
		AppStart.runUntil(8000, () -> ShadowToast.shownToastCount() > 0);
		BitmapFactory.Options picture = new BitmapFactory.Options();
		// A bounds-only decode reads the size from the JPEG header without building a bitmap,
		// proving the saved picture has the stream's 1280×720.
		picture.inJustDecodeBounds = true;
		byte[] jpeg = Files.readAllBytes(newFiles(controller.getPictureDirectory(), ".jpg", before).get(0).toPath());
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, picture);
		assertEquals(1280, picture.outWidth);
		assertEquals(720, picture.outHeight);

		// Switching back shows that a second format change also works and that the payload stays
		// MJPEG.
		menu(R.id.menu_mjpeg_vga3);
		assertTrue(AppStart.runUntil(8000, () -> controller.isConfigured() && controller.getCurrentFormat().getWidth() == 640));
		waitForPreview();
		assertEquals(UvcCamera.PayloadType.MJPEG, controller.getCurrentFormat().getPayloadType());
	}

	private int videoIcon() {
		// Returns the drawable resource id that the item's icon was created from, so the icon can
		// be compared with R.drawable ids.
		MenuItem item = ReflectionHelpers.getField(activity, "videoMenuItem");
		return Shadows.shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/** The files with the extension that the directory holds now and did not before. */
	private List<File> newFiles(String directory, String extension, List<File> before) {
		List<File> files = new ArrayList<File>();
		// listFiles returns null when the directory does not exist; the empty array then gives an
		// empty result instead of a NullPointerException.
		File[] all = new File(directory).listFiles();
		for (File f : all == null ? new File[0] : all) {
			if (f.getName().endsWith(extension) && !before.contains(f)) {
				files.add(f);
			}
		}
		return files;
	}

	@Test
	public void recordVideoWritesAnMp4AndTogglesTheIcon() {
		List<File> before = newFiles(controller.getRecordDirectory(), ".mp4", new ArrayList<File>());
		menu(R.id.menu_video);
		assertTrue(controller.isRecording());
		// While recording, the item shows the stop icon; after stopping it returns to the start
		// icon.
		assertEquals(R.drawable.ic_menu_stop, videoIcon());
		// Records for 1.5 s so that the MP4 has content.
		AppStart.run(1500);
		menu(R.id.menu_video);
		assertFalse(controller.isRecording());
		assertEquals(R.drawable.ic_menu_video_start, videoIcon());
		List<File> videos = newFiles(controller.getRecordDirectory(), ".mp4", before);
		assertEquals(1, videos.size());
		assertTrue(videos.get(0).getName(), videos.get(0).getName().matches("usbcamera\\d{14}\\.mp4"));
		assertTrue(videos.get(0).length() > 0);
	}

	@Test
	public void recordingNeedsFreeSpaceAndNumbersNamesWithinASecond() throws Exception {
		// Registers the external storage as 100 blocks with 10 free and 10 available, too little
		// to record, so starting is refused with the capacity toast.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		menu(R.id.menu_video);
		assertFalse(controller.isRecording());
		assertEquals(activity.getString(R.string.stop_recording_capacity), ShadowToast.getTextOfLatestToast());

		Host.prepare();
		File dir = new File(controller.getRecordDirectory());
		dir.mkdirs();
		long now = System.currentTimeMillis();
		// Takes the plain name and the "(1)" name for this second and the next two, so whichever
		// of these seconds the recording starts in, the first free name is "(2)".
		for (long t = now; t < now + 3000; t += 1000) {
			String name = new SimpleDateFormat("'usbcamera'yyyyMMddHHmmss").format(new Date(t));
			new File(dir, name + ".mp4").createNewFile();
			new File(dir, name + "(1).mp4").createNewFile();
		}
		menu(R.id.menu_video);
		assertTrue(controller.getRecordFilePath(), controller.getRecordFilePath().endsWith("(2).mp4"));
		// The second press stops the recording that was started above.
		menu(R.id.menu_video);
	}

	@Test
	public void delayViewShowsFramesLateAndReturnsToLive() {
		controller.setUseDelay(true);
		controller.setDelaySeconds(2);
		menu(R.id.menu_delay);
		// The delay view pauses the live stream and adds the delay seconds to the title.
		assertTrue(controller.isStreamPaused());
		assertEquals(activity.getString(R.string.title_trial) + " " + activity.getString(R.string.delay_title) + " 2"
				+ activity.getString(R.string.second), activity.getTitle().toString());
		int shown = AppStart.previewFrames(activity);
		// For 1.5 s, which is shorter than the 2 s delay, no new frame may be drawn; after that
		// the delayed frames start to arrive.
		AppStart.run(1500);
		assertEquals(shown, AppStart.previewFrames(activity));
		int delayed = shown;
		assertTrue(AppStart.runUntil(8000, () -> AppStart.previewFrames(activity) > delayed + 10));

		menu(R.id.menu_delay);
		assertFalse(controller.isStreamPaused());
		// Gives the live stream time to resume before the title is checked.
		AppStart.run(500);
		assertEquals(activity.getString(R.string.title_trial), activity.getTitle().toString());
		int live = AppStart.previewFrames(activity);
		assertTrue(AppStart.runUntil(8000, () -> AppStart.previewFrames(activity) > live + 5));
	}

	@Test
	public void flipsMirrorAndTurnTheCameraFrames() {
		// With the default settings, the item applies a left-right flip only.
		menu(R.id.menu_fliplr);
		assertTrue(ShadowUsbJNI.frameFlips()[0]);
		assertFalse(ShadowUsbJNI.frameFlips()[1]);

		controller.setFlips(false, true);
		menu(R.id.menu_fliplr);
		assertFalse(ShadowUsbJNI.frameFlips()[0]);
		assertTrue(ShadowUsbJNI.frameFlips()[1]);

		// With neither flip configured, the item shows an alert instead of flipping.
		controller.setFlips(false, false);
		menu(R.id.menu_fliplr);
		assertEquals(activity.getString(R.string.flip_alert_message),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void cellWatchAutoFocusWritesTheRequestToTheExtensionUnit() {
		restart(1, true);
		menu(R.id.menu_op_autofocus);
		// The recorded command text must match this string exactly.
		assertTrue(ShadowUsbJNI.commands().contains("unit 6 control 1: 20 00"));
	}

	private void pinch(final float scale) {
		// Overrides getScaleFactor so that onScale receives the chosen factor without any touch
		// events.
		activity.onScale(new ScaleGestureDetector(activity, activity) {
			@Override
			public float getScaleFactor() {
				return scale;
			}
		});
	}

	@Test
	public void pinchZoomStepsTheZoomControlWithinItsRange() throws Exception {
		UvcCamera.ControlItem zoom = controller.getFunctions()[0].getInputTerminal()
				.findControl(UvcCamera.CameraTerminalControl.ZOOM_ABSOLUTE);
		// Trace: 1.5 gives 5, and again gives 10. Three 0.5 steps would reach −5, but the value
		// stops at 0, so it stays inside the control's range.
		pinch(1.5f);
		assertEquals(5, zoom.readValue());
		pinch(1.5f);
		assertEquals(10, zoom.readValue());
		pinch(0.5f);
		pinch(0.5f);
		pinch(0.5f);
		assertEquals(0, zoom.readValue());
	}
}
