/*
 * A DialogFragment whose whole setup lives in its arguments bundle, which Builder fills and which
 * survives the fragment being recreated. onCreateDialog inflates the layout and adds the title,
 * message and buttons that were set. It reports to the hosting activity, cast to DialogListener,
 * when the view is created, when the dialog is shown, and on every button, cancel or list choice.
 * Each report carries the fragment's tag and arguments, so one listener can tell many dialogs
 * apart.
 */
package telvezo.app.usbcamera.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog that shows one layout of the app and reports its buttons to the activity, which must
 * be a DialogListener. The arguments carry the layout id under "view_id".
 */
public class AppDialog extends DialogFragment {
	public static final String VIEW_ID = "view_id";
	private static final String INITIAL_PATH = "initial_path";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String POSITIVE = "positive";
	private static final String NEGATIVE = "negative";
	private static final String NEUTRAL = "neutral";
	private static final String BUTTONS = "buttons";
	private static final String OUTSIDE = "outside";
	private static final String FULL_WIDTH = "full_width";
	private static final String TRANSPARENT = "transparent";

	/**
	 * The inflated layout, set in onCreateDialog and passed to the listener twice: once when
	 * created and once when shown.
	 */
	private View contentView;

	/**
	 * Collects the dialog's settings; build() makes the dialog.
	 */
	public static class Builder {
		/**
		 * Everything except cancelable goes into this bundle; build applies cancelable to the
		 * fragment itself.
		 */
		private final Bundle args = new Bundle();
		private boolean cancelable = true;

		public Builder() {
			// Outside touches cancel by default, because boolean keys that were never set read as
			// false.
			args.putBoolean(OUTSIDE, true);
		}

		public void setLayout(int layoutId) {
			args.putInt(VIEW_ID, layoutId);
		}

		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}

		/**
		 * Shows OK and Cancel even where no text is set for them.
		 */
		public void setButtonsVisible(boolean visible) {
			args.putBoolean(BUTTONS, visible);
		}

		public void setCanceledOnTouchOutside(boolean cancel) {
			args.putBoolean(OUTSIDE, cancel);
		}

		public void setPositiveText(int resId) {
			args.putInt(POSITIVE, resId);
		}

		public void setNegativeText(int resId) {
			args.putInt(NEGATIVE, resId);
		}

		public void setNeutralText(int resId) {
			args.putInt(NEUTRAL, resId);
		}

		public void setTitle(int resId) {
			args.putInt(TITLE, resId);
		}

		public void setMessage(int resId) {
			args.putInt(MESSAGE, resId);
		}

		public void setFullWidth(boolean fullWidth) {
			args.putBoolean(FULL_WIDTH, fullWidth);
		}

		public void setTransparent(boolean transparent) {
			args.putBoolean(TRANSPARENT, transparent);
		}

		public void setInitialPath(String path) {
			args.putString(INITIAL_PATH, path);
		}

		public AppDialog build() {
			AppDialog dialog = new AppDialog();
			// Copies the bundle, so later changes to the Builder do not alter a dialog already
			// built.
			dialog.setArguments(new Bundle(args));
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}

	private DialogListener getListener() {
		// The activity must implement DialogListener, or this cast throws ClassCastException.
		return (DialogListener) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// setLayout must have been called, because a missing id reads as 0, which is not a valid
		// resource.
		final int layoutId = args.getInt(VIEW_ID);
		final boolean buttons = args.getBoolean(BUTTONS);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Inflated without a parent, because the dialog places the view itself.
		contentView = getActivity().getLayoutInflater().inflate(layoutId, null);
		builder.setView(contentView);
		// A resource id of 0 means unset for the title, the message and every button text.
		if (args.getInt(TITLE) != 0) {
			builder.setTitle(args.getInt(TITLE));
		}
		if (args.getInt(MESSAGE) != 0) {
			builder.setMessage(args.getInt(MESSAGE));
		}
		// With setButtonsVisible, OK appears even without a text; a set positive text shows the
		// button on its own.
		if (buttons || args.getInt(POSITIVE) != 0) {
			builder.setPositiveButton(textOr(args.getInt(POSITIVE), android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reports a result with which equal to DialogInterface.BUTTON_POSITIVE.
					getListener().onDialogResult(getTag(), args, which);
				}
			});
		}
		if (buttons || args.getInt(NEGATIVE) != 0) {
			builder.setNegativeButton(textOr(args.getInt(NEGATIVE), android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reports a cancel, not a result, the same call that back press and outside
					// touch lead to through onCancel.
					getListener().onDialogCancel(getTag(), args);
				}
			});
		}
		if (args.getInt(NEUTRAL) != 0) {
			// The neutral button needs a text; setButtonsVisible does not add it, and it reports
			// through its own callback.
			builder.setNeutralButton(args.getInt(NEUTRAL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getListener().onDialogButton(getTag(), args, which);
				}
			});
		}
		// Called before the dialog is created and shown, so the listener can fill the view first.
		getListener().onDialogViewCreated(contentView, layoutId);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(args.getBoolean(OUTSIDE));
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Window window = dialog.getWindow();
				if (args.getBoolean(FULL_WIDTH)) {
					// Spans the screen's width, with the height of its content.
					window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				if (args.getBoolean(TRANSPARENT)) {
					window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					// Removes both the background and the dimming of the screen behind the dialog.
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
				// Both shown callbacks fire, the view one first.
				getListener().onDialogShown(contentView, layoutId);
				getListener().onDialogShown(dialog, args);
			}
		});
		return dialog;
	}

	private static int textOr(int resId, int fallback) {
		return resId != 0 ? resId : fallback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Receives back press and, when enabled, outside touch, which are reported the same way as
		// the negative button.
		getListener().onDialogCancel(getTag(), getArguments());
	}

	/**
	 * A choice made in the dialog's own list: closes the dialog and reports the position as its
	 * result.
	 */
	public void onItemSelected(int which) {
		// Dismisses first, then reports; which is the list position, not a button constant.
		dismiss();
		getListener().onDialogResult(getTag(), getArguments(), which);
	}
}
