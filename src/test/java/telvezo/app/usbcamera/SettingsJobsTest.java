/*
 * Exercises the settings dialogs and the menu items around them by clicking the real views. It
 * then reads the controller, the camera's controls, the "default" SharedPreferences file, toasts
 * and started intents. Small helpers act as the user: click presses a dialog button, drag moves a
 * seek bar, choose and newFolder walk the directory chooser, and shown returns the dialog opened
 * last. The helpers let the app run 300 ms after acting, so posted handlers finish and new dialogs
 * appear before the next check.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.AppStart;
import telvezo.host.ShadowUsbJNI;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UvcCamera;

public class SettingsJobsTest extends AppJobTest {
	/**
	 * Pressing the button only posts work, so 300 ms of running lets its handlers finish and any
	 * following dialog appear.
	 */
	private void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		AppStart.run(300);
	}

	/** Moves the bar as a user's finger does. */
	private void drag(SeekBar bar, int progress) {
		// The listener is also called with fromUser true, which is what makes the dialog treat the
		// move as the user's own.
		bar.setProgress(progress);
		Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	private long brightness() throws Exception {
		// Reads brightness from the first camera's processing unit, which is the value the device
		// holds rather than the bar position.
		return controller.getFunctions()[0].getProcessingUnit()
				.findControl(UvcCamera.ProcessingControl.BRIGHTNESS).readValue();
	}

	@Test
	public void menuShowsWhatThisBuildOffersOnceWithTheSettingsInASubMenu() {
		List<String> shown = new ArrayList<String>();
		MenuItem settings = null, icon = null;
		// Records each shown item's resource name in menu order and picks out the settings item
		// and the settings-icon item.
		for (MenuItem item : AppStart.shownItems(activity)) {
			shown.add(activity.getResources().getResourceEntryName(item.getItemId()));
			settings = item.getItemId() == R.id.menu_settings ? item : settings;
			icon = item.getItemId() == R.id.menu_othersettings_icon ? item : icon;
		}
		// The expected order is exact, so hiding, adding or reordering any item fails here.
		assertEquals(Arrays.asList("menu_take_picture", "menu_video", "menu_live_on", "menu_fliplr", "menu_othersettings_icon",
				"menu_filelist", "menu_fullscreen", "menu_settings", "menu_camerasettings", "menu_soundsettings",
				"menu_recordsettings", "menu_othersettings", "menu_mjpeg_hd2", "menu_about", "menu_appstop"), shown);
		assertEquals(5, settings.getSubMenu().size());
		// MenuItemImpl is the internal item class; requestsActionButton tells whether the item is
		// placed in the action bar.
		assertTrue(((MenuItemImpl) icon).requestsActionButton());
	}

	@Test
	public void cameraSettingsSetSaveRestoreAndReset() throws Exception {
		Dialog dialog = menu(R.id.menu_camerasettings);
		SeekBar bar = dialog.findViewById(R.id.seekBar_brightness);
		// The bar spans 0–128. Progress 100 gives brightness 36, and reset gives 0 at progress 64,
		// which fits value = progress − 64.
		assertEquals(128, bar.getMax());
		drag(bar, 100);
		assertEquals(36, brightness());
		// Save stores the value and closes the dialog.
		dialog.findViewById(R.id.button_save).performClick();
		AppStart.run(300);
		assertFalse(dialog.isShowing());

		// The restart loads the saved value back into the camera.
		restart(1, false);
		assertEquals(36, brightness());

		dialog = menu(R.id.menu_camerasettings);
		bar = dialog.findViewById(R.id.seekBar_brightness);
		// The reopened dialog restores the bar from the saved value.
		assertEquals(100, bar.getProgress());
		dialog.findViewById(R.id.button_reset).performClick();
		AppStart.run(300);
		assertEquals(0, brightness());
		assertEquals(64, ((SeekBar) dialog.findViewById(R.id.seekBar_brightness)).getProgress());
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("default", 0);
	}

	@Test
	public void soundSettingsRecordSoundNoiseReductionAndSampleRate() {
		Dialog dialog = menu(R.id.menu_soundsettings);
		CheckBox rec = dialog.findViewById(R.id.check_sound_rec);
		CheckBox noise = dialog.findViewById(R.id.check_sound_noise_reduction);
		// Noise reduction stays disabled until record sound is on, and 44100 is the default rate.
		assertFalse(noise.isEnabled());
		assertTrue(((RadioButton) dialog.findViewById(R.id.ids_sample_rate_44100)).isChecked());

		rec.performClick();
		assertTrue(controller.isRecordSound());
		assertTrue(noise.isEnabled());
		noise.performClick();
		assertTrue(controller.isNoiseReduction());
		dialog.findViewById(R.id.ids_sample_rate_48000).performClick();
		assertEquals(48000, controller.getSampleRate());
		// The sample rate is written to preferences at once, before OK is pressed.
		assertEquals(48000, prefs().getInt("samplerate", 0));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Record sound and noise reduction are checked in preferences after OK.
		assertTrue(prefs().getBoolean("recSound", false));
		assertTrue(prefs().getBoolean("noisereduction", false));
	}

	private Dialog shown() {
		AppStart.run(300);
		// Returns the dialog shown last, after letting it open.
		return ShadowDialog.getLatestDialog();
	}

	private void choose(Dialog dirSelect, String entry) {
		ListView list = dirSelect.findViewById(R.id.dir_select);
		for (int i = 0; i < list.getCount(); i++) {
			// Matches the entry's text among the list items; an entry that is not listed fails the
			// test.
			if (entry.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail(entry + " is not listed");
	}

	private Dialog newFolder(Dialog dirSelect, String name) {
		// The neutral button opens the new-folder dialog. After that dialog closes, the chooser
		// shown again is returned for the next steps.
		click(dirSelect, DialogInterface.BUTTON_NEUTRAL);
		Dialog newDir = shown();
		((EditText) newDir.findViewById(R.id.new_dir)).setText(name);
		click(newDir, DialogInterface.BUTTON_POSITIVE);
		return shown();
	}

	@Test
	public void recordSettingsChooseAndCreateTheRecordFolder() {
		String base = controller.getRecordDirectory();
		Dialog record = menu(R.id.menu_recordsettings);
		assertEquals(base, ((TextView) record.findViewById(R.id.text_rec_directory)).getText().toString());
		record.findViewById(R.id.button_rec_directory).performClick();
		Dialog dirSelect = shown();

		// An empty name is refused with a toast, "trip" is created in the base folder, and a
		// second "trip" is refused because it exists.
		dirSelect = newFolder(dirSelect, "");
		assertEquals(activity.getString(R.string.no_dir_name), ShadowToast.getTextOfLatestToast());
		dirSelect = newFolder(dirSelect, "trip");
		assertEquals(activity.getString(R.string.create_dir2), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(base, "trip").isDirectory());
		dirSelect = newFolder(dirSelect, "trip");
		assertEquals(activity.getString(R.string.exist_dir), ShadowToast.getTextOfLatestToast());

		// Choosing a folder opens the chooser inside it, and "select this" then picks that folder.
		choose(dirSelect, "trip");
		dirSelect = shown();
		choose(dirSelect, activity.getString(R.string.select_this));
		AppStart.run(300);
		assertEquals(base + "/trip", ((TextView) record.findViewById(R.id.text_rec_directory)).getText().toString());
		click(record, DialogInterface.BUTTON_POSITIVE);
		assertEquals(base + "/trip", controller.getRecordDirectory());
		// OK saves the folder to both the controller and preferences.
		assertEquals(base + "/trip", prefs().getString("recorddirectory", null));

		waitForPreview();
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_take_picture);
		// A picture taken now must land in the new folder, and exactly one file must appear there.
		AppStart.runUntil(8000, () -> new File(base, "trip").list().length > 0);
		assertEquals(1, new File(base, "trip").list().length);
	}

	@Test
	public void otherSettingsAreSavedAndAPayloadChangeRestartsTheStream() {
		Dialog other = menu(R.id.menu_othersettings);
		// The left-right flip starts checked, so the click turns it off.
		assertTrue(((CheckBox) other.findViewById(R.id.check_flip_h)).isChecked());
		other.findViewById(R.id.check_flip_h).performClick();
		other.findViewById(R.id.check_flip_v).performClick();
		// Delay progress 2 becomes 3 seconds. A frame rate of 0 becomes 5, and the later 45
		// becomes 30; these are the limits the asserts expect.
		other.findViewById(R.id.check_delay).performClick();
		((SeekBar) other.findViewById(R.id.seekBar_delay)).setProgress(2);
		((EditText) other.findViewById(R.id.edit_framerate)).setText("0");
		other.findViewById(R.id.radio_network_varcam).performClick();
		// Choosing the uncompressed payload restarts the stream in that format, which the wait
		// below expects.
		other.findViewById(R.id.radio_payload_uncompress).performClick();
		click(other, DialogInterface.BUTTON_POSITIVE);

		assertFalse(controller.isFlipLRSetting());
		assertTrue(controller.isFlipUDSetting());
		assertTrue(controller.isUseDelay());
		assertEquals(3, controller.getDelaySeconds());
		assertEquals(5, controller.getStreamFrameRate());
		assertTrue(controller.isVarcamUse());
		assertFalse(controller.isRtspUse());
		AppStart.runUntil(8000, () -> controller.isConfigured()
				&& controller.getCurrentFormat().getPayloadType() == UvcCamera.PayloadType.UNCOMPRESSED);
		assertEquals(UvcCamera.PayloadType.UNCOMPRESSED, controller.getCurrentFormat().getPayloadType());
		assertEquals(5, prefs().getInt("strmfrate", 0));

		other = menu(R.id.menu_othersettings);
		((EditText) other.findViewById(R.id.edit_framerate)).setText("45");
		click(other, DialogInterface.BUTTON_POSITIVE);
		assertEquals(30, controller.getStreamFrameRate());
	}

	@Test
	public void otherSettingsScanCommandsReachTheCameraAndATapRunsTheOnePushFocus() {
		Dialog other = menu(R.id.menu_othersettings);
		// Scan range and adjacent scan are sent only when the one-push focus runs, not on OK,
		// while stabilization and face detection are sent at once.
		other.findViewById(R.id.radio_scan_range_macro).performClick();
		other.findViewById(R.id.radio_adjacent_scan_off).performClick();
		// Stabilization starts on, so the click turns it off.
		other.findViewById(R.id.check_stabilization).performClick();
		other.findViewById(R.id.check_face_detection).performClick();
		click(other, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowUsbJNI.commands().containsAll(Arrays.asList("stabilization off", "face detection on")));
		assertFalse(ShadowUsbJNI.commands().contains("scan range 2, adjacent scan 0"));

		// Tapping the preview starts the one-push focus, which sends the scan command and ends
		// with a toast.
		activity.onClick((View) ReflectionHelpers.getField(activity, "glView"));
		assertTrue(AppStart.runUntil(3000, () -> ShadowUsbJNI.commands().contains("scan range 2, adjacent scan 0")));
		AppStart.run(300);
		assertEquals(activity.getString(R.string.onepush_end_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileListToastsWithoutFilesAndOpensTheListWithThem() throws Exception {
		File dir = new File(activity.getCacheDir(), "records");
		dir.mkdirs();
		// A new, empty cache folder makes the first press find no files.
		controller.setRecordDirectory(dir.getPath());
		menu(R.id.menu_filelist);
		assertEquals(activity.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());
		// Only the .JPG file is listed, so an upper-case extension is accepted and the .txt file
		// is ignored.
		new File(dir, "usbcamera20260101120000.JPG").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		menu(R.id.menu_filelist);
		// The list activity is built from the intent that the file-list item started.
		SaveFileListActivity list = Robolectric.buildActivity(SaveFileListActivity.class,
				Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(1, list.getListAdapter().getCount());
		// Tapping the entry starts a view intent for that file with the JPEG type.
		list.getListView().performItemClick(null, 0, 0);
		Intent opened = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("image/jpeg", opened.getType());
		assertEquals(Uri.fromFile(new File(dir, "usbcamera20260101120000.JPG")), opened.getData());
	}

	@Test
	public void aboutShowsTheVersionAndTheLicenseLinkOpensTheLicenses() {
		Dialog about = menu(R.id.menu_about);
		TextView message = about.findViewById(android.R.id.message);
		assertEquals("Version 2.4.0\nlicense", message.getText().toString());
		Spanned text = (Spanned) message.getText();
		// Calls the first clickable span in the message, which is the license link.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
		assertEquals(LicenseActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fullScreenHidesTheBarsAndATapLeavesIt() {
		menu(R.id.menu_fullscreen);
		assertTrue(controller.isMenuHidden());
		// Full screen hides the action bar, and tapping the preview brings it back.
		assertFalse(activity.getActionBar().isShowing());
		View preview = ReflectionHelpers.getField(activity, "glView");
		activity.onClick(preview);
		AppStart.run(300);
		assertFalse(controller.isMenuHidden());
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void directoryChooserMovesUpToTheStorageRootOnly() {
		String root = Environment.getExternalStorageDirectory().getPath();
		// DCIM sits directly under the storage root, so one move up reaches the root.
		new File(root, "DCIM").mkdirs();
		controller.setRecordDirectory(root + "/DCIM");
		Dialog record = menu(R.id.menu_recordsettings);
		record.findViewById(R.id.button_rec_directory).performClick();
		Dialog dirSelect = shown();
		ListView list = dirSelect.findViewById(R.id.dir_select);
		// The chooser lists "select this" and "move up" first.
		assertEquals(activity.getString(R.string.select_this), list.getItemAtPosition(0));
		assertEquals(activity.getString(R.string.moveup), list.getItemAtPosition(1));
		choose(dirSelect, activity.getString(R.string.moveup));
		dirSelect = shown();
		assertTrue(((ListView) dirSelect.findViewById(R.id.dir_select)).getCount() > 2);
		// Moving up from the storage root is refused with a toast.
		choose(dirSelect, activity.getString(R.string.moveup));
		AppStart.run(300);
		assertEquals(activity.getString(R.string.alert_message_cannotmove), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveNeedsANetworkTypeAndVarCamAnMjpegVgaFormat() {
		// With no network type chosen, live asks for one instead of starting.
		menu(R.id.menu_live_on);
		assertEquals(activity.getString(R.string.network_alert_use),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		controller.setVarcamUse(true);
		// VarCam live needs MJPEG VGA, so uncompressed VGA is refused with the format alert.
		controller.setFormatId(R.id.menu_uncomp_vga);
		menu(R.id.menu_live_on);
		assertEquals(activity.getString(R.string.varcam_alert_format),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
