/*
 * Implemented by the activity that hosts AppDialog; the tag and arguments identify which dialog
 * reports, and which is either a button constant or a list position.
 */
package telvezo.app.usbcamera.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * Told by an AppDialog what happens to it. Each call carries the dialog's arguments, whose
 * "view_id" is the layout the dialog shows.
 */
public interface DialogListener {
	void onDialogResult(String tag, Bundle arg, int which);

	void onDialogCancel(String tag, Bundle arg);

	void onDialogButton(String tag, Bundle arg, int which);

	void onDialogViewCreated(View view, int viewId);

	void onDialogShown(View view, int viewId);

	void onDialogShown(Dialog dialog, Bundle arg);
}
