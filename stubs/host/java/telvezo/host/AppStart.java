/*
 * Holds the harness state in statics. launch resets the driver shadow, the camera controller and
 * MainActivity's static flags before plugging cameras in, so each launch starts fresh, and it
 * records the controller that run, draw and close use. run advances the main looper in 20 ms steps
 * matched to real sleeps, and runUntil polls its condition between such steps. draw paints the
 * root view, then scales each entry of the GL view's frames field, read as RGB565 at texture size,
 * into equal vertical strips of the view, and redraws previewView on top; two frames on a 640-wide
 * view get 0 to 320 and 320 to 640. close waits up to ten seconds for the controller's starting
 * field to clear before pausing, stopping and destroying the activity. shownItems feeds a fresh
 * MenuBuilder through the activity's create and prepare callbacks and collects the visible items
 * depth-first, with sub-menu items after their parent.
 */
package telvezo.host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.app.usbcamera.GLView;
import telvezo.app.usbcamera.MainActivity;
import telvezo.app.usbcamera.UsbCameraController;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbCameraManager;

/**
 * The start: does the host's part of running the app. It plugs start.cameras stand-in cameras in
 * (default 1; CellWatch ones with start.camera=cellwatch), launches MainActivity through
 * Robolectric, runs the main looper for start.seconds seconds (default 10), draws the activity's
 * window once a second as a display does, clicks the options-menu items named in start.menu that
 * the menu shows (R.id names, comma-separated, one a second from the second second on; the
 * live-mode dialog gets start.server, default 127.0.0.1, typed in), with the network type of
 * start.network (none, varcam or rtsp), stops when the app finishes, prints what a user would see
 * and the commands the camera received, and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbJNI.class, ShadowOwliftUsbJNI.class, CameraPlug.Connection.class}, instrumentedPackages = {"telvezo.usb", "telvezo.owlift"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static long drawn;

	/**
	 * Lets the app run for the given time, keeping Robolectric's clock with the real one, and
	 * draws the window of the app launched last once a second.
	 */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (launched != null && System.currentTimeMillis() - drawn >= 1000) {
				drawn = System.currentTimeMillis();
				draw(launched.get());
			}
		}
	}

	/**
	 * Draws the activity's window onto a bitmap, as the display does, with the camera textures of
	 * the preview in their halves of the view, as the GPU draws GLView's frames, below the overlay.
	 */
	private static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		GLView view = ReflectionHelpers.getField(activity, "glView");
		byte[][] frames = view == null ? new byte[0][] : ReflectionHelpers.getField(view, "frames");
		int shown = view == null ? 0 : Math.min(frames.length, (Integer) ReflectionHelpers.getField(view, "validLength"));
		int[] at = new int[2];
		for (int i = 0; i < shown; i++) {
			int tw = view.getTextureWidth(), th = view.getTextureHeight();
			byte[] frame = frames[i];
			if (frame != null && frame.length >= tw * th * 2) {
				Bitmap texture = Bitmap.createBitmap(tw, th, Bitmap.Config.RGB_565);
				texture.copyPixelsFromBuffer(ByteBuffer.wrap(frame, 0, tw * th * 2));
				view.getLocationInWindow(at);
				canvas.drawBitmap(texture, new Rect(0, 0, (Integer) ReflectionHelpers.getField(view, "imageWidth"),
						(Integer) ReflectionHelpers.getField(view, "imageHeight")), new Rect(at[0] + view.getWidth() * i / shown,
						at[1], at[0] + view.getWidth() * (i + 1) / shown, at[1] + view.getHeight()), null);
			}
		}
		View overlay = ReflectionHelpers.getField(activity, "previewView");
		if (shown > 0 && overlay != null) {
			overlay.getLocationInWindow(at);
			canvas.translate(at[0], at[1]);
			overlay.draw(canvas);
		}
		return bitmap;
	}

	/** Runs the app until the condition holds or the time is up. */
	public static boolean runUntil(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(20);
		}
		return true;
	}

	private static ActivityController<MainActivity> launched;

	public static ActivityController<MainActivity> launch() {
		return launch(1, false);
	}

	/**
	 * Launches the app with the given number of stand-in cameras (CellWatch ones or plain ones)
	 * plugged in, as in a new process: no state is left from an earlier launch.
	 */
	public static ActivityController<MainActivity> launch(int cameras, boolean cellWatch) {
		ShadowUsbJNI.reset();
		UsbCameraController.createInstance();
		ReflectionHelpers.setStaticField(UsbCameraManager.class, "instance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "sStarting", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "sPaused", false);
		Host.prepare();
		CameraPlug.plugIn(cameras, cellWatch);
		launched = Robolectric.buildActivity(MainActivity.class).setup();
		return launched;
	}

	/** Closes the app launched last, as the user leaving it once it has settled, and lets its threads end. */
	public static void close() {
		if (launched != null) {
			final UsbCameraController controller = UsbCameraController.getInstance();
			runUntil(10000, () -> !(Boolean) ReflectionHelpers.getField(controller, "starting"));
			launched.pause().stop().destroy();
			launched = null;
			run(200);
		}
	}

	/**
	 * The options-menu items a user sees: the menu as the window builds it (the app inflates
	 * R.menu.menu) and the app prepares it, sub-menus opened.
	 */
	public static List<MenuItem> shownItems(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<MenuItem> shown = new ArrayList<MenuItem>();
		addShown(menu, shown);
		return shown;
	}

	private static void addShown(Menu menu, List<MenuItem> shown) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				shown.add(item);
				if (item.hasSubMenu()) {
					addShown(item.getSubMenu(), shown);
				}
			}
		}
	}

	/** The shown item with the id, or null when the menu does not show it. */
	public static MenuItem shownItem(Activity activity, int id) {
		for (MenuItem item : shownItems(activity)) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	public static boolean isShown(Activity activity, int id) {
		return shownItem(activity, id) != null;
	}

	public static int previewFrames(Activity activity) {
		GLView view = ReflectionHelpers.getField(activity, "glView");
		return view == null ? 0 : view.getFrameCount();
	}

	@Test
	public void start() throws IOException {
		long seconds = Long.getLong("start.seconds", 10);
		String[] menu = System.getProperty("start.menu", "").isEmpty() ? new String[0] : System.getProperty("start.menu").split(",");
		String network = System.getProperty("start.network", "none");
		RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit()
				.putBoolean("varcamuse", network.equals("varcam")).putBoolean("rtspuse", network.equals("rtsp")).commit();
		MainActivity activity = launch(Integer.getInteger("start.cameras", 1), "cellwatch".equals(System.getProperty("start.camera"))).get();
		boolean listed = false;
		for (long s = 1; s <= seconds; s++) {
			run(1000);
			System.out.println("[" + s + " s] title: " + activity.getTitle() + ", frames in the preview: " + previewFrames(activity));
			if (activity.isFinishing()) {
				System.out.println("the app is finishing");
				close();
				break;
			}
			if (!listed && previewFrames(activity) > 0) {
				listed = true;
				StringBuilder names = new StringBuilder();
				for (MenuItem shown : shownItems(activity)) {
					names.append(" ").append(activity.getResources().getResourceEntryName(shown.getItemId()));
				}
				System.out.println("the menu shows:" + names);
			}
			if (s >= 2 && s - 2 < menu.length) {
				String item = menu[(int) s - 2].trim();
				if (!isShown(activity, ReflectionHelpers.getStaticField(R.id.class, item))) {
					System.out.println("menu: " + item + " not shown");
					continue;
				}
				System.out.println("menu: " + item);
				Shadows.shadowOf(activity).clickMenuItem(ReflectionHelpers.getStaticField(R.id.class, item));
				run(300);
				Dialog dialog = ShadowDialog.getLatestDialog();
				EditText address = dialog == null ? null : dialog.findViewById(R.id.editText_live_serveraddr);
				if (address != null && dialog.isShowing()) {
					address.setText(System.getProperty("start.server", "127.0.0.1"));
					System.out.println("server address typed: " + address.getText());
					dialog.findViewById(R.id.button_ok).performClick();
				}
			}
		}
		System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " (showing)" : ""));
		}
		File[] saved = new File(UsbCameraController.getInstance().getPictureDirectory()).listFiles();
		for (File f : saved == null ? new File[0] : saved) {
			System.out.println("file: " + f.getName() + ", " + f.length() + " bytes");
		}
		for (String command : ShadowUsbJNI.commands()) {
			System.out.println("the camera received: " + command);
		}
		Bitmap bitmap = draw(activity);
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getPath());
	}
}
