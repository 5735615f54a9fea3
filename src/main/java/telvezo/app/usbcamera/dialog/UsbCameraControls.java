/*
 * Binds a UVC camera's controls to a settings view and applies saved values to the device. A
 * static table of ControlSpec rows pairs each control id, plus an optional automatic-mode control,
 * with the label, seek bar and check box ids of its row. bindControls walks that table and hands
 * each row to the slider, checkbox, pan-tilt or power-line-frequency binder, which looks up the
 * ControlItem in the input terminal or the processing unit. Listeners attached by those binders
 * write user changes back to the device and pass any UsbException to the CameraCallback given at
 * construction. The constructor can replay a ControlDefaults map, and restoreDefaults resets the
 * listed controls toward their device defaults.
 */
package telvezo.app.usbcamera.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import telvezo.app.usbcamera.CameraCallback;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;
import telvezo.usb.UvcCamera.CameraTerminalControl;
import telvezo.usb.UvcCamera.ControlId;
import telvezo.usb.UvcCamera.ControlItem;
import telvezo.usb.UvcCamera.ControlUnit;
import telvezo.usb.UvcCamera.ProcessingControl;

import java.util.HashMap;
import java.util.Map;

public class UsbCameraControls {

	// セッターに渡すパンチルト値範囲リミット
	public static final int PAN_MAX = +648000;
	/**
	 * PAN_MIN packed into both halves also serves as the unset marker for pan-tilt, because that
	 * packed value is what the constructor and ControlDefaults compare against instead of
	 * UNSET_VALUE.
	 */
	public static final int PAN_MIN = -648000;
	/**
	 * Returned by readControl for an absent or unreadable control and by ControlDefaults for a
	 * missing entry. The constructor writes only values greater than it.
	 */
	public static final long UNSET_VALUE = -999999;
	
	// AUTO_EXPOSURE_MODE の値
	private static final int MODE_MANUAL = 0x1; 
	private static final int MODE_AUTO_BOTH = 0x2;
	private static final int MODE_IRIS_AUTO = 0x4;
	private static final int MODE_EXPOSURE_AUTO = 0x8;

	/**
	 * A zero resource id means that widget is absent from the row. bindControls chooses the binder
	 * by testing which of these ids are non-zero.
	 */
	protected static final class ControlSpec {

		ControlId ctrlId; // シークバーまたはチェックボックスとして実装する対象
		ControlId autoCtrlId; // シークバーの場合はシークバー非活性条件（あるいはチェックボックスとして実装する対象）
		int seekBarId; // シークバー適用時
		int labelId; // テキストビューID
		int labelStringId;
		int checkBoxId; // チェックボックス適用時

		ControlSpec(ControlId ctrlId, ControlId autoCtrlId, int labelId, int labelStringId, int seekBarId,
				int checkBoxId) {
			this.ctrlId = ctrlId;
			this.autoCtrlId = autoCtrlId;
			this.seekBarId = seekBarId;
			this.labelId = labelId;
			this.labelStringId = labelStringId;
			this.checkBoxId = checkBoxId;
		}
	}

