/*
 * Base for Robolectric tests that start the app through AppStart before each test, with cameras()
 * cameras plugged in, and close it after each test. Every start waits until the preview has moved
 * on, so tests begin with frames already arriving. Subclasses override cameras() or call restart
 * to change the setup. They use menu to pick an options item and get the dialog it opened.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertTrue;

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
import telvezo.host.CameraPlug;
import telvezo.host.ShadowOwliftUsbJNI;
import telvezo.host.ShadowUsbJNI;

/**
 * The app started with the stand-in camera, as each job test begins, and the user's menu choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbJNI.class, ShadowOwliftUsbJNI.class, CameraPlug.Connection.class}, instrumentedPackages = {"telvezo.usb", "telvezo.owlift"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppJobTest {
	protected MainActivity activity;
	protected UsbCameraController controller;

	/** The number of stand-in cameras plugged in before the app starts. */
	protected int cameras() {
		return 1;
	}

	@Before
	public void startApp() {
		activity = AppStart.launch(cameras(), false).get();
		controller = UsbCameraController.getInstance();
		waitForPreview();
	}

	/** Closes the app and starts it again with the given stand-in cameras plugged in. */
	protected void restart(int cameras, boolean cellWatch) {
		AppStart.close();
		// cellWatch is passed through to AppStart; the first start in startApp always uses false.
		activity = AppStart.launch(cameras, cellWatch).get();
		controller = UsbCameraController.getInstance();
		waitForPreview();
	}

	/** Runs the app until new camera frames reach the preview, as after a (re)start. */
	protected void waitForPreview() {
		final int frames = AppStart.previewFrames(activity);
		// Waits, with a limit of 10000, for more than five frames beyond the count read before,
		// for example from 20 to at least 26, so a single stray frame is not enough.
		AppStart.runUntil(10000, () -> AppStart.previewFrames(activity) > frames + 5);
	}

	@After
	public void closeApp() {
		AppStart.close();
	}

	/** Chooses the options-menu item, which the menu must show, and returns the dialog shown last. */
	protected Dialog menu(int id) {
		// Fails with the item's resource entry name when the menu does not show it, rather than
		// clicking an item that is not there.
		assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown", AppStart.isShown(activity, id));
		Shadows.shadowOf(activity).clickMenuItem(id);
		// Lets the app run for 500 so the dialog is created before it is read.
		AppStart.run(500);
		// Can be a dialog from earlier if the click opened none.
		return ShadowDialog.getLatestDialog();
	}
}
