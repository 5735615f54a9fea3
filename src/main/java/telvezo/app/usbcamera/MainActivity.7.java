package telvezo.app.usbcamera;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;
import telvezo.app.usbcamera.dialog.AppDialog;
import telvezo.app.usbcamera.dialog.DialogListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class MainActivity extends Activity implements Handler.Callback,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, CameraCallback, DialogListener {
	private static final boolean DEBUG_ENABLED = false;
	
	public static final int CAMERA_MODE_5 = 5;

	private static final int INITIAL_VALUE = 0;

	private static final String PICTURE_FILE_DIR_KEY = "PICTURE_FILE_DIR";

	private static final String TOAST_PARAMETER_KEY = "TOAST_PARAMETER_1";

	static final String APP_PACKAGE = "telvezo.bigc.usbcamera";

	private static final String DEVICE_HARDWARE_FLO = "flo";
	
	private static final String BUILD_TAG_DEB = "deb";

	private GLView previewView;
	private Handler messageHandler;

	private UsbCameraController cameraController = UsbCameraController.getInstance();
	
	private AppDialog activeDialog2 = null;

	/**
	 * Rejects any input that is not entirely alphanumeric
	 */
	private static class AlphanumericFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// A chunk with any non-alphanumeric character is dropped whole, so a pasted string
			// with one space inserts nothing. An empty source, as in a deletion, returns "" and so
			// still deletes.
			if (!source.toString().matches("^[a-zA-Z0-9]+$")) {
				return "";
			}
			return source;
		}
	}

	private class DeferredAction implements Runnable {
		DeferredAction() {
		}

		@Override
		public void run() {
			startUsbStream();
		}
	}

	/**
	 * Once a second, while the first camera function streams and previewing is on, posts a redraw
	 * of the overlay to the UI thread. An interrupt ends the loop.
	 */
	class PreviewRefreshThread extends Thread {
		private boolean stopRequested;

		public PreviewRefreshThread() {
		}

		@Override
		public void run() {
			while (!stopRequested) {
				UvcCamera cam = null;
				UvcCamera[] functions = cameraController.getFunctions();
				if (functions != null && functions.length > 0) {
					cam = functions[0];
				}
				
				if (cam != null) {
					if (cam.isStreaming()) {
						if(isPreviewing) {
							// The view must be touched on the UI thread, not on this polling
							// thread.
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									overlayView.invalidate();
								}
							});
						}
					}
				}

				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}

	private MenuItem menuItem = null;

	private void initCameraSettings(final View view) {
		//Flip setting
		final CheckBox cbFlipLR = (CheckBox)view.findViewById(R.id.check_flip_h);
		final CheckBox cbFlipUD = (CheckBox)view.findViewById(R.id.check_flip_v);
		
		cbFlipLR.setChecked(cameraController.isFlipLRSetting());
		cbFlipUD.setChecked(cameraController.isFlipUDSetting());

		final CheckBox cbDelay = (CheckBox)view.findViewById(R.id.check_delay);
		final SeekBar skDelay = (SeekBar)view.findViewById(R.id.seekBar_delay);
		final TextView tvDelay = (TextView)view.findViewById(R.id.textView_delay_value);

		cbDelay.setChecked(cameraController.isUseDelay());
		skDelay.setEnabled(cameraController.isUseDelay());
		String str = "(" + cameraController.getDelaySeconds() + ")";
		tvDelay.setText(str);
		// The bar runs 0..9 and shows progress + 1, so the delay is 1..10 seconds; a 3 second
		// delay sits at progress 2.
		skDelay.setMax(9);
		skDelay.setProgress(cameraController.getDelaySeconds() - 1);
		skDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String str = "(" + (progress + 1) + ")";
				tvDelay.setText(str);
				
			}
		});
		
		cbDelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				skDelay.setEnabled(isChecked);
			}
		});
		
		//Network
		int networkBtnId = R.id.radio_network_none;
		// Varcam wins when both varcam and RTSP are set.
		if (cameraController.isVarcamUse()) {
			networkBtnId = R.id.radio_network_varcam;
		} else if (cameraController.isRtspUse()) {
			// RTSP needs API level 16; below that a stored RTSP choice falls back to none.
			if (Build.VERSION.SDK_INT >= 16) {
				networkBtnId = R.id.radio_network_rtsp;
			} else {
				networkBtnId = R.id.radio_network_none;
			}
		}
		
		if (Build.VERSION.SDK_INT < 16) {
			RadioButton radioRTSP = (RadioButton)view.findViewById(R.id.radio_network_rtsp);
			if (radioRTSP != null) {
				radioRTSP.setEnabled(false);
			}
		}
		final RadioButton radioNetwork = (RadioButton)view.findViewById(networkBtnId);
		radioNetwork.setChecked(true);
		
		final EditText editFramerate = (EditText)view.findViewById(R.id.edit_framerate);
		String strFrameRate = Integer.toString(cameraController.getStreamFrameRate());
		editFramerate.setText(strFrameRate);
		
		// Data Format
		int payloadId = R.id.radio_payload_mjpeg;
		// Only priority 1 selects uncompressed; every other value shows MJPEG.
		if (cameraController.getPayloadPriority() == 1) {
			payloadId = R.id.radio_payload_uncompress;
		}
		final RadioButton radioPayload = (RadioButton)view.findViewById(payloadId);
		radioPayload.setChecked(true);
		
		// Disable payload format and frame rate while recording or capturing
		if (cameraController.isRecording() || isCapturing()) {
			view.findViewById(R.id.radio_payload_mjpeg).setEnabled(false);
			view.findViewById(R.id.radio_payload_uncompress).setEnabled(false);
			editFramerate.setEnabled(false);
		}
		
		
		// The FCB section is hidden when one-push is not supported, so its controls are set only
		// in the else branch.
		if (!cameraController.isOnePushSupported()) {
			View fcbSettings = view.findViewById(R.id.fcb_camerasettings);
			fcbSettings.setVisibility(View.GONE);
		} else {
			int scanRangeId = R.id.radio_scan_range_inf;
			int fcbScanRange = cameraController.getFcbScanRange();
			// 1 selects ent and 2 macro; any other value shows inf.
			switch (fcbScanRange) {
				case 1:
					scanRangeId = R.id.radio_scan_range_ent;
					break;
				case 2:
					scanRangeId = R.id.radio_scan_range_macro;
					break;
				default:
					break;
			}
			final RadioButton scanRangeButton = (RadioButton)view.findViewById(scanRangeId);
			scanRangeButton.setChecked(true);
			
			int adjacentScanId = R.id.radio_adjacent_scan_on;
			int fcbAdjacentScan = cameraController.getFcbAdjacentScan();
			// Any value other than 0 or 2 shows on.
			switch (fcbAdjacentScan) {
				case 0: //off
					adjacentScanId = R.id.radio_adjacent_scan_off;
					break;
				case 2: //auto
					adjacentScanId = R.id.radio_adjacent_scan_auto;
					break;
				default:
					break;
			}
			final RadioButton adjacentButton = (RadioButton)view.findViewById(adjacentScanId);
			adjacentButton.setChecked(true);
			
			CheckBox stabCb= (CheckBox)view.findViewById(R.id.check_stabilization);
			if (cameraController.isFcbStabilization()) {
				stabCb.setChecked(true);
			} else {
				stabCb.setChecked(false);
			}
			
			CheckBox fdCb= (CheckBox)view.findViewById(R.id.check_face_detection);
			if (cameraController.isFcbFaceDetection()) {
				fdCb.setChecked(true);
			} else {
				fdCb.setChecked(false);
			}
		}		
	}

	/**
	 * A null or unparsable string falls back to 44100, which the callers then treat as the
	 * built-in button.
	 */
	private int parseSampleRate(String str) {
		int rate = 44100;
		try {
			rate = (str == null) ? 44100 : Integer.parseInt(str);
		} catch (Exception e) {
		}
		
		return rate;
	}
	
	private int sampleRateToId(int val) {
		int bid = R.id.ids_sample_rate_44100;
		switch (val) {
		case 8000:
			bid = R.id.ids_sample_rate_8000;
			break;
		case 11025:
			bid = R.id.ids_sample_rate_11025;
			break;
		case 16000:
			bid = R.id.ids_sample_rate_16000;
			break;
		case 22050:
			bid = R.id.ids_sample_rate_22050;
			break;
		case 24000:
			bid = R.id.ids_sample_rate_24000;
			break;
		case 32000:
			bid = R.id.ids_sample_rate_32000;
			break;
		case 48000:
			bid = R.id.ids_sample_rate_48000;
			break;
		default:
			break;
		}
		
		return bid;
	}
	
	/**
	 * Any rate not listed here returns the 44100 text, never null, unless getText returns null.
	 */
	private String sampleRateToText(int val) {
		int rid = R.string.sample_rate_44100;
		switch (val) {
		case 8000:
			rid = R.string.sample_rate_8000;
			break;
		case 11025:
			rid = R.string.sample_rate_11025;
			break;
		case 16000:
			rid = R.string.sample_rate_16000;
			break;
		case 22050:
			rid = R.string.sample_rate_22050;
			break;
		case 24000:
			rid = R.string.sample_rate_24000;
			break;
		case 32000:
			rid = R.string.sample_rate_32000;
			break;
		case 48000:
			rid = R.string.sample_rate_48000;
			break;
		default:
			break;
		}
		
		CharSequence cs = getText(rid);
		String text = (cs == null) ? null : cs.toString();
		return text;
	}
	
	/**
	 * Rebuilds the array in ascending key order. Here the keys are sample rates, so a rate listed
	 * twice keeps only one button.
	 */
	private void sortButtonsByKey(SparseArray<RadioButton> map, ArrayList<RadioButton> array) {
		if (map == null || array == null) {
			return;
		}
		
		int i;
		
		int[] keyArray = new int[map.size()];
		for (i = 0; i < map.size(); i++) {
			keyArray[i] = map.keyAt(i);
		}
		array.clear();
		Arrays.sort(keyArray);
		for (i = 0; i < keyArray.length; i++) {
			array.add(map.get(keyArray[i]));
		}
	}
	
	/**
	 * Builds the sample rate buttons from the controller's rate set plus a fixed 44100 button.
	 * Their enabled state follows the record-sound setting.
	 */
	private void initSoundSettings(final View v) {
		final CheckBox recCheckBox = (CheckBox)v.findViewById(R.id.check_sound_rec);
		final CheckBox checkNoiseReduction = (CheckBox)v.findViewById(R.id.check_sound_noise_reduction);
		final RadioGroup rateGroup = (RadioGroup)v.findViewById(R.id.radio_sample_rate_group);
		final TextView sampleRateText = (TextView)v.findViewById(R.id.text_sample_rate);
		
		final ArrayList<RadioButton> sampleBtnList = new ArrayList<RadioButton>();
		final SparseArray<RadioButton> sampleBtnMap = new SparseArray<RadioButton>();
		View.OnClickListener sampleRateOnClikcListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int checkId = v.getId();
				int size = sampleBtnList.size();
				for (int i=0; i < size; i++) {
					RadioButton rb = sampleBtnList.get(i);
					rb.setChecked((checkId == rb.getId()));
				}
				
				int rate = 44100;
				if (checkId == R.id.ids_sample_rate_8000) {
					rate = 8000;
				} else if (checkId == R.id.ids_sample_rate_11025) {
					rate = 11025;
				} else if (checkId == R.id.ids_sample_rate_16000) {
					rate = 16000;
				} else if (checkId == R.id.ids_sample_rate_22050) {
					rate = 22050;
				} else if (checkId == R.id.ids_sample_rate_24000) {
					rate = 24000;
				} else if (checkId == R.id.ids_sample_rate_32000) {
					rate = 32000;
				} else if (checkId == R.id.ids_sample_rate_48000) {
					rate = 48000;
				}
				
				// Each selection is saved straight away; there is no separate confirm step.
				cameraController.setSampleRate(rate);
				cameraController.saveSettings();
			}
		};
		Set<String> sampleRateList =  cameraController.getSampleRateSet();
		int curRate = cameraController.getSampleRate();
		
		RadioButton btn44100 = new RadioButton(this);
		btn44100.setText(R.string.sample_rate_44100);
		btn44100.setId(R.id.ids_sample_rate_44100);
		btn44100.setVisibility(View.VISIBLE);
		btn44100.setOnClickListener(sampleRateOnClikcListener);
		btn44100.setChecked(false);
		if (curRate == 44100) {
			btn44100.setChecked(true);
		}

		if (sampleRateList != null) {
			Iterator<String> ite = sampleRateList.iterator();
			RadioButton btn;
			String val;
			String text;
			int bid;
			int intVal;
			while (ite.hasNext()) {
				btn = new RadioButton(this);
				
				val = ite.next();
				intVal = parseSampleRate(val);
				text = sampleRateToText(intVal);
				if (text != null) {
					bid = sampleRateToId(intVal);
					// Unknown rates map to the 44100 id, so this skips them and any duplicate
					// 44100 entry; 44100 always gets its own button, added separately.
					if (bid != 0 && bid != R.id.ids_sample_rate_44100) {
						btn.setText(text);
						btn.setId(bid);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(sampleRateOnClikcListener);
						if (intVal == curRate) {
							btn.setChecked(true);
						} else {
							btn.setChecked(false);
						}
						
						sampleBtnMap.put(intVal, btn);
					}
				}
			}
		}
		
		sortButtonsByKey(sampleBtnMap, sampleBtnList);
		// 44100 goes first, ahead of the ascending order. For a set of 48000, 8000 and 22050 the
		// order is 44100, 8000, 22050, 48000.
		sampleBtnList.add(0, btn44100);
		
		boolean soundRecEnable = false;
		if (recCheckBox != null) {
			recCheckBox.setChecked(cameraController.isRecordSound());
			if (cameraController.isRecordSound()) {
				soundRecEnable = true;
			}
			// While recording, sound recording cannot be toggled and all sound options start
			// disabled.
			if (cameraController.isRecording()) {
				recCheckBox.setEnabled(false);
				soundRecEnable = false;
			} else {
				recCheckBox.setEnabled(true);
			}
			
			recCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Stops the listener when the controller already holds this value, which
					// includes the setChecked calls this handler makes itself.
					if (cameraController.isRecordSound() == isChecked) {
						return;
					}
					
					boolean result = true;
					cameraController.setRecordSound(isChecked);
					try {
						if (!ensureAudioStream()) {
							buttonView.setChecked(!cameraController.isRecordSound());
							result = false;
						}
					} catch (UsbException e) {
						onError(e);
						result = false;
					}
					
					if (!result) {
						cameraController.setRecordSound(!cameraController.isRecordSound());
					}
					
					sampleRateText.setEnabled(cameraController.isRecordSound());
					checkNoiseReduction.setEnabled(cameraController.isRecordSound());
					
					int size = sampleBtnList.size();
					for (int i=0; i < size; i++) {
						RadioButton btn = sampleBtnList.get(i);
						btn.setEnabled(cameraController.isRecordSound());
					}
				}
			});
		}
		
		if (checkNoiseReduction != null) {
			checkNoiseReduction.setEnabled(soundRecEnable);
			checkNoiseReduction.setChecked(cameraController.isNoiseReduction());
			
			checkNoiseReduction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Saves only when the value really changes.
					if (cameraController.isNoiseReduction() != isChecked) {
						cameraController.setNoiseReduction(isChecked);
						cameraController.saveSettings();
					}
				}
			});
		}
		
		sampleRateText.setEnabled(soundRecEnable);
		rateGroup.setEnabled(soundRecEnable);
		RadioGroup rg = new RadioGroup(this);
		rg.setEnabled(soundRecEnable);
		rg.setOrientation(LinearLayout.HORIZONTAL);
		rateGroup.addView(rg);
		// Lay the sample rate buttons out in rows of four
		for (int i=0; i < sampleBtnList.size(); i++) {
			if (i % 4 == 0) {
				rg = new RadioGroup(this);
				rg.setEnabled(soundRecEnable);
				rg.setOrientation(LinearLayout.HORIZONTAL);
				rateGroup.addView(rg);
			}
			
			RadioButton btn = sampleBtnList.get(i);
			btn.setEnabled(soundRecEnable);
			rg.addView(btn);
		}
	}
	
	private void setupSoundView(View v) {
		initSoundSettings(v);
	}
}