	/**
	 * Array order is both the binding order and the index used by getControlId and
	 * getAutoControlId. The power-line-frequency row has all ids zero, so it falls through to its
	 * own branch in bindControls.
	 */
	private static final ControlSpec[] CONTROLS = new ControlSpec[] {
			new ControlSpec(CameraTerminalControl.ZOOM_ABSOLUTE, null, R.id.textView_label_zoom,
					R.string.ct_zoom, R.id.seekBar_zoom, 0),
			new ControlSpec(CameraTerminalControl.FOCUS_ABSOLUTE, CameraTerminalControl.FOCUS_AUTO,
					R.id.textView_label_focus, R.string.ct_focus, R.id.seekBar_focus, R.id.checkBox_focus_auto),
			new ControlSpec(ProcessingControl.BRIGHTNESS, null, R.id.textView_label_brightness,
					R.string.pu_brightness, R.id.seekBar_brightness, 0),
			new ControlSpec(ProcessingControl.CONTRAST, null, R.id.textView_label_contrast,
					R.string.pu_contrast, R.id.seekBar_contrast, 0),
			new ControlSpec(ProcessingControl.SATURATION, null, R.id.textView_label_saturation,
					R.string.pu_saturation, R.id.seekBar_saturation, 0),
			new ControlSpec(ProcessingControl.SHARPNESS, null, R.id.textView_label_sharpness, R.string.pu_sharpness,
					R.id.seekBar_sharpness, 0),
			new ControlSpec(ProcessingControl.GAMMA, null, R.id.textView_label_gamma, R.string.pu_gamma,
					R.id.seekBar_gamma, 0),
			new ControlSpec(ProcessingControl.GAIN, null, R.id.textView_label_gain, R.string.pu_gain,
					R.id.seekBar_gain, 0),
			new ControlSpec(ProcessingControl.HUE, ProcessingControl.HUE_AUTO, R.id.textView_label_hue,
					R.string.pu_hue, R.id.seekBar_hue, R.id.checkBox_hue_auto),
			new ControlSpec(ProcessingControl.WHITE_BALANCE_TEMPERATURE,
					ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO, R.id.textView_label_whitebalancetemparature,
					R.string.pu_whitebalancetemparature, R.id.seekBar_whitebalancetemparature,
					R.id.checkBox_whitebalancetemparature_auto),
			new ControlSpec(ProcessingControl.POWER_LINE_FREQUENCY, null, 0, 0, 0, 0),
			new ControlSpec(CameraTerminalControl.SCANNING_MODE, null,
					R.id.textView_label_scanningmode, R.string.ct_scanningmode, 0, R.id.checkBox_scanningmode),
			new ControlSpec(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE,
					CameraTerminalControl.AUTO_EXPOSURE_MODE, R.id.textView_label_ae,
					R.string.ct_ae, R.id.seekBar_ae, R.id.checkBox_ae_auto),

			new ControlSpec(CameraTerminalControl.AUTO_EXPOSURE_PRIORITY, null, R.id.textView_label_ae_priority,
					R.string.ct_ae_priority, 0, R.id.checkBox_ae_priority),
			new ControlSpec(CameraTerminalControl.IRIS_ABSOLUTE, CameraTerminalControl.AUTO_EXPOSURE_MODE,
					R.id.textView_label_iris, R.string.ct_iris, R.id.seekBar_iris, R.id.checkBox_iris_auto),
			new ControlSpec(CameraTerminalControl.PAN_TILT_ABSOLUTE, null, R.id.textView_label_pantilt,
					R.string.ct_pantilt, 0, 0), // 特殊制御
			new ControlSpec(CameraTerminalControl.ROLL_ABSOLUTE, null, R.id.textView_label_roll, R.string.ct_roll,
					R.id.seekBar_roll, 0),
			new ControlSpec(CameraTerminalControl.PRIVACY, null,
					R.id.textView_label_privacy, R.string.ct_privacy, 0, R.id.checkBox_privacy),
			new ControlSpec(ProcessingControl.BACKLIGHT_COMPENSATION, null, R.id.textView_label_backlight,
					R.string.pu_backlight, R.id.seekBar_backlight, 0),
			new ControlSpec(ProcessingControl.DIGITAL_MULTIPLIER, null,
					R.id.textView_label_digital_multi, R.string.pu_digital_multi, R.id.seekBar_digital_multi, 0),
			new ControlSpec(ProcessingControl.DIGITAL_MULTIPLIER_LIMIT, null,
					R.id.textView_label_digital_limit, R.string.pu_digital_limit, R.id.seekBar_digital_limit, 0),

	};

	protected static final ControlSpec[] getControls() {
		return CONTROLS;
	}

	public static final int getControlCount() {
		return getControls().length;
	}

	/**
	 * Only an index past the end yields null. A negative index still reaches the array access.
	 */
	public static final ControlId getControlId(int index) {
		if (getControlCount() <= index)
			return null;
		return getControls()[index].ctrlId;
	}

	public static final ControlId getAutoControlId(int index) {
		if (getControlCount() <= index)
			return null;
		return getControls()[index].autoCtrlId;
	}

	private UsbCameraControls() {
		// NOP
	}

	/**
	 * For each table row, the saved control value and auto value are written as a pair, but only
	 * when the control value is above its unset marker. If any write throws UsbException, the
	 * remaining rows are skipped and the device is reset with restoreDefaults, and any error from
	 * that reset is dropped.
	 */
	public UsbCameraControls(CameraCallback act, UvcCamera uvcFunc, ControlDefaults defaultSettings)
	{
		this.host = act;
		if(null != defaultSettings) {
			try {
				for(ControlSpec di : getControls()) {
					long ctrlValue = defaultSettings.getValueOrDefault(di.ctrlId);
					long autoCtrlValue = defaultSettings.getValueOrDefault(di.autoCtrlId);
					long defVal = UNSET_VALUE;
					// Pan-tilt is packed into a long, so its marker is the packed PAN_MIN pair
					// rather than UNSET_VALUE. An unset entry therefore equals defVal and is
					// skipped.
					if(CameraTerminalControl.PAN_TILT_ABSOLUTE == di.ctrlId) {
						defVal = packPanTilt(PAN_MIN, PAN_MIN);
					}
					if( defVal < ctrlValue ) {
						writeControlPair(uvcFunc, di.ctrlId, ctrlValue, di.autoCtrlId, autoCtrlValue);
					}
				}
			} catch(UsbException ex) {
				try {
					restoreDefaults(uvcFunc);
				} catch(Exception ex2) {
					// NOP
				}
			}
		}
	}

