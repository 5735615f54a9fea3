package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import telvezo.SharedComponents;
import telvezo.app.usbcamera.dialog.AppDialog;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.owlift.OwliftUtil;
import telvezo.trial.usbcamera.R;
import telvezo.trial.usbcamera.ResourceIds;
import telvezo.usb.UsbException;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class MainActivity extends Activity implements Handler.Callback, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, UsbCameraHost, DialogListener {

	public static final int CAMERA_MODE_5 = 5;
	static final String APP_PACKAGE = "telvezo.bigc.usbcamera";
	static final String CELLWATCH_PACKAGE = "telvezo.app.cellwatch";

	
	private GLView glView;

	private AppDialog owliftDialog;
	private AppDialog owliftMarkerDialog;
	private UsbCameraController cameraController = UsbCameraController.getInstance();
	private MenuItem menuItemFlash = null;
	private MenuItem menuItemCamera = null;
	private MenuItem menuItemFour = null;
	
	private boolean enabled = true;
	private int displayMode = 0;
	
	
	private MessageDialogFragment aboutDialog = null;
	
	private int densityScale = 1;
	
	private AppDialog camTermDialog = null;

	private AppDialog activeDialog = null;
	private AppDialog activeDialog2 = null;
	
	private MenuItem delayMenuItem = null;
	private AppDialog errorDialog = null;
	private AppDialog recordDialog = null;
	private AppDialog dirDialog = null;
	private String lastMessage = null;
	private AppDialog newDirDialog = null;
	private AppDialog rtspDialog = null;
	
	private static class AlphanumericFilter implements InputFilter
	{

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
            // Any inserted chunk with a non-alphanumeric character is dropped whole rather than
            // trimmed. A deletion has an empty source, which fails the pattern, but returning ""
            // then keeps the deletion.
            if (!source.toString().matches("^[a-zA-Z0-9]+$"))
            {
                return "";
            }
            return source;
		}
		
	}
	
	
	/**
	 * Wraps startUsbStream so it can be run later as a Runnable.
	 */
	private class DeferredAction implements Runnable {

		DeferredAction() {
		}

		@Override
		public void run() {
			startUsbStream();
		}
		
	}
	
	
	private void createNewDirectory()
	{
		// lastMessage holds the directory the new folder is created in. When it is null the whole
		// method does nothing, with no toast and no reopened dialog.
		Dialog dlg = newDirDialog.getDialog();
		ResourceIds.Id idRef = SharedComponents.textComponent;
		EditText edit = (EditText) dlg.findViewById(R.id.new_dir);
		final String name = edit.getText().toString();
		int resId;
		if (lastMessage != null)
		{
			File f = new File(lastMessage+"/"+name);
			ResourceIds.Str stringRef = SharedComponents.imageComponent;
			if (name == null || name.length() <= 0)
			{
				stringRef = SharedComponents.imageComponent;
				resId = R.string.no_dir_name;
			}
			else if (f.exists())
			{
				stringRef = SharedComponents.imageComponent;
				resId = R.string.exist_dir;
			}
			else
			{
				// mkdir creates one level only, so it fails when the parent path does not exist.
				if (f.mkdir())
				{
					stringRef = SharedComponents.imageComponent;
					resId = R.string.create_dir2;
				}
				else
				{
					stringRef = SharedComponents.imageComponent;
					resId = R.string.fail_create_dir;
				}
			}
			showToast(resId, Toast.LENGTH_SHORT);
			// The directory list is reopened after every outcome, so the user returns to it with
			// the new folder or the error shown.
			showDirSelectDialog();
		}
	}
	
	
	private void applyRtspSettings()
	{
		boolean change = false;
		Dialog dlg = rtspDialog.getDialog();
		ResourceIds.Id idRef = SharedComponents.textComponent;
		CheckBox cbSoundRTSP = (CheckBox) dlg.findViewById(R.id.check_sound_rtsp);
		boolean useRTSPSound = cbSoundRTSP.isChecked();
		idRef = SharedComponents.textComponent;
		EditText editBitrate = (EditText) dlg.findViewById(R.id.edit_rtsp_bitrate);
		String value = editBitrate.getText().toString();
		// Unparsable or empty input keeps 2000000. Parsed values are clamped to 100000..5000000,
		// so "9000000" becomes 5000000.
		int bitrate = 2000000;
		try
		{
			bitrate = Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
		}
		if (bitrate > 5000000)
		{
			bitrate = 5000000;
		}
		else if (bitrate < 100000)
		{
			bitrate = 100000;
		}
		idRef = SharedComponents.textComponent;
		EditText editPort = (EditText) dlg.findViewById(R.id.edit_rtsp_port);
		value = editPort.getText().toString();
		// The port falls back to 11039 when unparsable and is clamped to 1024..65535, which keeps
		// it out of the privileged range below 1024.
		int port = 11039;
		try
		{
			port = Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
		}
		if (port > 65535)
		{
			port = 65535;
		}
		else if (port < 1024)
		{
			port = 1024;
		}
		// This comparison must run before the setters below, or it would always compare equal and
		// the change would never be saved.
		if (bitrate != cameraController.getRtspBitrate() ||
			port != cameraController.getRtspPort() || 
			cameraController.isRtspSoundUse() != useRTSPSound)
		{
			change = true;
		}
		// The setters always run, but settings are saved only when a value differed from the
		// controller's.
		cameraController.setRtspSoundUse(useRTSPSound);
		cameraController.setRtspBitrate(bitrate);
		cameraController.setRtspPort(port);
		if (change)
		{
			cameraController.saveSettings();
		}
	}
	
	// 共通ダイアログのOKボタン押下時の処理
	@Override
	public void onDialogResult(String tag, Bundle arg, int which) {
		// Results are routed by the layout id stored under "view_id". Each branch also needs its
		// dialog field to be non-null, so a result for a dialog already cleared is ignored.
		int viewId = arg.getInt("view_id");
		ResourceIds.Layout layoutRef = SharedComponents.layoutComponent;
		if (R.layout.login == viewId && activeDialog != null)
		{
			handleLogin();
		}
		else
		{
			layoutRef = SharedComponents.layoutComponent;
			if (R.layout.other == viewId && activeDialog2 != null)
			{
				applyOtherSettings();
			}
			else
			{
				layoutRef = SharedComponents.layoutComponent;
				if (R.layout.record == viewId && recordDialog != null)
				{
					applyRecordSettings();
				}
				else
				{
					layoutRef = SharedComponents.layoutComponent;
					// Choosing a directory copies lastMessage into the record dialog, so both
					// dialogs must still exist.
					if (R.layout.dirselect == viewId && dirDialog != null && recordDialog != null)
					{
						Dialog dlg = recordDialog.getDialog();
						ResourceIds.Id idRef = SharedComponents.textComponent;
						TextView txt = (TextView) dlg.findViewById(R.id.text_rec_directory);
						txt.setText(lastMessage);
					}
					else
					{
						layoutRef = SharedComponents.layoutComponent;
						if (R.layout.newdir == viewId && newDirDialog != null)
						{
							createNewDirectory();
						}
						else
						{
							layoutRef = SharedComponents.layoutComponent;
							if (R.layout.rtsp == viewId && rtspDialog != null)
							{
								applyRtspSettings();
							}
						}
					}
				}
			}
		}
	}
	
	// 共通ダイアログのキャンセルボタン押下時の処理
	@Override
	public void onDialogCancel(String tag, Bundle arg) {
		int viewId = arg.getInt("view_id");
		ResourceIds.Layout layoutRef = SharedComponents.layoutComponent;
		if (R.layout.login == viewId && activeDialog != null)
		{
			ResourceIds.Str stringRef = SharedComponents.imageComponent;
			showToast(R.string.cancel_login, Toast.LENGTH_SHORT);
			activeDialog = null;
		}
		else
		{
			layoutRef = SharedComponents.layoutComponent;
			// Cancelling the directory list resets lastMessage to the record dialog's default
			// directory text, dropping any browsing done in the list.
			if (R.layout.dirselect == viewId && dirDialog != null)
			{
				if (recordDialog != null)
				{
					Dialog dlg = recordDialog.getDialog();
					ResourceIds.Id idRef = SharedComponents.textComponent;
					TextView txt = (TextView) dlg.findViewById(R.id.text_rec_dir_def);
					lastMessage = txt.getText().toString();
				}
				dirDialog = null;
			}
			else
			{
				layoutRef = SharedComponents.layoutComponent;
				if (R.layout.newdir == viewId && newDirDialog != null)
				{
					// Cancelling new-folder creation goes back to the directory list instead of
					// closing the flow.
					showDirSelectDialog();
				}
			}
		}
	}

	private void setGravityLeft(Window w)
	{
        // A dialog without a window is left unchanged.
        if (w != null)
        {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = Gravity.LEFT;
            w.setAttributes(lp);
        }
	}
	
	@Override
	public void onDialogShown(View view, int viewId) {
		ResourceIds.Layout layoutRef = SharedComponents.layoutComponent;
		if (R.layout.owlift == viewId)
		{
	        if (owliftDialog != null)
	        {
	        	// Both owlift dialogs are pinned to the left edge of the screen.
	        	setGravityLeft(owliftDialog.getDialog().getWindow());
	        }
		}
		else
		{
			layoutRef = SharedComponents.layoutComponent;
			if (R.layout.owlift_marker == viewId && owliftMarkerDialog != null)
			{
				setGravityLeft(owliftMarkerDialog.getDialog().getWindow());
			}
		}
	}
	
	// 共通ダイアログのビュー生成時の初期化処理
	@Override
	public void onDialogViewCreated(View view, int viewId) {
		ResourceIds.Layout layoutRef = SharedComponents.layoutComponent;
		if (R.layout.login == viewId && activeDialog != null)
		{
			ResourceIds.Id idRef = SharedComponents.textComponent;
			EditText id = (EditText) view.findViewById(R.id.login_id);
			id.setFilters(new InputFilter[] { new AlphanumericFilter() });
			// text input, e-mail address variation
			id.setInputType(33);
		}
		else
		{
			layoutRef = SharedComponents.layoutComponent;
			if (R.layout.camterm == viewId && camTermDialog != null)
			{
				// A binding failure is reported, but the buttons are still wired so the dialog can
				// be closed.
				try
				{
					cameraController.bindCameraTermView(view, true);
				}
				catch (UsbException e)
				{
					onError(e);
				}
				ResourceIds.Id idRef = SharedComponents.textComponent;
				Button close = (Button) view.findViewById(R.id.button_close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the field makes later callbacks for this layout be ignored.
						camTermDialog.dismiss();
						camTermDialog = null;
					}
				});
				idRef = SharedComponents.textComponent;
				Button save = (Button) view.findViewById(R.id.button_save);
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							cameraController.saveCameraTerms();
						}
						catch (UsbException e)
						{
							onError(e);
						}
						// The dialog is dismissed and released even when saving failed.
						camTermDialog.dismiss();
						camTermDialog = null;
					}
				});
				idRef = SharedComponents.textComponent;
				Button reset = (Button) view.findViewById(R.id.button_reset);
				reset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							cameraController.resetCameraTerms();
							Dialog dlg = camTermDialog.getDialog();
							ResourceIds.Id idRef = SharedComponents.textComponent;
							View termView = dlg.findViewById(R.id.camterm);
							// Rebinding after the reset refreshes the view with the values now
							// held by the controller.
							cameraController.bindCameraTermView(termView, false);
						}
						catch (UsbException e)
						{
							onError(e);
						}
					}
				});
			}
			else
			{
				layoutRef = SharedComponents.layoutComponent;
				if (R.layout.volume == viewId && errorDialog != null)
				{
					setupVolumeView(view);
				}
				else
				{
					layoutRef = SharedComponents.layoutComponent;
					if (R.layout.record == viewId && recordDialog != null)
					{
						setupRecordView(view);
					}
					else
					{
						layoutRef = SharedComponents.layoutComponent;
						if (R.layout.other == viewId && activeDialog2 != null)
						{
							setupOtherView(view);
						}
						else
						{
							layoutRef = SharedComponents.layoutComponent;
							if (R.layout.dirselect == viewId && dirDialog != null)
							{
								setupDirSelectView(view, lastMessage);
							}
							else
							{
								layoutRef = SharedComponents.layoutComponent;
								if (R.layout.owlift == viewId && owliftDialog != null)
								{
									setupOwliftView(view);
								}
								else
								{
									layoutRef = SharedComponents.layoutComponent;
									if (R.layout.owlift_marker == viewId && owliftMarkerDialog != null)
									{
										setupOwliftMarkerView(view);
									}
									else
									{
										layoutRef = SharedComponents.layoutComponent;
										if (R.layout.rtsp == viewId && rtspDialog != null)
										{
											setupRtspView(view);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private int getTempCelsius()
	{
		// The result stays in hundredths: subtracting 27315 (273.15 K times 100) turns 29815 into
		// 2500, meaning 25.00 degrees Celsius.
		return cameraController.getOwliftMinTemp() - 27315;
	}
	
	private int getBoardTempCelsius()
	{
		return cameraController.getOwliftMaxTemp() - 27315;
	}
	
	/**
	 * k100 is in hundredths of a kelvin, so 29815 gives 25.0 for unit 0 (Celsius), 77.0 for unit 1
	 * (Fahrenheit) and 298.15 for any other unit (kelvin). Inputs of 200 or less return 0.0
	 * whatever the unit.
	 */
	private double convertTemperature(int k100, int tempUnit)
	{
		double ret = 0.0;
		if (k100 > 200)
		{
			if (tempUnit == 0)
			{
				ret = ((double) k100 / 100.0) - 273.15;
			}
			else if (tempUnit == 1)
			{
				ret = (((double) k100 / 100.0) - 273.15) * 1.8 + 32.0;
			}
			else
			{
				ret = (double) k100 / 100.0;
			}
		}
		return ret;
	}
	
	private String formatTemperature(int k100, int tempUnit)
	{
		String tempUnitType = "C";
		if (tempUnit == 1)
		{
			tempUnitType = "F";
		}
		else if (tempUnit == 2)
		{
			tempUnitType = "K";
		}
		// The BigDecimal takes the exact binary value of the double, then HALF_UP rounds to one
		// decimal, so 29815 with unit 0 reads "25.0C".
		BigDecimal bd = new BigDecimal(convertTemperature(k100, tempUnit));
		return bd.setScale(1, RoundingMode.HALF_UP).toString()+tempUnitType;
	}
	
	/**
	 * With AGC on, the manual min/max range rows are hidden and disabled and the decode type
	 * choice is shown. With AGC off it is the reverse.
	 */
	private void updateAgcControls(View view, boolean isAgcChecked)
	{
		ResourceIds.Id idRef = SharedComponents.textComponent;
		TextView min = (TextView) view.findViewById(R.id.textView_min);
		idRef = SharedComponents.textComponent;
		TextView max = (TextView) view.findViewById(R.id.textView_max);
		idRef = SharedComponents.textComponent;
		TextView minRange = (TextView) view
				.findViewById(R.id.textView_min_range);
		idRef = SharedComponents.textComponent;
		TextView maxRange = (TextView) view
				.findViewById(R.id.textView_max_range);
		idRef = SharedComponents.textComponent;
		SeekBar inputMin = (SeekBar) view.findViewById(R.id.seekBar_input_min);
		idRef = SharedComponents.textComponent;
		SeekBar inputMax = (SeekBar) view.findViewById(R.id.seekBar_input_max);
		idRef = SharedComponents.textComponent;
		TextView rangeText = (TextView) view
				.findViewById(R.id.textView_InputRange);
		idRef = SharedComponents.textComponent;
		LinearLayout owliftRangeMin = (LinearLayout) view
				.findViewById(R.id.linearLayout_owliftRangeMin);
		idRef = SharedComponents.textComponent;
		LinearLayout owliftRangeMax = (LinearLayout) view
				.findViewById(R.id.linearLayout_owliftRangeMax);
		idRef = SharedComponents.textComponent;
		RadioGroup agcGroup = (RadioGroup) view
				.findViewById(R.id.radioGroup_decodeType);

		if (isAgcChecked == true)
		{
			owliftRangeMin.setVisibility(View.GONE);
			owliftRangeMax.setVisibility(View.GONE);
			rangeText.setVisibility(View.GONE);
			agcGroup.setVisibility(View.VISIBLE);
			min.setEnabled(!isAgcChecked);
			max.setEnabled(!isAgcChecked);
			minRange.setEnabled(!isAgcChecked);
			maxRange.setEnabled(!isAgcChecked);
			inputMin.setEnabled(!isAgcChecked);
			inputMax.setEnabled(!isAgcChecked);
		}
		else
		{
			owliftRangeMin.setVisibility(View.VISIBLE);
			owliftRangeMax.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);
			agcGroup.setVisibility(View.GONE);
			min.setEnabled(!isAgcChecked);
			max.setEnabled(!isAgcChecked);
			minRange.setEnabled(!isAgcChecked);
			maxRange.setEnabled(!isAgcChecked);
			inputMin.setEnabled(!isAgcChecked);
			inputMax.setEnabled(!isAgcChecked);
		}
	}

	private OwliftUtil.DecodeType resolveDecodeType(boolean isAgc, int colorTypeId, int decodeTypeId) {
		OwliftUtil.DecodeType decodeType;
		boolean linearAGC = false;

		ResourceIds.Id idRef = SharedComponents.textComponent;
		// The decode type radio matters only when isAgc is true. Otherwise the plain 16-bit
		// variant of the colour is chosen.
		if (decodeTypeId == R.id.radio_decodeType_LAGC) {
			linearAGC = true;
		}

		idRef = SharedComponents.textComponent;
		if (colorTypeId == R.id.radio_colorType_blue_orange) {
			if (isAgc == true) {
				if (linearAGC == true) {
					decodeType = OwliftUtil.DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
				} else {
					decodeType = OwliftUtil.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
				}
			}
			else
			{
				decodeType = OwliftUtil.DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
			}
		}
		else 
		{
			idRef = SharedComponents.textComponent;
			if (colorTypeId == R.id.radio_colorType_rainbow) {
				if (isAgc == true) {
					if (linearAGC == true) {
						decodeType = OwliftUtil.DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
					} else {
						decodeType = OwliftUtil.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
					}
				}
				else
				{
					decodeType = OwliftUtil.DecodeType.OWDECODETYPE_RAINBOW_16;
				}
			}
			else
			{
				idRef = SharedComponents.textComponent;
				if (colorTypeId == R.id.radio_colorType_gray) {
					if (isAgc == true) {
						if (linearAGC == true) {
							decodeType = OwliftUtil.DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16;
						} else {
							decodeType = OwliftUtil.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
						}
					}
					else
					{
						decodeType = OwliftUtil.DecodeType.OWDECODETYPE_GRAY_16;
					}
				}
				else
				{
					// An unknown colour id falls back to non-linear AGC blue-orange, even when
					// isAgc is false.
					decodeType = OwliftUtil.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
				}
			}
		}

		return  decodeType;

	}
}
