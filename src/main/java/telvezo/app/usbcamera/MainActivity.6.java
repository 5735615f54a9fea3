package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import telvezo.app.usbcamera.db.DbHelper;
import telvezo.app.usbcamera.dialog.AppDialog;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.owlift.OwliftUtil;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UvcCamera;
import java.math.BigDecimal;

public class MainActivity extends Activity implements Handler.Callback,
            ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, CameraCallback,DialogListener
{
    private static final boolean DEBUG_ENABLED = false;
    static final String CELLWATCH_PACKAGE = "telvezo.app.cellwatch";
    public static final int CAMERA_MODE_5 = 5;

    private Handler messageHandler;

    private GLView glView;
    private MediaPlayer mediaPlayer;
    private UsbCameraController cameraController  = UsbCameraController.getInstance();

    private int densityScale = 1;
    private int currentState = 0;
    private DbHelper dbHelper = new DbHelper(this);

    private AppDialog owliftDialog;
    private AppDialog owliftMarkerDialog;
    private AppDialog camTermDialog = null;
    private AppDialog activeDialog = null;

    /**
     * Runnable that starts the USB stream when run, so the start can be queued or delayed.
     */
    private class DeferredAction implements Runnable {
        @Override
        public void run(){
            startUsbStream();
        }
    }

    /**
     * Every second it asks for a redraw of the preview while the first camera is connected and
     * previewing. An interrupt during the sleep ends the loop.
     */
    class PreviewRefreshThread extends Thread {
        private boolean stopRequested=false;
        public PreviewRefreshThread(){
        }
        public void run(){
            while(!stopRequested){
                UvcCamera camera=null;
                UvcCamera[] cameras = cameraController.getFunctions();
                // Only the first camera in the list is checked. A null or empty list counts as not
                // connected.
                if(cameras!=null && cameras.length>0){
                    camera = cameras[0];
                }
                if(camera!=null && camera.isConnected() && isPreviewing){
                    // invalidate must run on the UI thread, so it is posted to uiHandler rather
                    // than called here.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.invalidate();
                        }
                    });
                }
                try {
                    // redraw the preview once a second
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void setupSettingsDialog(View view){
        // Min. temperature label
        TextView minRange = view.findViewById(R.id.textView_min_range);
        minRange.setText(formatTemperature(cameraController.getOwliftMinTemp(), cameraController.getOwliftTempUnit()));

        // Max. temperature label
        TextView maxRange = view.findViewById(R.id.textView_max_range);
        maxRange.setText(formatTemperature(cameraController.getOwliftMaxTemp(), cameraController.getOwliftTempUnit()));

        RadioGroup rgpColorType = view.findViewById(R.id.radioGroup_colorType);
        RadioGroup rgpDecodeType = view.findViewById(R.id.radioGroup_decodeType);
        rgpDecodeType.check(R.id.radio_decodeType_LAGC);
        CheckBox cbxAGC = (CheckBox) view.findViewById(R.id.checkBox_AGC);
        cbxAGC.setChecked(false);
        // Cases fall through on purpose: a non-linear AGC type also checks AGC and sets its
        // colour, and a linear AGC type also sets its colour. Any type not listed keeps the
        // linear-AGC radio and the unchecked AGC box set just above.
        switch(cameraController.getOwliftDecodeType()){
            case OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16:
                rgpDecodeType.check(R.id.radio_decodeType_NLAGC);
            case OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16:
                cbxAGC.setChecked(true);
            case OWDECODETYPE_BLUE_ORANGE_16:
                rgpColorType.check(R.id.radio_colorType_blue_orange);
                break;
            case OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16:
                rgpDecodeType.check(R.id.radio_decodeType_NLAGC);
            case OWDECODETYPE_LINEAR_AGC_RAINBOW_16:
                cbxAGC.setChecked(true);
            case OWDECODETYPE_RAINBOW_16:
                rgpColorType.check(R.id.radio_colorType_rainbow);
                break;
            case OWDECODETYPE_NON_LINEAR_AGC_GRAY_16:
                rgpDecodeType.check(R.id.radio_decodeType_NLAGC);
            case OWDECODETYPE_LINEAR_AGC_GRAY_16:
                cbxAGC.setChecked(true);
            case OWDECODETYPE_GRAY_16:
                rgpColorType.check(R.id.radio_colorType_gray);
                break;
        }
        // Runs after the switch so the AGC-dependent controls match the restored checkbox state.
        updateAgcControls(view, cbxAGC.isChecked());

        // Color type RadioGroup
        rgpColorType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int color_type_id) {
                // Views are looked up through owliftDialog on each change, so owliftDialog must
                // hold the dialog this view belongs to.
                Dialog dlg = owliftDialog.getDialog();
                CheckBox cbxAGC = (CheckBox) dlg.findViewById(R.id.checkBox_AGC);
                RadioGroup rgpDecodeType = (RadioGroup) dlg.findViewById(R.id.radioGroup_decodeType);
                int decode_type_id = rgpDecodeType.getCheckedRadioButtonId();
                boolean isAGC = cbxAGC.isChecked();
                OwliftUtil.DecodeType decodeType = resolveDecodeType(isAGC, color_type_id, decode_type_id);
                cameraController.setOwliftDecodeType(decodeType);
            }
        });
        // AGC type RadioGroup
        rgpDecodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int decode_type_id) {
                Dialog dlg = owliftDialog.getDialog();
                CheckBox cbxAGC = (CheckBox) dlg.findViewById(R.id.checkBox_AGC);
                RadioGroup rgpColorType = (RadioGroup) dlg.findViewById(R.id.radioGroup_colorType);
                int color_type_id = rgpColorType.getCheckedRadioButtonId();
                OwliftUtil.DecodeType decodeType;
				boolean isAgc = cbxAGC.isChecked();
				// Without AGC the decode-type choice is only kept in the radio group. It takes
				// effect when the AGC box is next checked.
				if(isAgc) {
					decodeType = resolveDecodeType(true, color_type_id, decode_type_id);
					cameraController.setOwliftDecodeType(decodeType);
				}
            }
        });
        cbxAGC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Dialog dlg = owliftDialog.getDialog();
                RadioGroup rgpColorType = (RadioGroup) dlg.findViewById(R.id.radioGroup_colorType);
                int color_type_id = rgpColorType.getCheckedRadioButtonId();
                RadioGroup rgpDecodeType = (RadioGroup) dlg.findViewById(R.id.radioGroup_decodeType);
                int decode_type_id = rgpDecodeType.getCheckedRadioButtonId();
                OwliftUtil.DecodeType decodeType = resolveDecodeType(isChecked, color_type_id, decode_type_id);
                cameraController.setOwliftDecodeType(decodeType);
                // Enables or disables the AGC-dependent controls to follow the checkbox.
                updateAgcControls(dlg.findViewById(R.id.owlift_scrollview), isChecked);

            }
        });

        // Min. Temperature CtrlBar
        SeekBar sbrRangeMin = (SeekBar)view.findViewById(R.id.seekBar_input_min);
        sbrRangeMin.setMax(8000);
        // Progress is set before the listener is attached, so filling in the initial value does
        // not write back to the controller.
        sbrRangeMin.setProgress(getTempCelsius());
        sbrRangeMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Controller temperatures are the SeekBar progress plus 27315, so the 0..8000
                // range maps to 27315..35315.
                int inputMin = progress + 27315;
                int inputMax = cameraController.getOwliftMaxTemp();
                // Keeps min from passing max. The setProgress call re-enters this listener with
                // the clamped value, and that pass finds no overlap.
                if(inputMax<inputMin){
                    inputMin = inputMax;
                    seekBar.setProgress(inputMin-27315);
                }
                cameraController.setOwliftMinTemp(inputMin);
                minRange.setText(formatTemperature(cameraController.getOwliftMinTemp(), cameraController.getOwliftTempUnit()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Max. Temperature CtrlBar
        SeekBar sbrRangeMax = (SeekBar)view.findViewById(R.id.seekBar_input_max);
        sbrRangeMax.setMax(8000);
        sbrRangeMax.setProgress(getBoardTempCelsius());
        sbrRangeMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int inputMax = progress + 27315;
                int inputMin = cameraController.getOwliftMinTemp();
                // Keeps max from dropping below min, in the same way as the min bar.
                if(inputMin>inputMax){
                    inputMax = inputMin;
                    seekBar.setProgress(inputMax-27315);
                }
                cameraController.setOwliftMaxTemp(inputMax);
                maxRange.setText(formatTemperature(cameraController.getOwliftMaxTemp(), cameraController.getOwliftTempUnit()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Switch sw;
        sw = view.findViewById(R.id.switch_temp_indicator_high);
        // Mark index 0 is the high indicator, 1 the low and 2 the point, matching the switch ids.
        sw.setChecked(cameraController.isOwliftMarkSet(0));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cameraController.setOwliftMark(0, isChecked);
            }
        });

        sw = view.findViewById(R.id.switch_temp_indicator_low);
        sw.setChecked(cameraController.isOwliftMarkSet(1));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cameraController.setOwliftMark(1, isChecked);
            }
        });

        sw = view.findViewById(R.id.switch_temp_indicator_point);
        sw.setChecked(cameraController.isOwliftMarkSet(2));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cameraController.setOwliftMark(2, isChecked);
            }
        });

        sw = view.findViewById(R.id.switch_display_date);
        sw.setChecked(cameraController.isOwliftDateDisplayed());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cameraController.setOwliftDateDisplayed(isChecked);
            }
        });
    }

    /**
     * When a fractional digit leaves 0 while the integer digit is at its maximum (1), the integer
     * digit is reset to 0, so 1.00 never becomes 1.10. For example, 1.00 with tenths turned to 1
     * becomes 0.10.
     */
    private void onEmissivityDigitChanged(int oldVal, int newVal){
        if(oldVal==0){
            if(newVal!=oldVal){
                if(owliftMarkerDialog!=null){
                    Dialog dlg = owliftMarkerDialog.getDialog();
                    NumberPicker npi = (NumberPicker)dlg.findViewById(R.id.numberPicker_integer);
                    if(npi.getValue()==npi.getMaxValue()){
                        npi.setValue(0);
                    }
                }
            }
        }
    }

    /**
     * Builds emissivity from the three digit pickers: integer*100 + tenths*10 + hundredths,
     * divided by 100. For example, 0,9,5 gives 95/100 = 0.95. Does nothing if the dialog is null.
     */
    private void applyEmissivity(AppDialog owliftMarkerDialog){
        if(owliftMarkerDialog!=null){
            Dialog dlg = owliftMarkerDialog.getDialog();
            NumberPicker npi = (NumberPicker) dlg.findViewById(R.id.numberPicker_integer);
            NumberPicker npo = (NumberPicker) dlg.findViewById(R.id.numberPicker_one);
            NumberPicker npt = (NumberPicker) dlg.findViewById(R.id.numberPicker_two);

            BigDecimal emi1 = new BigDecimal(Double.toString(npi.getValue())).multiply(new BigDecimal(100));
            BigDecimal emi2 = new BigDecimal(Double.toString(npo.getValue())).multiply(new BigDecimal(10));
            BigDecimal emi3 = new BigDecimal(Double.toString(npt.getValue()));
            // exact division, so the hundredths digit is kept
            BigDecimal calc = emi1.add(emi2).add(emi3).divide(new BigDecimal(100));
            double emissivity = calc.doubleValue();
            // Only values in (0, 1] reach the controller, so 0.00 is ignored and the previous
            // emissivity stays.
            if(!(emissivity>1.0 || emissivity<=0.0)){
                cameraController.setOwliftEmissivity(emissivity);
            }
        }
    }

    /**
     * Sets up the emissivity digit pickers and the temperature-unit radio group from the
     * controller's current values.
     */
    private void setupEmissivityDialog(View view){
        NumberPicker npi = (NumberPicker) view.findViewById(R.id.numberPicker_integer);
        NumberPicker npo = (NumberPicker) view.findViewById(R.id.numberPicker_one);
        NumberPicker npt = (NumberPicker) view.findViewById(R.id.numberPicker_two);
        npi.setMaxValue(1);
        npi.setMinValue(0);
        npo.setMaxValue(9);
        npo.setMinValue(0);
        npt.setMaxValue(9);
        npt.setMinValue(0);

        double emissivity = cameraController.getOwliftEmissivity();
        // Splits emissivity into digits. For example, 0.95 gives integer 0, tenths (int)9.5 % 10 =
        // 9, and hundredths round(95.0) % 10 = 5, while 1.0 gives 1,0,0.
        npi.setValue((int)emissivity);
        npo.setValue((int)(10.0*emissivity)%10);
        npt.setValue((int)(Math.round(100.0*emissivity)%10));

        // 1.?? -> 2.00にはすることはできない

        npi.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // At the integer maximum both fractional digits are forced to 0, so the top value
                // is exactly 1.00.
                if(newVal==picker.getMaxValue()){
                    Dialog dlg = owliftMarkerDialog.getDialog();
                    NumberPicker npo = (NumberPicker)dlg.findViewById(R.id.numberPicker_one);
                    NumberPicker npt = (NumberPicker)dlg.findViewById(R.id.numberPicker_two);
                    npo.setValue(0);
                    npt.setValue(0);
                    applyEmissivity(owliftMarkerDialog);
                }
            }
        });

        npo.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onEmissivityDigitChanged(oldVal, newVal);
                applyEmissivity(owliftMarkerDialog);
            }
        });
        npt.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onEmissivityDigitChanged(oldVal, newVal);
                applyEmissivity(owliftMarkerDialog);
            }
        });

        final RadioGroup rgp = (RadioGroup)view.findViewById(R.id.radioGroup_tempUnit);
        switch(cameraController.getOwliftTempUnit()){
            // Unit codes: 0 Celsius, 1 Fahrenheit, 2 Kelvin. Any other code leaves no radio
            // checked.
            case 0:
                rgp.check(R.id.radio_tempUnit_celsius);
                break;
            case 1:
                rgp.check(R.id.radio_tempUnit_fahrenheit);
                break;
            case 2:
                rgp.check(R.id.radio_tempUnit_kelvin);
                break;
        }
        // RadioGroupでラジオボタンが選択された時の処理
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Falls back to 0 (Celsius) if the checked id matches none of the three radios.
                int tempUnit = 0;
                if(checkedId==R.id.radio_tempUnit_celsius)tempUnit = 0;
                else if(checkedId==R.id.radio_tempUnit_fahrenheit)tempUnit = 1;
                else if(checkedId==R.id.radio_tempUnit_kelvin)tempUnit = 2;
                cameraController.setOwliftTempUnit(tempUnit);
            }
        });
    }

}