	/**
	 * Holds values keyed by control id for the constructor to replay. Ids that are never set read
	 * back as the same unset markers the constructor skips.
	 */
	public static class ControlDefaults {

		Map<ControlId, Long> values = null;
		
		public ControlDefaults() {
			values = new HashMap<ControlId, Long>();
		}
		
		public void setValue(ControlId ctrlId, long value) {
			values.put(ctrlId, value);
		}
		
		private long getValueOrDefault(ControlId ctrlId) {
			Long value = values.get(ctrlId);
			if (null == value) {
				// Gives a missing pan-tilt entry the packed PAN_MIN pair, matching defVal in the
				// constructor, so an absent entry is never written.
				return (ctrlId == CameraTerminalControl.PAN_TILT_ABSOLUTE) ? packPanTilt(PAN_MIN, PAN_MIN) : UNSET_VALUE;
			}
			return value.longValue();
		}
	};

	private CameraCallback host = null;

	/**
	 * Refreshes the cached value from the device before reading it. UNSET_VALUE stands for both
	 * "no such control" and "not readable".
	 */
	public long readControl(UvcCamera uvcFunc, ControlId ctrlId) throws UsbException {
		ControlItem ctrl = findControl(uvcFunc, ctrlId);
		if(null != ctrl) ctrl.readValue();
		return ((ctrl == null) || !ctrl.isGettable()) ? UNSET_VALUE : ctrl.getValue();
	}

	/**
	 * Searches the input terminal first and falls back to the processing unit. The result is null
	 * when neither unit has the id.
	 */
	private ControlItem findControl(UvcCamera uvcFunc, ControlId ctrlId) {
		ControlUnit cameraCtrlUnit = uvcFunc.getInputTerminal();
		ControlUnit procUnit = uvcFunc.getProcessingUnit();

		ControlItem ctrl = cameraCtrlUnit.findControl(ctrlId);
		if (ctrl == null)
			ctrl = procUnit.findControl(ctrlId);
		
		return ctrl;
	}

	/**
	 * The seek-bar test comes first, so a row with both a seek bar and a check box is bound as a
	 * slider, and its check box becomes the auto toggle. init decides whether the
	 * power-line-frequency value is re-read from the device.
	 */
	public void bindControls(View view, UvcCamera uvcFunc, boolean init) throws UsbException {
		for(ControlSpec di : getControls()) {
			ControlItem ctrl;
			if (di.seekBarId != 0) {
				ctrl = findControl(uvcFunc, di.ctrlId);
				ControlItem autoCtrl = findControl(uvcFunc, di.autoCtrlId);
				bindSliderRow(view, ctrl, autoCtrl, di);
			}
			else if (di.checkBoxId != 0) 
			{
				ctrl = findControl(uvcFunc, di.ctrlId);
				bindCheckboxRow(view, ctrl, di);
			} 
			else if (ProcessingControl.POWER_LINE_FREQUENCY == di.ctrlId) 
			{
				ControlUnit procUnit = uvcFunc.getProcessingUnit();
				ControlItem ctrlPLF = procUnit.findControl(ProcessingControl.POWER_LINE_FREQUENCY);
				bindPowerLineFrequency(view, ctrlPLF, init);
			} 
			else if (CameraTerminalControl.PAN_TILT_ABSOLUTE == di.ctrlId) 
			{ 
				ctrl = findControl(uvcFunc, di.ctrlId);
				bindPanTiltRow(view, ctrl, di);
			}
		}
	}
	/**
	 * Runs per row: first the main control is reset, then its auto control, so the auto check
	 * below sees the auto value still in effect.
	 */
	public void restoreDefaults(UvcCamera uvcFunc) throws UsbException
	{
		for(ControlSpec di : getControls()) {
			ControlItem ctrl = findControl(uvcFunc, di.ctrlId);
			ControlItem autoCtrl = findControl(uvcFunc, di.autoCtrlId);
			if (null != ctrl) 
			{
				// isAutoActive reads the cached auto value, so it is refreshed first.
				if(null != autoCtrl) autoCtrl.readValue();
				if (ctrl.isSettable()) {
					// A control that the device updates by itself is left alone while its auto
					// mode is on.
					if(!ctrl.isAutoUpdate() || !isAutoActive(ctrl, autoCtrl)) {
						ctrl.setValue(ctrl.getDefaultValue());
					}
				}
			}
			if(null != autoCtrl) {
				if (autoCtrl.isSettable()) {
					autoCtrl.setValue(autoCtrl.getDefaultValue());
				}
			}
		}
	}

