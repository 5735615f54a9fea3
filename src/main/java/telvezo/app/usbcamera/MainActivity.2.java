package telvezo.app.usbcamera;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;

import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbVideoFormat;

public class MainActivity extends Activity implements CameraCallback, Handler.Callback,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
		View.OnTouchListener, DialogListener {
    private static final String takePictureFinishAction = "TAKEPICTURE_FINISH";

    private static final String PICTURE_FILE_NAME_KEY = "PICTURE_FILE_NAME";
    private static final String PICTURE_FILE_DIR_KEY = "PICTURE_FILE_DIR";
    private static final String TOAST_PARAMETER_KEY = "TOAST_PARAMETER_1";
    private static final int MODE_OFF = 0;

    private static final String DialogMessageExtra = "DIALOG_MSG_KEY";
    /** enable the debugging */
    private static final boolean DEBUG = false;

    private static final String DEVICE_HARDWARE_FLO = "flo";

    private OverlayView previewView;

    /** Holds the state of the camera preview */
    private boolean isPreviewing;

    private UsbCameraController cameraController = UsbCameraController.getInstance();

    private boolean finishPending = false;

    /** Options MenuItem of the video menu */
    private MenuItem menuItemFlash = null;

    private MenuItem menuItem = null;

    private MenuItem menuItemCamera = null;

    private MenuItem menuItemFour = null;

    private boolean enabled = true;

    private MessageDialogFragment aboutDialog = null;

    private boolean active = true;

    private MenuItem delayMenuItem = null;

    private long lastFrameTime = 0L;

    private boolean menuPrepared = false;

    /**
     * Runs the start of the usb stream.
     */
    private class DeferredAction implements Runnable {
        DeferredAction() {}

        @Override
        public void run() {
            // startUsbStream runs at whatever time this runnable is executed, not when it is
            // created.
            startUsbStream();
        }
    }

    private void dismissPendingDialog() {
        // The reference is cleared afterwards so a later call does not act on the same dialog
        // again.
        dismissDialog(aboutDialog);
        aboutDialog = null;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return always true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        // Video
        menuItemFlash = menu.findItem(R.id.menu_video);
        if (cameraController.isStreamingInBackground()) {
            updateMenuItems();
        }

        // Take picture
        menuItem = menu.findItem(R.id.menu_take_picture);

        // the item of the delay setting
        if (active) {
            // When active is false, delayMenuItem keeps whatever it held before.
            delayMenuItem = menu.findItem(R.id.menu_delay);
        }
        // Only one of menuItemCamera and menuItemFour is looked up, depending on the build; the
        // other keeps its previous value.
        if (!isLiteBuild()) {
            menuItemCamera = menu.findItem(R.id.menu_othersettings_icon);
        } else {
            menuItemFour = menu.findItem(R.id.menu_owliftsettings_icon);
        }
        updateMenuItems();
        return true;
    }

    /*
     * On the first press of the menu key, invalidate the options menu once.
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Clearing enabled limits the forced menu rebuild to the first menu key press handled
        // while it is true.
        if (enabled && keyCode == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            enabled = false;
        }
        // The key is still passed on, so the default menu handling also runs after the
        // invalidation.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Updates the visibility and titles of the items of the option menu. Calls closer together
     * than the minimum interval are delayed.
     *
     * @param menu The current option menu of the MainActivity
     * @return always true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the minimum interval of the menu appearance (msec)
        final long menuMinimumLatency = 500;

        // The first call only records the time. A later call within 500 ms of the last accepted
        // one sleeps on the calling thread and leaves lastFrameTime unchanged. For example, calls
        // at 1000 ms and then 1300 ms give diffTime 300, so the second call sleeps 300 ms and
        // lastFrameTime stays 1000.
        if (lastFrameTime == 0) {
            lastFrameTime = System.currentTimeMillis();
        } else {
            long cur = System.currentTimeMillis();
            long diffTime = cur - lastFrameTime;
            if (diffTime > menuMinimumLatency) {
                lastFrameTime = cur;
            } else {
                try {
                    // An interruption of the sleep is ignored and the menu update goes on.
                    Thread.sleep(diffTime);
                } catch (Exception e) {
                }
            }
        }

        // Flags on the menu is prepared
        menuPrepared = true;

        showAboutItem(menu);

        MenuItem menuFliplr = menu.findItem(R.id.menu_fliplr);
        // findItem results are used without a null check, so every id looked up here must exist in
        // R.menu.menu.
        menuFliplr.setVisible(isMenuItemVisible(R.id.menu_fliplr));

        MenuItem menuSettings = menu.findItem(R.id.menu_settings);
        menuSettings.setVisible(isMenuItemVisible(R.id.menu_settings));

        MenuItem menuCameraSettings = menu.findItem(R.id.menu_camerasettings);
        menuCameraSettings.setVisible(isMenuItemVisible(R.id.menu_camerasettings));

        MenuItem menuSoundSettings = menu.findItem(R.id.menu_soundsettings);
        menuSoundSettings.setVisible(isMenuItemVisible(R.id.menu_soundsettings));

        MenuItem menuOtherSettings = menu.findItem(R.id.menu_othersettings);
        menuOtherSettings.setVisible(isMenuItemVisible(R.id.menu_othersettings));

        MenuItem menuOwliftSettings = menu.findItem(R.id.menu_owliftsettings);
        menuOwliftSettings.setVisible(isMenuItemVisible(R.id.menu_owliftsettings));

        MenuItem menuOwliftMarkerSettings = menu.findItem(R.id.menu_owlift_marker_settings);
        menuOwliftMarkerSettings.setVisible(isMenuItemVisible(R.id.menu_owlift_marker_settings));

        MenuItem menuFilelist = menu.findItem(R.id.menu_filelist);
        menuFilelist.setVisible(isMenuItemVisible(R.id.menu_filelist));

        int dualTitle;
        // The title names the mode to switch to: a stereo camera offers single screen, otherwise
        // dual screen.
        if (cameraController.isStereoCamera()) {
            // display menu to select for one screen
            dualTitle = R.string.menu_singlescreen;
        } else {
            // display menu to select for dual screen
            dualTitle = R.string.menu_dualscreen;
        }
        int menuID = R.id.menu_dualscreen;
        menu.findItem(menuID).setTitle(dualTitle);

        MenuItem menuDualscreen = menu.findItem(R.id.menu_dualscreen);
        menuDualscreen.setVisible(isMenuItemVisible(R.id.menu_dualscreen));

        MenuItem menuFullscreen = menu.findItem(R.id.menu_fullscreen);
        menuFullscreen.setVisible(isMenuItemVisible(R.id.menu_fullscreen));

        MenuItem menuSwitchCamera = menu.findItem(R.id.menu_switchcamera);
        menuSwitchCamera.setVisible(isMenuItemVisible(R.id.menu_switchcamera));

        MenuItem menuBillingRegular = menu.findItem(R.id.menu_billing_regular);
        menuBillingRegular.setVisible(isMenuItemVisible(R.id.menu_billing_regular));

        // update the live menu items
        boolean liveon = isMenuItemVisible(R.id.menu_live_on);
        menu.findItem(R.id.menu_live_on).setVisible(liveon);
        boolean liveoff = isMenuItemVisible(R.id.menu_live_off);
        menu.findItem(R.id.menu_live_off).setVisible(liveoff);

        boolean isVarCamUse = cameraController.isVarcamUse();
        boolean isRTSPUse = cameraController.isRtspUse();

        // the titles of the live items depend on whether varcam or RTSP is in use
        int disp = R.string.menu_live_on_message;
        if (liveon) {
            if (isVarCamUse) {
                disp = R.string.menu_live_on;
            } else if (isRTSPUse) {
                disp = R.string.menu_rtsp_live_on;
            }
            menu.findItem(R.id.menu_live_on).setTitle(disp);
        }
        if (liveoff) {
            if (isVarCamUse || isRTSPUse) {
                disp = R.string.menu_live_off;
            }
            menu.findItem(R.id.menu_live_off).setTitle(disp);
        }

        MenuItem menuRecordSettings = menu.findItem(R.id.menu_recordsettings);
        menuRecordSettings.setVisible(isMenuItemVisible(R.id.menu_recordsettings));

        // the menu item for RTSP settings
        MenuItem menuRTSPSettings = menu.findItem(R.id.menu_rtspsettings);
        menuRTSPSettings.setVisible(isMenuItemVisible(R.id.menu_rtspsettings));

        // Three cases. When configured without a live server, the format items change only while
        // finishPending is set, and they are hidden (id 0) unless the camera is idle and supports
        // both HD and low resolution. When not configured and not streaming, the switch target is
        // shown. Any other state hides the format item.
        if (cameraController.isConfigured() && !cameraController.isLiveServerActive()) {
            if (finishPending) {
                int disp_id = 0;

                /*
                    The menu item to switch format is only shown when both the hd format
                    and the low resolution format are supported.
                 */
                if (!cameraController.isRecording() && !isCapturing() &&
                    cameraController.hasHdCapableDevice() && cameraController.hasLowResCapableDevice()) {
                    disp_id = getVisibleMenuId();
                }
                setVisibleFormatItem(menu, disp_id);
            }
        } else if (!cameraController.isConfigured() && !isStreaming()) {
            setVisibleFormatItem(menu, getVisibleMenuId());
        } else {
            setVisibleFormatItem(menu, 0);
        }

        MenuItem menuOpAutofocus = menu.findItem(R.id.menu_op_autofocus);
        menuOpAutofocus.setVisible(isMenuItemVisible(R.id.menu_op_autofocus));

        boolean isConversionGain = isMenuItemVisible(R.id.menu_conversiongain);
        menu.findItem(R.id.menu_conversiongain).setVisible(isConversionGain);
        if (isConversionGain) {
            int type = cameraController.getDeviceSetting();
            int menuTitle = R.string.title_conversion_high;
            // A device setting of 1 shows the low title; any other value shows the high title.
            if (type == 1) {
                menuTitle = R.string.title_conversion_low;
            }
            menu.findItem(R.id.menu_conversiongain).setTitle(menuTitle);
        }

        return true;
    }

    /**
     * Calculate the id for the menu item that needs to be hidden.
     *
     * @return resource id of a menu that needs to be hidden
     */
    private int getHiddenMenuId() {
        return computeMenuId(false);
    }

    /**
     * Calculate the id for the menu item that needs to be made visible.
     *
     * @return resource id of a menu that needs to be made visible
     */
    private int getVisibleMenuId() {
        return computeMenuId(true);
    }

    /**
     * Compute the id of the format menu item that matches the visible flag.
     *
     * @param visible     the desired visibility of the resource id
     * @return the menu id, or 0 if none
     */
    private int computeMenuId(boolean visible) {
        int disp_id = 0;
        // Restricted builds never get a format item id, whatever the camera state.
        if (isRestrictedBuild()) {
            return disp_id;
        }
        boolean VARIABLE_CAM_STATE = cameraController.isHdFormatSelected();

        // The visible id names the format to switch to, not the current one. With HD selected,
        // getVisibleMenuId gives a VGA item and getHiddenMenuId gives an HD item; with HD not
        // selected, it is the other way round.
        if ( VARIABLE_CAM_STATE == visible) {
            // the VGA formats
            if (cameraController.getPayloadPriority() == 1) {
                disp_id = R.id.menu_uncomp_vga;
            } else if (cameraController.getVendorId() == 7263 &&
                       cameraController.getProductId() == 16 &&
                       !cameraController.hasMjpegVgaFormat()) {
                disp_id = R.id.menu_mjpeg_vga4;
            } else {
                disp_id = R.id.menu_mjpeg_vga3;
            }
        } else if ( cameraController.countFunctions() != 1 && visible &&
                    cameraController.isConfigured() ) {
            disp_id = 0;
        } else {
            // the HD formats
            if (cameraController.getPayloadPriority() == 1) {
                disp_id = R.id.menu_uncomp_hd;
            } else if (cameraController.getVendorId() == 7263 &&
                       cameraController.getProductId() == 16 ) {
                disp_id = R.id.menu_mjpeg_hd3;
            } else {
                disp_id = R.id.menu_mjpeg_hd2;
            }
        }
        return disp_id;
    }

    /**
     * Main routine for making a menu element visible or invisible.
     *
     * @param menu_id   The menu id
     * @return visible (true) or invisible (false)
     */
    boolean isMenuItemVisible(int menu_id) {
        // Ids not listed below are reported as invisible.
        boolean ret = false;
        if (R.id.menu_fliplr == menu_id) {
            ret = isCameraReady() && !isRestrictedBuild();
        } else if (R.id.menu_settings == menu_id) {
            ret = !isCapturing() && !isStreaming() && !cameraController.isSwitching() ? true : false;
        } else if (R.id.menu_camerasettings == menu_id) {
            ret = isCameraReady() && !isRestrictedBuild();
        } else if (R.id.menu_soundsettings == menu_id) { // 音量設定
            ret = cameraController.isAudioEnabled() && !isCapturing() && !isStreaming() && !cameraController.isSwitching() &&
                  !cameraController.isLiveServerActive() && !isRestrictedBuild();
        } else if (R.id.menu_othersettings == menu_id || R.id.menu_othersettings_icon == menu_id) { // その他の設定
            ret = !isCapturing() && !isStreaming() && !cameraController.isSwitching() &&
                    active && !cameraController.isLiveServerActive() && !isRestrictedBuild();
        } else if (R.id.menu_owliftsettings == menu_id || R.id.menu_owliftsettings_icon == menu_id) { // OWLiftの設定
            ret = isLiteBuild();
        } else if (R.id.menu_owlift_marker_settings == menu_id) { // マーカーの設定
            ret = isLiteBuild();
        } else if (R.id.menu_filelist == menu_id) { // File list
            ret = !isCapturing() && !cameraController.isRecording() && !isStreaming() &&
                    !cameraController.isSwitching() && !cameraController.isLiveServerActive();
        } else if (R.id.menu_dualscreen == menu_id) {
            // Dual screen needs a configured, previewing camera with at least two functions, a
            // non-HD format and no live server.
            ret = isPreviewing && cameraController.isConfigured() && !cameraController.isRecording()
                    && !isCapturing() && !cameraController.isSwitching() &&
                    cameraController.countFunctions() >= 2 && !cameraController.isHdFormatSelected() &&
                    !cameraController.isLiveServerActive() &&
                    !isRestrictedBuild();
        } else if (R.id.menu_fullscreen == menu_id) {
            ret = !cameraController.isFrameSkipping() && !cameraController.isMenuHidden();
        } else if (R.id.menu_video == menu_id) {
            ret = isCameraReady() && !cameraController.isLiveServerActive();
        } else if (R.id.menu_take_picture == menu_id) {
            ret = isCameraReady() && !cameraController.isRecording();
        } else if (R.id.menu_delay == menu_id) {
            // getCurrentFormat is only reached once the earlier checks pass, including
            // isConfigured. The delay item is offered only for MJPEG.
            ret = isPreviewing && cameraController.isConfigured() && !isStreaming() && !cameraController.isRecording() && !cameraController.isPreviewMode() && cameraController.isUseDelay()
                    && !cameraController.isSwitching()
                    && !cameraController.isLiveServerActive()
                    && (cameraController.getCurrentFormat().toFrameFormat() == UsbVideoFormat.PayloadType.MJPEG)
                    && !isRestrictedBuild();
        } else if (R.id.menu_switchcamera == menu_id) {
            // Camera switching needs more than one function and a non-HD format, like dual screen.
            ret = isCameraReady() && cameraController.countFunctions() > 1 && !cameraController.isHdFormatSelected() &&
                  !cameraController.isLiveServerActive() && !isRestrictedBuild();
        } else if (R.id.menu_billing_regular == menu_id) {
            ret = !cameraController.isRegularUser() && cameraController.isCheckPurchase() && !isRestrictedBuild();
        } else if (R.id.menu_live_on == menu_id) { // live on
            ret = isCameraReady() && !cameraController.isLiveServerActive() && !cameraController.isRecording() && !isStreaming() && !isRestrictedBuild();
        } else if (R.id.menu_live_off == menu_id) { // live off
            // Recording blocks live off for varcam but not for RTSP.
            ret = isCameraReady() && cameraController.isLiveServerActive() && !isStreaming() && !isRestrictedBuild() && ((!cameraController.isRecording() && cameraController.isVarcamUse()) || cameraController.isRtspUse() );
        } else if (R.id.menu_recordsettings == menu_id) { // 録画設定
            ret = !cameraController.isRecording();
        } else if (R.id.menu_op_autofocus == menu_id) { // Autofocus
            ret = isCameraReady() && cameraController.isCellwatchProduct();
        } else if (R.id.menu_conversiongain == menu_id) { // Conversion gain
            ret = isCameraReady() && cameraController.isOwliftProduct();
        } else if (R.id.menu_rtspsettings == menu_id) {
            // Menu for RTSP Settings
            ret =  !cameraController.isLiveServerActive() && cameraController.isRtspUse();
        } else if (R.id.text_license == menu_id) {
            // The item to display licensing information
            ret = !isCapturing() && !cameraController.isRecording() && !isStreaming() && 
                  !cameraController.isSwitching() && !cameraController.isLiveServerActive();
        }
        return ret;
    }

    /**
     * The shared precondition for most camera items: previewing, configured, and not capturing,
     * streaming or switching.
     */
    private boolean isCameraReady() {
        return isPreviewing && cameraController.isConfigured() &&
               !isCapturing() && !isStreaming() && !cameraController.isSwitching() ? true : false;
    }
}
