package telvezo.app.usbcamera;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import telvezo.host.AppStart;
import telvezo.host.ShadowOwliftUsbJNI;
import telvezo.host.ShadowUsbJNI;

/**
 * The app started with the stand-in camera, as each job test begins, and the user's menu choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbJNI.class, ShadowOwliftUsbJNI.class}, instrumentedPackages = {"telvezo.usb", "telvezo.owlift"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppJobTest {
	protected MainActivity activity;
	protected UsbCameraController controller;

	@Before
	public void startApp() {
		activity = AppStart.launch().get();
		controller = UsbCameraController.getInstance();
		waitForPreview();
	}

	/** Runs the app until new camera frames reach the preview, as after a (re)start. */
	protected void waitForPreview() {
		final int frames = AppStart.previewFrames(activity);
		AppStart.runUntil(10000, () -> AppStart.previewFrames(activity) > frames + 5);
	}

	@After
	public void closeApp() {
		AppStart.close();
	}

	/** Chooses the options-menu item and returns the dialog shown last. */
	protected Dialog menu(int id) {
		Shadows.shadowOf(activity).clickMenuItem(id);
		AppStart.run(500);
		return ShadowDialog.getLatestDialog();
	}
}