	/**
	 * The exposure mode is decoded per control through isAeModeActive. Any other auto control
	 * counts as on when non-zero, and a missing control or auto control means off.
	 */
	private boolean isAutoActive(ControlItem ctrl, ControlItem autoCtrl) {
		return ( (null == ctrl) || (null == autoCtrl) ) ? 
				false : (CameraTerminalControl.AUTO_EXPOSURE_MODE == autoCtrl.getId()) ? 
				isAeModeActive(autoCtrl.getValue(), ctrl.getId()) : (null != autoCtrl) && (0 != autoCtrl.getValue());
	}

	/**
	 * Writes the auto control before the main one, so the auto-active test on the main control
	 * sees the mode just written.
	 */
	public void writeControlPair(UvcCamera uvcFunc, ControlId ctrlId, long ctrlValue, ControlId autoCtrlId, long autoCtrlValue ) throws UsbException
	{
		ControlItem ctrl = findControl(uvcFunc, ctrlId);
		ControlItem autoCtrl = findControl(uvcFunc, autoCtrlId);
		// 自動制御を先に設定する
		if (null != autoCtrl)
		{
			if (autoCtrl.isSettable()) {
				// The exposure mode is passed through as its mode value. Other auto controls are
				// reduced to a flag: zero or negative becomes 0, anything else becomes 1.
				if(CameraTerminalControl.AUTO_EXPOSURE_MODE == autoCtrl.getId())
					autoCtrl.setValue(autoCtrlValue);
				else
					autoCtrl.setValue((autoCtrlValue<=0) ? 0 : 1);
			}
		}
		if (null != ctrl) {
			if (ctrl.isSettable()) {
				if (!ctrl.isAutoUpdate() || !isAutoActive(ctrl, autoCtrl)) {
					long max = ctrl.getMaximum();
					long min = ctrl.getMinimum();
					// The whole-value range check covers ordinary controls. A packed pan-tilt
					// value may fail it even when each axis is in range, so that case is checked
					// again below, one axis at a time.
					if ((max >= ctrlValue) && (min <= ctrlValue)) {
						ctrl.setValue(ctrlValue);
					}
					else if(CameraTerminalControl.PAN_TILT_ABSOLUTE == ctrlId) {
						// Each half is unpacked and compared with its own bounds. For example, a
						// pan of 10 and a tilt of -5 are written only if 10 lies within the pan
						// bounds and -5 lies within the tilt bounds.
						long panMax = hexDigitsToInt(max, true);
						long panMin = hexDigitsToInt(min, true);
						long panCur = hexDigitsToInt(ctrlValue, true);
						long tiltMax = hexDigitsToInt(max, false);
						long tiltMin = hexDigitsToInt(min, false);
						long tiltCur = hexDigitsToInt(ctrlValue, false);
						if( (panMax >= panCur) && (panMin <= panCur) && (tiltMax >= tiltCur) && (tiltMin <= tiltCur)) {
							ctrl.setValue(ctrlValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a slider offset into a device value aligned to the control's resolution step.
	 */
	private long snapValue(ControlItem ctrl, long v) {
		long res = ctrl.getResolution();
		long min = ctrl.getMinimum();
		return snapToStep(res, min, v);
	}
	
	/**
	 * v is an offset from min. It is floored to a multiple of res and then shifted back by min.
	 * With res 2, min -10 and v 7, the result is 6 + (-10) = -4. A res of zero makes this division
	 * throw.
	 */
	private long snapToStep(long res, long min, long v) {
		return (v / res) * res + min;
	}

	/**
	 * Seek bars start at zero, so progress is the value's offset from the minimum. A value of -4
	 * with minimum -10 gives progress 6.
	 */
	private int getProgress(ControlItem ctrl) {
		return toProgress(ctrl.getValue(), ctrl.getMinimum());
	}

	private int toProgress(long cur, long min) {
		return (int)(cur - min);
	}

	/**
	 * Shows one slider row in one of several states: hidden, auto, read-only, invalid or editable.
	 * Clicking the auto check box calls this method again to redraw the row after the mode
	 * changes.
	 */
	protected void bindSliderRow(View view, ControlItem ctrl, ControlItem autoCtrl, ControlSpec di) throws UsbException {

		TextView tvLabel = (TextView)view.findViewById(di.labelId);
		Activity activity = (Activity)view.getContext();
		String labelName = activity.getString(di.labelStringId);
		CheckBox cbAuto = null;
		if (0 != di.checkBoxId) cbAuto = (CheckBox)view.findViewById(di.checkBoxId);
		SeekBar sk = (SeekBar)view.findViewById(di.seekBarId);

		// The backlight row can also show as a radio group, so that group is hidden here as well.
		if (ctrl == null) {
			sk.setVisibility(View.GONE);
			sk.setProgress(0);
			if (null != cbAuto) {
				cbAuto.setVisibility(View.GONE);
			}
			tvLabel.setVisibility(View.GONE);
			if( ProcessingControl.BACKLIGHT_COMPENSATION == di.ctrlId )
			{
				View backlightGroup  = view.findViewById(R.id.radioGroup_backlight);
				backlightGroup.setVisibility(View.GONE);
			}
		} else {
			// The bar spans max - min, matching the offset used by getProgress.
			sk.setMax((int)(ctrl.getMaximum() - ctrl.getMinimum()));
			sk.setVisibility(View.VISIBLE);
			tvLabel.setVisibility(View.VISIBLE);

			boolean isAutoCtrlEnable = false;
			if (null != autoCtrl) {
				autoCtrl.readValue();
				isAutoCtrlEnable = isAutoActive(ctrl, autoCtrl);
			}
			// The label is greyed only when there is no auto control. With an auto control it
			// stays enabled next to the check box that can turn auto off.
			if ((null == autoCtrl && ctrl.isDisabled()) || isAutoCtrlEnable)
			{
				sk.setEnabled(false);
				sk.setProgress(0);
				if (null == autoCtrl) {
					tvLabel.setEnabled(false);
				}
				tvLabel.setText(labelName + " (Auto)");
			}
			else if(!ctrl.isSettable()) 
			{
				// A read-only control still shows its current position if it can be read.
				sk.setEnabled(false);
				if (ctrl.isGettable()) {
					sk.setProgress(getProgress(ctrl));
					tvLabel.setEnabled(false);
					tvLabel.setText(labelName + " (RO)");
				}
				else {
					sk.setProgress(0);
					tvLabel.setEnabled(false);
					tvLabel.setText(labelName + " (Inv)");
				}
			}
			else if(!ctrl.isGettable())
			{
				sk.setProgress(0);
				tvLabel.setEnabled(false);
				tvLabel.setText(labelName + " (Inv)");
			}
			else
			{
				// A backlight control with only two values is shown as a radio pair instead of the
				// seek bar. A wider range keeps the bar and hides the pair.
				if( ProcessingControl.BACKLIGHT_COMPENSATION == ctrl.getId() )
				{
					RadioGroup backlightGroup  = (RadioGroup)view.findViewById(R.id.radioGroup_backlight);
					// 2値の場合はシークバーの代わりにラジオボタンで表示する
					if(ctrl.getMaximum() - ctrl.getMinimum() == 1)
					{
						sk.setVisibility(View.GONE);
						backlightGroup.setVisibility(View.VISIBLE);
						RadioButton button = null;
						if(ctrl.getValue() == ctrl.getMinimum())
						{
							button = (RadioButton)backlightGroup.findViewById(R.id.radio_backlight_disable);
						}
						else
						{
							button = (RadioButton)backlightGroup.findViewById(R.id.radio_backlight_enable);
						}
						button.setChecked(true);
						// The listener is attached after setChecked, so the initial selection is
						// not written to the device. "Disable" stands for getMinimum() and "enable"
						// for getMaximum().
						backlightGroup.setOnCheckedChangeListener(new RadioSelectListener(ctrl, tvLabel, labelName, R.id.radio_backlight_disable));
					}
					else
					{
						sk.setVisibility(View.VISIBLE);
						backlightGroup.setVisibility(View.GONE);	
					}
				}
				// The bar is enabled here even when the backlight radio pair replaced it, since it
				// is then hidden.
				sk.setEnabled(true);

				// The value is re-read so the bar and label show the device's current value at
				// bind time.
				ctrl.readValue();
				sk.setProgress(getProgress(ctrl));
				tvLabel.setText(labelName + " (" + ctrl.getValue() + ")");

				sk.setOnSeekBarChangeListener(new ValueSeekListener(ctrl, tvLabel, labelName));
			}
			if (null != cbAuto) {
				cbAuto.setVisibility(View.VISIBLE);
				// The auto box is editable only if the auto control can be both written and read.
				// Otherwise it falls to the display-only branch.
				if ((null != autoCtrl) && autoCtrl.isSettable() && autoCtrl.isGettable()) {
					cbAuto.setEnabled(true);
					if(CameraTerminalControl.AUTO_EXPOSURE_MODE == autoCtrl.getId())
						cbAuto.setChecked(isAeModeActive(autoCtrl.getValue(), ctrl.getId()));
					else
						cbAuto.setChecked(0 != autoCtrl.getValue());
					
					final CheckBox box = cbAuto;
					cbAuto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								boolean checked = box.isChecked();
								// Exposure time and iris share one mode value, so only this row's
								// flag is changed and the other flag is kept. For example, with
								// the mode at iris-auto (4), checking the exposure box gives both
								// flags on, and the value written is 2.
								if(CameraTerminalControl.AUTO_EXPOSURE_MODE == autoCtrl.getId()) 
								{
									long cur = autoCtrl.getValue();
									boolean autoAE = isAeModeActive(cur, CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
									boolean autoIris = isAeModeActive(cur, CameraTerminalControl.IRIS_ABSOLUTE);
									if(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE == ctrl.getId())
										autoAE = checked;
									else
										autoIris = checked;
									long param = aeModeFlags(autoAE, autoIris);
									autoCtrl.setValue(param);
								}
								else 
								{
									autoCtrl.setValue(checked ? 1 : 0);
								}
								// Redraws the row so the slider's enabled state and label follow
								// the new auto mode.
								bindSliderRow(view, ctrl, autoCtrl, di);
							}
							catch (UsbException ex) {
								host.onError(ex);
							}
						}
					});
				}
				else {
					cbAuto.setEnabled(false);
					// The AE mode is decoded as on the editable path.
					if (null != autoCtrl)
						cbAuto.setChecked(CameraTerminalControl.AUTO_EXPOSURE_MODE == autoCtrl.getId()
								? isAeModeActive(autoCtrl.getValue(), ctrl.getId()) : 0 != autoCtrl.getValue());
				}
			}
		}
	}

	/**
	 * Maps the two flags to mode values: neither on → MODE_MANUAL, iris only → MODE_IRIS_AUTO,
	 * exposure only → MODE_EXPOSURE_AUTO, both on → MODE_AUTO_BOTH.
	 */
	private long aeModeFlags(boolean autoAE, boolean autoIris) {
		long ret = MODE_AUTO_BOTH;
		if((!autoAE) && (!autoIris)) ret = MODE_MANUAL;
		else if((!autoAE) && (autoIris) ) ret = MODE_IRIS_AUTO;
		else if((autoAE) && (!autoIris) ) ret = MODE_EXPOSURE_AUTO;
		return ret;
	}
	
	/**
	 * Compares the whole value against exact mode values, not bits. Exposure is auto for 2 or 8,
	 * iris for 2 or 4, and any other value, such as 1, reads as manual for both.
	 */
	private boolean isAeModeActive(long cur, ControlId ctrlId) {
		boolean check = false;
		if(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE == ctrlId)
			check = ((cur == MODE_AUTO_BOTH) || (cur == MODE_EXPOSURE_AUTO));
		else
			check = ((cur == MODE_AUTO_BOTH) || (cur == MODE_IRIS_AUTO));
		return check;
	}

	/**
	 * Integer.toHexString gives the unsigned 32-bit form, so a negative pan or tilt is stored as
	 * its two's-complement bit pattern. Pan goes in the low 32 bits and tilt in the high 32 bits.
	 * For example, pan 1 and tilt 2 give 1 + (2 << 32).
	 */
	public static long packPanTilt(int pan, int tilt) {
		String panHexStr = Integer.toHexString(pan);
		String tiltHexStr = Integer.toHexString(tilt);
		long ltilt = Long.parseLong(tiltHexStr, 16);
		long ret = Long.parseLong(panHexStr, 16);
		return ret + (ltilt << 32);
	}

	/**
	 * Takes the low 32 bits for pan or the high 32 bits for tilt, rebuilt nibble by nibble into an
	 * int. The cast restores the sign, so a low half of ffffffff returns -1.
	 */
	private int hexDigitsToInt(long cur, boolean isPan) {
		int icur = (int)cur;
		if(!isPan) icur = (int)(cur >> 32 &0xffffffff);

		int ret =          icur & 0xf;
		ret += ((icur >> 4)  & 0xf) << 4;
		ret += ((icur >> 8)  & 0xf) << 8;
		ret += ((icur >> 12) & 0xf) << 12;
		ret += ((icur >> 16) & 0xf) << 16;
		ret += ((icur >> 20) & 0xf) << 20;
		ret += ((icur >> 24) & 0xf) << 24;
		ret += ((icur >> 28) & 0xf) << 28;

		return ret;
	}

	/**
	 * Same states as bindSliderRow, but with one bar per axis. Each axis's range and progress come
	 * from its own half of the packed maximum, minimum and value.
	 */
	private void bindPanTiltRow(View view, ControlItem ctrl, ControlSpec di) throws UsbException {

		TextView tvLabel = (TextView)view.findViewById(di.labelId);
		Activity activity = (Activity)view.getContext();
		String labelName = activity.getString(di.labelStringId);

		SeekBar skPan = (SeekBar)view.findViewById(R.id.seekBar_pan);
		SeekBar skTilt = (SeekBar)view.findViewById(R.id.seekBar_tilt);

		if (ctrl == null) {
			skPan.setVisibility(View.GONE);
			skPan.setProgress(0);

			skTilt.setVisibility(View.GONE);
			skTilt.setProgress(0);

			tvLabel.setVisibility(View.GONE);
		} else {
			long max = ctrl.getMaximum();

			long min = ctrl.getMinimum();
			long panMax = hexDigitsToInt(max, true);
			long tiltMax = hexDigitsToInt(max, false);
			long panMin = hexDigitsToInt(min, true);
			long tiltMin = hexDigitsToInt(min, false);

			// With a pan minimum of -100 and a pan maximum of 100, the pan bar spans 200, and a
			// pan of 0 sits at progress 100.
			skPan.setMax((int)(panMax - panMin));
			skTilt.setMax((int)(tiltMax - tiltMin));

			skPan.setVisibility(View.VISIBLE);
			skTilt.setVisibility(View.VISIBLE);
			tvLabel.setVisibility(View.VISIBLE);

			if(!ctrl.isSettable()) 
			{
				skPan.setEnabled(false);
				skTilt.setEnabled(false);
				if (ctrl.isGettable()) {
					// Each bar shows its own half of the packed value, as on the editable path.
					skPan.setProgress(toProgress(hexDigitsToInt(ctrl.getValue(), true), panMin));
					skTilt.setProgress(toProgress(hexDigitsToInt(ctrl.getValue(), false), tiltMin));
					tvLabel.setEnabled(false);
					tvLabel.setText(labelName + " (RO)");
				}
				else {
					skPan.setProgress(0);
					skTilt.setProgress(0);
					tvLabel.setEnabled(false);
					tvLabel.setText(labelName + " (Inv)");
				}
			} 
			else if(!ctrl.isGettable())
			{
				skPan.setProgress(0);
				skTilt.setProgress(0);
				tvLabel.setEnabled(false);
				tvLabel.setText(labelName + " (Inv)");
			}

			else
			{
				skPan.setEnabled(true);
				skTilt.setEnabled(true);
				ctrl.readValue();
				long cur = ctrl.getValue();
				long panCur = hexDigitsToInt(cur, true);
				long tiltCur = hexDigitsToInt(cur, false);
				skPan.setProgress(toProgress(panCur, panMin));
				skTilt.setProgress(toProgress(tiltCur, tiltMin));
				tvLabel.setText(labelName + " (" + panCur + "/" + tiltCur + ")");
				// Each listener changes one axis and keeps the other axis's half of the cached
				// value.
				skPan.setOnSeekBarChangeListener(new PanTiltSeekListener(ctrl, tvLabel, labelName, true));
				skTilt.setOnSeekBarChangeListener(new PanTiltSeekListener(ctrl, tvLabel, labelName, false));
			}
		}
	}

	/**
	 * A check-box row maps the control to 1 for on and 0 for off. The cached value is used here
	 * without re-reading the device.
	 */
	private void bindCheckboxRow(View view, ControlItem ctrl, ControlSpec di) {

		TextView tvLabel = (TextView)view.findViewById(di.labelId);
		CheckBox checkbox = null;
		if (0 != di.checkBoxId) checkbox = (CheckBox)view.findViewById(di.checkBoxId);
		if ((ctrl == null) || (null == checkbox)) {
			tvLabel.setVisibility(View.GONE);
			if (null != checkbox) {
				checkbox.setVisibility(View.GONE);
			}
		} else {

			long cur = ctrl.getValue();
			// Only an exact 1 counts as checked on the editable path.
			boolean check = cur == 0x1;
			checkbox.setChecked(check);

			if (ctrl.isSettable() && ctrl.isGettable()) {
				checkbox.setEnabled(true);
				final CheckBox box = checkbox;
				checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							boolean checked = box.isChecked();
							ctrl.setValue(checked ? 0x1 : 0x0);
							// Redraws the row from the control after the write.
							bindCheckboxRow(view, ctrl, di);
						}
						catch (UsbException ex) {
							host.onError(ex);
						}
					}
				});
			}
			else {
				// A control that cannot be both written and read is display-only, and any non-zero
				// value shows as checked, replacing the exact-1 test above.
				checkbox.setEnabled(false);
				if (ctrl != null)
					checkbox.setChecked(ctrl.getValue() != 0);
			}
		}
	}

