package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import java.io.File;
import java.io.FileFilter;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.AppStart;
import telvezo.host.ShadowOwliftUsbJNI;
import telvezo.host.ShadowUsbJNI;
import telvezo.trial.usbcamera.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbJNI.class, ShadowOwliftUsbJNI.class}, instrumentedPackages = {"telvezo.usb", "telvezo.owlift"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
	private MainActivity activity;
	private UsbCameraController controller;

	@Before
	public void startApp() {
		activity = AppStart.launch().get();
		AppStart.run(1000);
		controller = UsbCameraController.getInstance();
	}

	private void menu(int id) {
		Shadows.shadowOf(activity).clickMenuItem(id);
		AppStart.run(500);
	}

	@After
	public void closeApp() {
		AppStart.close();
	}

	@Test
	public void takePictureSavesAJpegAndTellsTheUser() {
		menu(R.id.menu_take_picture);
		AppStart.runUntil(2000, () -> ShadowToast.shownToastCount() > 0);
		File[] files = files(controller.getPictureDirectory(), ".jpg");
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("usbcamera\\d{14}\\.jpg"));
		assertTrue(files[0].length() > 0);
		assertEquals(activity.getString(R.string.finish_takepicture, controller.getPictureDirectory()), ShadowToast.getTextOfLatestToast());
	}

	private int videoIcon() {
		MenuItem item = ReflectionHelpers.getField(activity, "menuItemFlash");
		return Shadows.shadowOf(item.getIcon()).getCreatedFromResId();
	}

	private File[] files(String directory, final String extension) {
		return new File(directory).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.getName().endsWith(extension);
			}
		});
	}

	@Test
	public void recordVideoWritesAnMp4AndTogglesTheIcon() {
		menu(R.id.menu_video);
		assertTrue(controller.isRecording());
		assertEquals(R.drawable.ic_menu_stop, videoIcon());
		AppStart.run(1500);
		menu(R.id.menu_video);
		assertFalse(controller.isRecording());
		assertEquals(R.drawable.ic_menu_video_start, videoIcon());
		File[] videos = files(controller.getRecordDirectory(), ".mp4");
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName(), videos[0].getName().matches("usbcamera\\d{14}\\.mp4"));
		assertTrue(videos[0].length() > 0);
	}
}
