/*
 * Launches the whole app under Robolectric with the USB layers shadowed, then checks the first
 * preview and the rules that UvcCamera.startStream enforces. Each test launches its own app, and
 * closeApp shuts it down after every test.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import telvezo.host.AppStart;
import telvezo.host.CameraPlug;
import telvezo.host.ShadowOwliftUsbJNI;
import telvezo.host.ShadowUsbJNI;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;

/**
 * The shadows replace the native USB calls; instrumentedPackages lets them reach the classes in
 * telvezo.usb and telvezo.owlift.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowUsbJNI.class, ShadowOwliftUsbJNI.class, CameraPlug.Connection.class}, instrumentedPackages = {"telvezo.usb", "telvezo.owlift"})
public class PreviewTest {

	@After
	public void closeApp() {
		AppStart.close();
	}

	@Test
	public void startedAppShowsTheCameraFrames() {
		MainActivity activity = AppStart.launch().get();
		// The app starts streaming by itself at 640×480 MJPEG; more than 10 drawn frames prove the
		// preview runs.
		assertTrue(AppStart.runUntil(10000, () -> AppStart.previewFrames(activity) > 10));
		assertEquals("USB Camera (trial)", activity.getTitle().toString());

		UsbCameraController controller = UsbCameraController.getInstance();
		UvcCamera.UvcFormat format = controller.getCurrentFormat();
		assertEquals(UvcCamera.PayloadType.MJPEG, format.getPayloadType());
		assertEquals(640, format.getWidth());
		assertEquals(480, format.getHeight());
		assertTrue(controller.getFunctions()[0].isStreaming());
	}

	@Test
	public void streamStartRules() throws Exception {
		AppStart.launch();
		// Half a second lets the app open the camera and start its stream.
		AppStart.run(500);
		UvcCamera camera = UsbCameraController.getInstance().getFunctions()[0];
		UvcCamera.UvcFormat vga = new UvcCamera.UvcFormat(UvcCamera.PayloadType.MJPEG, 640, 480, 333333);
		try {
			// The app has already started streaming, so a second start fails with
			// STREAMING_STARTED.
			camera.startStream(vga, 640, 480, true, null);
			fail();
		} catch (UsbException e) {
			assertEquals(UsbError.STREAMING_STARTED, e.getError());
		}
		camera.stopStream();
		assertFalse(camera.isStreaming());
		try {
			// A width of 320 does not match the format's 640, so the start is rejected with
			// IllegalArgumentException.
			camera.startStream(vga, 320, 480, true, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