	/**
	 * Maps the power-line-frequency values 0, 1 and 2 to the disabled, 50 Hz and 60 Hz radio
	 * buttons. recv decides whether the device is read again first.
	 */
	private void bindPowerLineFrequency(View view, ControlItem ctrlPLF, boolean recv) throws UsbException {
		TextView tvFreq = (TextView)view.findViewById(R.id.textView_label_powerlinefrequency);
		RadioGroup rgFreq = (RadioGroup)view.findViewById(R.id.radioGroup_powerlinefrequency);
		if ( (ctrlPLF != null) 
			&& ctrlPLF.isSettable()
			&& ctrlPLF.isGettable()
			&& (!ctrlPLF.isDisabled()) ) {

			if(recv) ctrlPLF.readValue();

			// A value outside 0 to 2 leaves the group's current selection as it is.
			switch ((int)ctrlPLF.getValue()) {
			case 0:
				rgFreq.check(R.id.radioButton_freq_disabled);
				break;
			case 1:
				rgFreq.check(R.id.radioButton_freq_50hz);
				break;
			case 2:
				rgFreq.check(R.id.radioButton_freq_60hz);
				break;
			}

			// The listener is attached after the initial check, so this call's own selection is
			// not written back through it.
			rgFreq.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// An id that matches none of the three buttons writes 0.
					int freq = 0;
					if (R.id.radioButton_freq_disabled == checkedId)
						freq = 0;
					else if (R.id.radioButton_freq_50hz == checkedId)
						freq = 1;
					else if (R.id.radioButton_freq_60hz == checkedId)
						freq = 2;
					try {
						ctrlPLF.setValue(freq);
					}
					catch (UsbException ex) {
						host.onError(ex);
					}
				}
			});
		} else {
			tvFreq.setEnabled(false);
			rgFreq.setEnabled(false);
		}
	}

	/**
	 * Writes slider moves for one ordinary control and shows the value written in the label.
	 */
	private class ValueSeekListener implements SeekBar.OnSeekBarChangeListener {
		private ControlItem ctrl;
		private TextView label;
		private String labelName;

		ValueSeekListener(ControlItem ctrl, TextView label, String labelName) {
			this.ctrl = ctrl;
			this.label = label;
			this.labelName = labelName;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser)
			{
				// Snaps the offset to the control's step and writes only a changed value. The bar
				// is then reset from getValue(), and that does not re-enter here because
				// fromUser is false. On failure the bar keeps the user's position.
				long snapped = snapValue(ctrl, progress);
				if (snapped != ctrl.getValue())
				{
					try {
						ctrl.setValue(snapped);
					}
					catch (UsbException ex) {
						host.onError(ex);
						return;
					}
					seekBar.setProgress(getProgress(ctrl));
					label.setText(labelName + " (" + ctrl.getValue() + ")");
				}
			}
		}
	}

	/**
	 * Writes the minimum or maximum of a two-valued control when a radio button is chosen.
	 * targetId marks the minimum button, and any other button selects the maximum.
	 */
	private class RadioSelectListener implements RadioGroup.OnCheckedChangeListener {

		private ControlItem ctrl;
		private TextView label;
		private String labelName;

		private int targetId; // 最小値を表すラジオボタンのID
		
		RadioSelectListener(ControlItem ctrl, TextView label, String labelName, int minId) {
			this.ctrl = ctrl;
			this.label = label;
			this.labelName = labelName;
			this.targetId = minId;
		}
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioButton radio = (RadioButton)group.findViewById(checkedId);
			int id = radio.getId();
			boolean min = (id == targetId);
			// Nothing is written if the control already holds the chosen end.
			if ( (min && (ctrl.getValue() == ctrl.getMinimum()))
				|| (!min && (ctrl.getValue() == ctrl.getMaximum())) ) return;
			long val = min ? ctrl.getMinimum() : ctrl.getMaximum();
			try {
				ctrl.setValue(val);
			}
			catch (UsbException ex) {
				host.onError(ex);
				return;
			}
			label.setText(labelName + " (" + ctrl.getValue() + ")");
		}
	}

	/**
	 * Moves one axis of a packed pan-tilt control. isPan picks which half this bar edits.
	 */
	private class PanTiltSeekListener implements SeekBar.OnSeekBarChangeListener {

		private ControlItem ctrl;
		private TextView label;
		private String labelName;
		private boolean isPan = true;

		PanTiltSeekListener(ControlItem ctrl, TextView label, String labelName, boolean isPan) {
			this.ctrl = ctrl;
			this.label = label;
			this.labelName = labelName;
			this.isPan = isPan;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {

				// Both halves come from the cached packed value, so the untouched axis is written
				// back unchanged.
				long cur = hexDigitsToInt(ctrl.getValue(), isPan);
				long curOther = hexDigitsToInt(ctrl.getValue(), !isPan);
				// Resolution and minimum are unpacked for this axis only, because the device
				// reports them packed like the value.
				long res = hexDigitsToInt(ctrl.getResolution(), isPan);
				long min = hexDigitsToInt(ctrl.getMinimum(), isPan);
				
				long c = snapToStep(res, min, progress);
				if (c != cur)
				{
					long changeCur = 0;
					try {
						// Rebuilds the packed value in pan, tilt order, whichever bar moved.
						changeCur = packPanTilt(isPan ? (int)c : (int)curOther, isPan ? (int)curOther : (int)c);
						ctrl.setValue(changeCur);
					}
					catch (UsbException ex) {
						host.onError(ex);
						return;
					}
					// Moves the bar to the snapped position. Since fromUser is then false, this
					// call does not write again.
					seekBar.setProgress(toProgress(c, min));
					
					// The label always reads pan/tilt, so the tilt bar swaps the two values into
					// that order.
					String curStr = c + "/" + curOther;
					if(!isPan) curStr = curOther + "/" + c;
					
					label.setText(labelName + " (" + curStr + ")");
				}
			}
		}
	}
}
