package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.app.usbcamera.dialog.AppDialog;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.BillingPurchase;
import telvezo.app.usbcamera.util.LicenseKeys;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbCameraManager;
import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends Activity implements Handler.Callback,
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnClickListener,
        View.OnTouchListener,
        telvezo.app.usbcamera.CameraCallback,
        telvezo.app.usbcamera.dialog.DialogListener
{
    private static final int DEFAULT_DENSITY_SCALE = 1;
    private static final int DEFAULT_ZOOM_LEVEL = 50;
    public static final int DEFAULT_COUNT = 5;
    static final String APP_PACKAGE = "telvezo.bigc.usbcamera";
    static final String CELLWATCH_PACKAGE = "telvezo.app.cellwatch";
    private static final boolean DEBUG = false;
    private static final String NEXUS7_MODEL = "Nexus 7";
    private static final String DEBUG_PREFIX = "deb";
    private static int defaultZoomLevel = 50;

    private GLView glView;
    private FrameLayout rootLayout;
    private PreviewRefreshThread refreshThread;
    private boolean isPreviewing = false;
    private ImageView liveImage;
    private ImageView liveImageAlt;
    private BillingHelper activityResultHandler;
    private GestureDetector gestureDetector;
    private Handler messageHandler;
    private MediaPlayer mediaPlayer;
    private String pendingText;
    private String pendingTitle;
    private Thread streamThread;
    private UsbCameraController cameraController = UsbCameraController.getInstance();
    private boolean cameraOverlayEnabled = true;

    private boolean busy = false;                     // if true, dealing bootup of streaming

    private ProgressDialog progressDialog = null;		// waiting dialog

    private TransparentMenu transparentMenu = null;
    private MenuItem menuItem = null;
    private MenuItem secondMenuItem = null;

    private int displayMode = 0;

    private MessageDialogFragment aboutDialog = null;

    private int densityScale = 1;

    private AppDialog activeDialog = null;

    private int countdownRemaining = 0;

    private DatabaseHelper dbHelper = new DatabaseHelper(this);

    private boolean cameraSwitchable = true;

    private AppDialog recordDialog = null;
    private AppDialog dirDialog = null;

    private String lastMessage = null;

    private boolean finishPending = false;
    private long lastClickTime = 0;
    private boolean fullScreenRequested = false;

    /**
     * The hidden flag is stored first because glView and the overlay menu read it back from the
     * controller, not from f.
     */
    private void setFullscreen(boolean f) {
        if (f) {
            cameraController.setMenuHidden(true);
        } else {
            cameraController.setMenuHidden(false);
        }

        glView.setFullScreen(cameraController.isMenuHidden());
        if (hasOverlayMenu()) {
            transparentMenu.setFullscreen(cameraController.isMenuHidden());
        }

        if (f) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    private void startStreamWithProgress() {
        // Frame skipping stays on until onStreamStart clears it once the restarted stream is up.
        cameraController.setFrameSkipping(true);
        // Each call flips dual view, so two calls in a row return to the first mode.
        cameraController.setDualView(!cameraController.isDualView());

        // Any pending start task is cancelled before a new stream is started.
        cameraController.cancelStartTask();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        updateTextureLength();

        glView.updateLayout(null);

        startUsbStream();
    }

    private void switchCameraWithProgress() {
        // The switching flag is cleared again in onStreamStart.
        cameraController.setSwitching(true);

        cameraController.cancelStartTask();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        glView.updateLayout(null);

        startUsbStream();
    }

    // two textures are used only in dual view with at least two cameras
    private void updateTextureLength() {
        int validLength = 1;
        // Dual view with only one camera still uses a single texture.
        if (cameraController.isDualView() && cameraController.getCameraCount() >= 2) {
            validLength = 2;
        }
        glView.setValidTextureLength(validLength);
    }

    private void startWaitDialog() {

        cameraController.cancelStartTask();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        glView.updateLayout(null);

        startUsbStream();
    }

    @Override
    public void onDialogShown(Dialog dialog, Bundle arg) {
        // Only the camterm dialog is adjusted: its dimming is cleared, and it is pinned right and
        // 400 dp wide (800 px at density 2).
        int id = arg.getInt("view_id");
        if (R.layout.camterm == id) {
            dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.RIGHT;
            params.width = (int)(400 * getResources().getDisplayMetrics().density);
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onDialogButton(String tag, Bundle arg, int which) {
        // Only a dirselect button opens the new-folder dialog, and only while dirDialog is open.
        int id = arg.getInt("view_id");
        if (R.layout.dirselect == id) {
            if (null != dirDialog) {
                showNewDirDialog();
            }
        }
    }

    /**
     * Returns false only if the UAC microphone fails to open; in that case settings are not saved.
     * Audio devices are touched only while previewing.
     */
    private boolean ensureAudioStream() throws UsbException {
        if (isPreviewing) {
            if (cameraController.isUacMic() && (cameraController.isRecordSound() || cameraController.isSoundOn())
                    && !cameraController.hasAudioDevice()) {
                if (!cameraController.openUacAudio(0)) {
                    UsbCameraController.logDebug("error startUacInStream");
                    return false;
                }
            } else if (!cameraController.isUacMic() && cameraController.isRecordSound()
                    && !cameraController.hasHostMic()) {
                cameraController.openHostMic();
                cameraController.closeHostMic();
            }
        }

        cameraController.saveSettings();

        return true;
    }

    @Override
    public Context getAppContext() {
        return this.getApplicationContext();
    }

    @Override
    public ContextWrapper getContextWrapper() {
        ContextWrapper cw = this;
        return cw;
    }

    @Override
    public void onFrame(UvcCamera.FrameBuffer buff, int index) {
        // Frames are dropped until glView is ready, and also in preview mode or while paused.
        if ((null != glView) && glView.isReady()) {
            if (!cameraController.isPreviewMode() && !cameraController.isStreamPaused()) {
                // busy is set by onStreamStart, so the logo overlay is shown once, on the first
                // frame after each start.
                if (busy) {
                    busy = false;
                    showLogoOverlay();
                }
                glView.setFrame(buff.getData(), index);
                startFrameUpdate();
            }
        }
    }

    @Override
    public void onFrameData(byte[] packet) {
        if ((null != glView) && glView.isReady()) {
            if (null != packet && !cameraController.isPreviewMode()) {
                if (cameraController.isLiveServerEnabled()) {
                    if (busy) {
                        busy = false;
                        showLogoOverlay();
                    }
                    glView.setFrame(packet);
                    startFrameUpdate();
                    if (cameraController.isRecording()) {
                        // While recording, storage is checked every 150th frame; at 30 frames per
                        // second that is every five seconds.
                        if (0 == (cameraController.getFrameCount() % 150)) {
                            showCapacityWarning();
                        }
                    }
                } else {
                    if (!cameraController.isStreamPaused()) {
                        if (busy) {
                            busy = false;
                            showLogoOverlay();
                        }
                        glView.setFrame(packet);
                        startFrameUpdate();
                        if (cameraController.isRecording()) {
                            if (0 == (cameraController.getFrameCount() % 150)) {
                                showCapacityWarning();
                            }
                        }
                    } else if (null != cameraController.getFrameQueue()) {
                        startFrameUpdate();
                        cameraController.getFrameQueue().enqueueFrame(packet, packet.length, System.currentTimeMillis());
                    }
                }
            }
        }
    }

    @Override
    public void onImageSize(int w, int h, int tw, int th) {
        glView.setImageSize(w, h, tw, th);
    }

    /**
     * Only the first frame after isPreviewing goes false posts message 2. Waits for the handler
     * for about a third of a second (32 sleeps of 10 ms). If it is still null, returns with
     * isPreviewing already true, so later frames send nothing until a pause or halt resets it.
     */
    private void startFrameUpdate() {
        if (!isPreviewing) {
            isPreviewing = true;
            int count = 0;
            // wait briefly for the message handler to become available
            while (null == messageHandler) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }

                if (count > 30) {
                    return;
                }
                count++;
            }

            Message message = Message.obtain();
            message.what = 2;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onStreamStart(boolean initial) throws UsbException {
        // Makes the first frame that follows show the logo overlay.
        busy = true;

        if (cameraOverlayEnabled) {
            if (null == refreshThread) {
                refreshThread = new PreviewRefreshThread();
                refreshThread.start();
            }
        }

        cameraController.openSettingsDialog();

        finishPending = true;

        // The progress dialog is closed and the flags reset only if the handler exists.
        if (null != messageHandler) {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;

            if (cameraController.isFrameSkipping()) {
                cameraController.setFrameSkipping(false);
            }

            // Texture count is recomputed after the restart, since dual view and camera count may
            // have changed.
            updateTextureLength();

            if (cameraController.isSwitching()) {
                cameraController.setSwitching(false);
            }

            Message message = Message.obtain();
            message.what = 2;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onError(Throwable e) {
        // A null or empty message is replaced by the exception class name, so an alert is always
        // shown.
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = "error: " + e.getClass().getName();
        }
        showAlert(message);
    }

    private void showAlert(String msg) {
        if (msg != null) {
            // Showing a fragment after state is saved throws. Such failures are ignored and no
            // alert appears.
            try {
                Bundle args = new Bundle();
                // Any earlier alert is dismissed first, so at most one is open.
                dismissDialog(aboutDialog);
                aboutDialog = new MessageDialogFragment();
                aboutDialog.setCallback(this);
                args.putInt("DIALOG_ID_KEY", 0);
                args.putString("DIALOG_MSG_KEY", msg);
                aboutDialog.setArguments(args);
                aboutDialog.show(getFragmentManager(), "alert");
            } catch (Exception e) {
            }
        }
    }

    private void showToastNow(String s, int length) {
        Toast.makeText(this, s, length).show();
    }

    /**
     * The toast is sent as message 3, with the text in the bundle and the duration in arg2. It is
     * dropped when the text or the handler is null.
     */
    @Override
    public void requestToast(String s, int length) {
        if (null != messageHandler && null != s) {
            Message message = Message.obtain();
            message.what = 3;
            message.arg1 = 0;
            message.arg2 = length;
            Bundle args = new Bundle();
            args.putString("TOAST_PARAMETER_1", s);
            message.setData(args);
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onStreamPaused() {
        isPreviewing = false;
    }

    @Override
    public void onStreamHalt() {
        isPreviewing = false;
        if (null != messageHandler) {
            Message message = Message.obtain();
            message.what = 2;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onStreamStopped() {
        // Interrupts the reader thread started in onStreamReady and drops the reference.
        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }
    }

    @Override
    public void onStreamUpdate() {
        setupLogoViews();
    }

    private void showLogoOverlay() {
        // View changes run inside the posted runnable, not on the caller's thread.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                window.getDefaultDisplay().getSize(size);
                int x = size.x;
                int scale = 1;
                // Screens wider than 2500 px double the offset.
                if (x > 2500) {
                    scale = 2;
                }
                // 1920 px wide at density scale 1 gives 960 + 50 = 1010. 2560 px wide gives 1280 +
                // 100 = 1380.
                x = size.x / 2 + defaultZoomLevel * scale * densityScale;

                // Both images are hidden first so that only one is ever visible.
                liveImage.setVisibility(View.GONE);
                liveImageAlt.setVisibility(View.GONE);

                int id = cameraController.getFormatId();
                // HD2 and HD3 MJPEG formats use the alternate image; all others use liveImage.
                if ((id == R.id.menu_mjpeg_hd2) || (id == R.id.menu_mjpeg_hd3)) {
                    liveImageAlt.setTranslationX(x);
                    liveImageAlt.setTranslationY(40 * densityScale);
                    liveImageAlt.setVisibility(View.VISIBLE);
                } else {
                    liveImage.setTranslationX(x);
                    liveImage.setTranslationY(40 * densityScale);
                    liveImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showCapacityWarning() {
        if (!cameraController.hasEnoughStorage()) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopCapture(R.string.stop_recording_capacity);
                }
            });
        }
    }

    @Override
    public void onStreamReady() {
        if (cameraController.isStreamPaused()) {
            // A reader thread is started only for a paused stream; onStreamStopped interrupts it.
            streamThread = new FrameReaderThread();
            streamThread.start();
        }

        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;

        if (cameraController.isMenuHidden()) {
            enterFullScreen();
        }
    }

    @Override
    public void onClick(android.view.View v) {
        // Tapping the GL view while the menu is hidden leaves fullscreen, but only when there is
        // no overlay menu.
        if (cameraController.isMenuHidden() && (v == glView)) {
            if (!hasOverlayMenu()) {
                setFullscreen(false);
            }
        }
        if (!fullScreenRequested && cameraController.isOnePushSupported()) {
            long t = System.currentTimeMillis();
            // One-push runs only when more than 1000 ms have passed since lastClickTime.
            if ((t - lastClickTime) > 1000) {
                cameraController.runOnePush();
            }
        }
    }

    @Override
    public void postMessage(Message message) {
        if (null != messageHandler) {
            // Message 1 with a nonzero arg1 records the display mode before forwarding; zero
            // leaves it unchanged.
            if ((message.what == 1) && (message.arg1 != 0)) {
                displayMode = message.arg1;
            }

            messageHandler.sendMessage(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UsbCameraController.logDebug("onActivityResult");
        // The billing helper handles the result first, and super gets only what it declines. With
        // no helper, super is not called.
        if ((null != activityResultHandler) && !activityResultHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCaptureDone() {
        // Does nothing unless a picture file was set. In picture-taking mode the activity finishes
        // after the toast.
        if (null != cameraController.getPictureFile()) {
            sendStatusMessage();
            showToastWithArg(R.string.finish_takepicture, Toast.LENGTH_SHORT, cameraController.getPictureDirectory());
            if (cameraController.isPictureTaking()) {
                finish();
            }
        }
    }

    /**
     * Rejects a whole inserted chunk if any character is not an ASCII letter or digit. Deletions
     * still work, because their source is empty and "" is the same replacement.
     */
    private static class AlphanumericFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String s = source.toString();
            if (!s.matches("^[a-zA-Z0-9]+$")) {
                return "";
            }
            return source;
        }
    }

    private class StartStreamRunnable implements Runnable {
        StartStreamRunnable() {
        }

        @Override
        public void run() {
            startUsbStream();
        }
    }

    private void populateDirList(View parent, String root) {

        if (null == root) {
            root = UsbCameraController.DEFAULT_SAVE_DIR;
        }

        File baseDir = new File(root);
        File[] dirs = baseDir.listFiles();

        ArrayList<String> dirList = new ArrayList<String>();

        // listFiles returns null when root is not a readable directory; then only the two fixed
        // entries are listed.
        if (null != dirs) {
            for (File d : dirs) {
                if (d.isDirectory() && d.canRead() && d.canWrite()) {
                    dirList.add(d.getName());
                }
            }
        }

        // Sorted before the fixed entries are inserted, so those stay at positions 0 and 1, which
        // the click switch depends on.
        Collections.sort(dirList);

        dirList.add(0, getString(R.string.select_this));
        dirList.add(1, getString(R.string.moveup));

        String[] dlist = dirList.toArray(new String[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(),
                android.R.layout.simple_list_item_1,
                dlist);

        ListView lv = (ListView) parent.findViewById(R.id.dir_select);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                dirDialog.onItemSelected(position);
                                dirDialog = null;
                                break;

                            case 1:
                                // Moving up stops at the external storage root.
                                if (lastMessage.equals(Environment.getExternalStorageDirectory().getPath())) {
                                    showToast(R.string.alert_message_cannotmove, Toast.LENGTH_SHORT);
                                    break;
                                }
                                // The last character is dropped first so that a trailing slash is
                                // not taken as the split point: "/a/b/" becomes "/a", and "/a/b"
                                // becomes "/a".
                                String last = lastMessage.substring(0, lastMessage.length()-1);
                                int index = last.lastIndexOf("/");
                                lastMessage = last.substring(0, index);
                                dismissDialog(dirDialog);
                                showDirSelectDialog();
                                break;

                            default:
                                ListView lv = (ListView) parent;
                                String str = (String) lv.getItemAtPosition(position);
                                // Descends one level by appending "/" and the chosen name, then
                                // reopens the dialog on the new path.
                                lastMessage = lastMessage + "/" + str;
                                dismissDialog(dirDialog);
                                showDirSelectDialog();
                                break;
                        }
                    }
                }
        );
    }

    private void initRecordFormat(View parent) {

        // Above API 23 the format controls are hidden. The reset listener below is still attached.
        if (Build.VERSION.SDK_INT > 23) {
            parent.findViewById(R.id.radio_rec_format_group).setVisibility(View.GONE);
            parent.findViewById(R.id.text_rec_format_desc).setVisibility(View.GONE);
            parent.findViewById(R.id.button_rec_format_reset).setVisibility(View.GONE);
        } else {
            parent.findViewById(R.id.radio_rec_format_group).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.text_rec_format_desc).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.button_rec_format_reset).setVisibility(View.VISIBLE);

            UsbCameraManager.ColorFormat cfmt = cameraController.getColorFormat();
            RadioButton radio;

            // Any format other than YUV420P or YVU420SP selects YUV420SP; the reset handler maps
            // the same way.
            if (UsbCameraManager.ColorFormat.YUV420P == cfmt) {
                radio = (RadioButton)parent.findViewById(R.id.radio_rec_format_yuv420p);
            } else if (UsbCameraManager.ColorFormat.YVU420SP == cfmt) {
                radio = (RadioButton)parent.findViewById(R.id.radio_rec_format_yvu420sp);
            } else {
                radio = (RadioButton)parent.findViewById(R.id.radio_rec_format_yuv420sp);
            }

            radio.setChecked(true);
        }

        Button btn = (Button)parent.findViewById(R.id.button_rec_format_reset);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UsbCameraManager.ColorFormat cfmt = cameraController.getDeviceColorFormat();
                Dialog d = recordDialog.getDialog();
                View view = d.findViewById(R.id.record);

                RadioButton radio;
                if (UsbCameraManager.ColorFormat.YUV420P == cfmt) {
                    radio = (RadioButton)view.findViewById(R.id.radio_rec_format_yuv420p);
                } else if (UsbCameraManager.ColorFormat.YVU420SP == cfmt) {
                    radio = (RadioButton)view.findViewById(R.id.radio_rec_format_yvu420sp);
                } else {
                    radio = (RadioButton)view.findViewById(R.id.radio_rec_format_yuv420sp);
                }

                radio.setChecked(true);
            }
        });

        // lastMessage holds the current path for directory navigation. It is created if missing
        // and falls back to the default if it is still not a directory.
        lastMessage = cameraController.getRecordDirectory();

        File directory = new File(lastMessage);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        if (!directory.isDirectory()) {
            lastMessage = UsbCameraController.DEFAULT_SAVE_DIR;
        }

        TextView directoryTV = (TextView)parent.findViewById(R.id.text_rec_directory);
        directoryTV.setText(cameraController.getRecordDirectory());

        Button directoryButton = (Button)parent.findViewById(R.id.button_rec_directory);
        directoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != recordDialog) {
                    Dialog dialog = recordDialog.getDialog();
                    TextView dirText = (TextView) dialog.findViewById(R.id.text_rec_dir_def);
                    dirText.setText(lastMessage);
                }
                showDirSelectDialog();
            }
        });
    }

    private void initRtspSettings(View parent) {
        CheckBox rtspAudioCheckBox = (CheckBox)parent.findViewById(R.id.check_sound_rtsp);
        rtspAudioCheckBox.setChecked(cameraController.isRtspSoundUse());
        EditText rtspPortTV = (EditText)parent.findViewById(R.id.edit_rtsp_port);
        // A fixed locale keeps the numbers in ASCII digits whatever the device locale.
        rtspPortTV.setText(String.format(Locale.JAPAN, "%d", cameraController.getRtspPort()));
        EditText rtspBitrateTV = (EditText)parent.findViewById(R.id.edit_rtsp_bitrate);
        rtspBitrateTV.setText(String.format(Locale.JAPAN, "%d", cameraController.getRtspBitrate()));
    }

    private boolean checkPayloadValid(BillingPurchase purchase) {
        String data = purchase.getPayload();
        // A purchase is valid only when its payload equals license key 0; a null payload is
        // invalid.
        if ((data != null) && data.equals(LicenseKeys.getLicenseKey(0))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Once a second, redraws the preview while the first camera is open and previewing.
     */
    class PreviewRefreshThread extends Thread {

        private boolean stopRequested;

        public PreviewRefreshThread() {
        }

        @Override
        public void run() {
            while (!stopRequested) {
                UvcCamera camera = null;
                UvcCamera[] cams = cameraController.getFunctions();
                if ((null != cams) && (cams.length > 0)) {
                    camera = cams[0];
                }
                if ((null != camera) && camera.isOpened() && isPreviewing) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewView.invalidate();
                        }
                    });
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

}
