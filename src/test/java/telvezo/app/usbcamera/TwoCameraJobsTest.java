/*
 * Runs the app with two cameras by overriding cameras(), then checks dual view, camera switching
 * and the stop item. showsSecondCamera tells which camera a preview texture shows by reading pixel
 * bytes from the GLView's frames field. Dual view also has to survive a restart along with the
 * other saved settings.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.AppStart;
import telvezo.trial.usbcamera.R;

/** The jobs of two cameras: the stand-in's second camera draws its pattern with a full red channel. */
public class TwoCameraJobsTest extends AppJobTest {
	@Override
	protected int cameras() {
		return 2;
	}

	/** Whether the preview's texture shows the second camera, by the red of its bottom-left pixel. */
	private boolean showsSecondCamera(int texture) {
		GLView view = ReflectionHelpers.getField(activity, "glView");
		byte[] frame = ((byte[][]) ReflectionHelpers.getField(view, "frames"))[texture];
		// This is the index of the first pixel in the last image row; each row holds textureWidth
		// pixels of two bytes each.
		int i = ((Integer) ReflectionHelpers.getField(view, "imageHeight") - 1) * view.getTextureWidth() * 2;
		// Keeps the top five bits of the pixel's second byte, a value from 0 to 31, and counts
		// anything above 24 as full red. For example, 0xF8 gives 31 and counts, while 0x80 gives
		// 16 and does not.
		return ((frame[i + 1] & 0xFF) >> 3) > 24;
	}

	private String dualTitle() {
		return AppStart.shownItem(activity, R.id.menu_dualscreen).getTitle().toString();
	}

	@Test
	public void dualViewNeedsMjpegShowsBothCamerasAndSingleViewReturns() {
		// Payload priority 1 is refused for dual view with the format alert; priority 2 opens a
		// progress dialog while both cameras start.
		controller.setPayloadPriority(1);
		menu(R.id.menu_dualscreen);
		assertEquals(activity.getString(R.string.dual_alert_format),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(controller.isStereoCamera());

		controller.setPayloadPriority(2);
		menu(R.id.menu_dualscreen);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(AppStart.runUntil(8000, () -> controller.isStereoCamera() && controller.isConfigured()));
		waitForPreview();
		// Texture 0 shows the first camera and texture 1 shows the second.
		assertFalse(showsSecondCamera(0));
		assertTrue(showsSecondCamera(1));
		assertEquals(activity.getString(R.string.menu_singlescreen), dualTitle());

		controller.setRtspPort(18554);
		controller.saveSettings();
		// The saved settings survive the restart, so dual view and the RTSP port both come back.
		restart(2, false);
		assertTrue(controller.isStereoCamera());
		assertEquals(18554, controller.getRtspPort());

		menu(R.id.menu_dualscreen);
		assertTrue(AppStart.runUntil(8000, () -> !controller.isStereoCamera() && controller.isConfigured()));
		assertEquals(activity.getString(R.string.menu_dualscreen), dualTitle());
	}

	@Test
	public void switchCameraShowsTheOtherCameraAndBack() {
		assertFalse(showsSecondCamera(0));
		menu(R.id.menu_switchcamera);
		assertTrue(AppStart.runUntil(8000, () -> showsSecondCamera(0)));
		waitForPreview();
		menu(R.id.menu_switchcamera);
		assertTrue(AppStart.runUntil(8000, () -> !showsSecondCamera(0)));
	}

	@Test
	public void stopEndsTheApp() {
		menu(R.id.menu_appstop);
		// The stop item finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
