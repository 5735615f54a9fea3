package telvezo.app.usbcamera.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import telvezo.trial.usbcamera.R;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {

	public static class ListenerActivity extends Activity implements DialogListener {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onDialogResult(String tag, Bundle arg, int which) {
			calls.add("result " + tag + " " + arg.getInt("view_id") + " " + which);
		}

		@Override
		public void onDialogCancel(String tag, Bundle arg) {
			calls.add("cancel " + tag + " " + arg.getInt("view_id"));
		}

		@Override
		public void onDialogButton(String tag, Bundle arg, int which) {
			calls.add("button " + tag + " " + arg.getInt("view_id"));
		}

		@Override
		public void onDialogViewCreated(View view, int viewId) {
			calls.add("created " + viewId + " " + (view.findViewById(R.id.new_dir) != null));
		}

		@Override
		public void onDialogShown(View view, int viewId) {
			calls.add("shown view " + viewId);
		}

		@Override
		public void onDialogShown(Dialog dialog, Bundle arg) {
			calls.add("shown dialog " + arg.getInt("view_id"));
		}
	}

	private ListenerActivity activity;
	private AppDialog dialog;

	@Before
	public void showNewDirDialog() {
		activity = Robolectric.setupActivity(ListenerActivity.class);
		AppDialog.Builder builder = new AppDialog.Builder();
		builder.setLayout(R.layout.newdir);
		builder.setPositiveText(R.string.create);
		builder.setNegativeText(R.string.cancel);
		builder.setNeutralText(R.string.create_dir);
		dialog = builder.build();
		dialog.show(activity.getFragmentManager(), "newDir");
		activity.getFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
	}

	private void click(int which) {
		((AlertDialog) dialog.getDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void inflatesTheLayoutAndReportsItShown() {
		int id = R.layout.newdir;
		assertEquals("created " + id + " true", activity.calls.get(0));
		assertEquals("shown view " + id, activity.calls.get(1));
		assertEquals("shown dialog " + id, activity.calls.get(2));
	}

	@Test
	public void buttonsRouteToTheListenerWithTheLayoutId() {
		int id = R.layout.newdir;
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("result newDir " + id + " " + DialogInterface.BUTTON_POSITIVE, activity.calls.get(3));
		dialog.show(activity.getFragmentManager(), "newDir");
		activity.getFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel newDir " + id, activity.calls.get(activity.calls.size() - 1));
	}

	@Test
	public void neutralButtonAndListChoice() {
		int id = R.layout.newdir;
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("button newDir " + id, activity.calls.get(3));
		dialog.show(activity.getFragmentManager(), "newDir");
		activity.getFragmentManager().executePendingTransactions();
		dialog.onItemSelected(0);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.calls.contains("result newDir " + id + " 0"));
	}

	@Test
	public void withoutTextsNoButtonsShow() {
		AppDialog.Builder builder = new AppDialog.Builder();
		builder.setLayout(R.layout.dirselect);
		builder.setButtonsVisible(false);
		AppDialog bare = builder.build();
		bare.show(activity.getFragmentManager(), "dirSelect");
		activity.getFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) bare.getDialog();
		assertNotNull(shown);
		assertEquals(View.GONE, shown.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}
}
