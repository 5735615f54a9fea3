/*
 * A singleton that runs USB video (UVC) cameras and USB or host audio on Android: it keeps user
 * preferences, opens one camera or a stereo pair through UsbCameraManager, picks a stream format,
 * streams frames to a UI callback, and handles MP4 recording, still pictures, RTSP output, a
 * live-server client and thermal rendering for Owlift devices. A caller first runs attach or
 * attachWithNormalize, which sets the callback and context, creates the thermal renderer and loads
 * settings. startStreaming or beginStart then runs a StartTask whose background step
 * configureAndStart opens devices and starts the streams. stopConfig and reconfigure go through
 * doStop to close them. USB_LOCK guards device opening and closing, and RECORD_LOCK guards
 * stopping a recording. Frame, audio and error callbacks run on streaming threads and read the
 * same fields that the UI thread writes.
 */
package telvezo.app.usbcamera;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import telvezo.app.usbcamera.db.RegistrationDb;
import telvezo.app.usbcamera.dialog.UsbCameraControls;
import telvezo.app.usbcamera.rtsp.RtspStreamer;
import telvezo.owlift.OwliftUtil;
import telvezo.trial.usbcamera.R;
import telvezo.usb.AudioFormat;
import telvezo.usb.UsbAudioRecorder;
import telvezo.usb.UsbAudioStreamer;
import telvezo.usb.UsbCameraDevice;
import telvezo.usb.UsbCameraManager;
import telvezo.usb.UsbCameraManager.ColorFormat;
import telvezo.usb.UsbClass;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;
import telvezo.usb.UsbFunction;
import telvezo.usb.UsbHelper;
import telvezo.usb.UsbUtils;
import telvezo.usb.UvcCamera;
import telvezo.usb.UvcCamera.CameraTerminalControl;
import telvezo.usb.UvcCamera.ControlId;
import telvezo.usb.UvcCamera.ControlItem;
import telvezo.usb.UvcCamera.ControlUnit;
import telvezo.usb.UvcCamera.EncodingType;
import telvezo.usb.UvcCamera.ControlIdType;
import telvezo.usb.UvcCamera.FrameBuffer;
import telvezo.usb.UvcCamera.FrameCallback;
import telvezo.usb.UvcCamera.PayloadType;
import telvezo.usb.UvcCamera.UnitType;
import telvezo.usb.UvcCamera.UvcFormat;
import telvezo.usb.UvcRecorder;
import telvezo.vcp.AudioSink;
import telvezo.vcp.EventStream;
import telvezo.vcp.LiveStream;
import telvezo.vcp.LiveStreamConfig;
import telvezo.vcp.VcpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Only one object is built, through the private constructor, and it holds device, format,
 * recording and preference state for the whole app.
 */
public class UsbCameraController
{
    // preference keys
    private static final String PREFS_NAME         = "default";
    /**
     * Every key below lives in the one preferences file PREFS_NAME; loadSettings reads each with a
     * default and saveSettings writes most of them back through a single editor.
     */
    private static final String PREF_FORMAT_ID     = "formatId";
    /**
     * The vendor and product IDs of the last single camera seen; prepareFormats compares them with
     * the open camera to tell whether it is a different device.
     */
    private static final String PREF_VENDOR_ID     = "vendorId";
    private static final String PREF_PRODUCT_ID    = "productId";
    /**
     * These record which camera the stored UVC control values belong to; loadControlDefaults
     * ignores the stored values when they do not match the open camera.
     */
    private static final String PREF_SETTINGS_VID  = "settingsVID";
    private static final String PREF_SETTINGS_PID  = "settingsPID";
    private static final String PREF_RECORD_SOUND  = "recSound"; 
    private static final String PREF_SOUND_ON      = "soundON";
    private static final String PREF_FLIP_LR       = "fliplr";
    private static final String PREF_FLIP_UD       = "flipud";
    /**
     * A bit mask of the flips the user may use: bit 1 allows left-right and bit 2 allows up-down,
     * read by isFlipLRSetting and isFlipUDSetting.
     */
    private static final String PREF_FLIP_SETTINGS = "flipsettings";
    private static final String PREF_UAC_MIC       = "isUacMic";
    private static final String PREF_USE_DELAY     = "isUseDelay";
    private static final String PREF_DELAY_SEC     = "delaysec";
    private static final String PREF_STEREO_CAMERA = "stereocamera";
    private static final String PREF_MENU_HIDE     = "menuhide";
    private static final String PREF_MIC_VOLUME    = "micVol";
    private static final String PREF_NOISE_REDUCTION = "noisereduction";
    private static final String PREF_SAMPLE_RATE   = "samplerate";
    /**
     * Stored as a string set of the sample rates that passed the AudioRecord probe in
     * initSampleRates.
     */
    private static final String PREF_SAMPLE_RATE_LIST = "sampleratelist";
    private static final String PREF_STREAM_FRAME_RATE  = "strmfrate";
    private static final String PREF_PAYLOAD_PRIORITY = "payloadpriority";
    private static final String PREF_VARCAM_USE    = "varcamuse";
    /**
     * The live-server host passed to VcpClient.connect by connectLiveServer.
     */
    private static final String PREF_SERVER_ADDR   = "serverAddr";
    
    // constants
    public  static final String LOG_TAG = "USBCamera";
    
    // Vendor/Product ID list
    private static final int OWLIFT_VENDOR_ID      = ThermalRenderer.VENDOR_ID;
    /**
     * isFaceUnitProduct matches this product ID together with OWLIFT_VENDOR_ID.
     */
    private static final int FACE_UNIT_PRODUCT_ID  = 61713;
    /**
     * isCellwatchProduct matches this vendor and product pair, and only while a stream is
     * configured.
     */
    private static final int CELLWATCH_VENDOR_ID   = 10873;
    private static final int CELLWATCH_PRODUCT_ID  = 2;
    
    // locks
    private static final Object USB_LOCK    = new Object();
    /**
     * USB_LOCK serializes opening and closing devices in configureAndStart, doStop and
     * createUsbHost; RECORD_LOCK serializes stopRecording, which can be reached from the UI, from
     * the battery-low receiver and from stream error callbacks.
     */
    private static final Object RECORD_LOCK = new Object();

    /**
     * Created lazily by getInstance; createInstance replaces it with a fresh object, and the old
     * object's devices and receiver are not released by that call.
     */
    private static UsbCameraController INSTANCE;

    /**
     * Lazily creates the single instance; there is no locking here.
     */
    public static UsbCameraController getInstance()
    {
        if (INSTANCE == null) {
            createInstance();
        }
        return INSTANCE;
    }

    public static void createInstance()
    {
        INSTANCE = new UsbCameraController();
    }

    /**
     * Binds the callback and its application context, then notes whether MainService is already
     * running. The manager is fetched and its events started only when the stream is not already
     * running in the background, because in that case the service's existing manager stays in use.
     * getKeyData is passed as the manager's GUID.
     */
    public void attach(CameraCallback cameraCallback)
        throws UsbException
    {
        this.callback = cameraCallback;
        appContext = cameraCallback.getAppContext();
        // Must follow the appContext assignment, because isServiceRunning returns false without a
        // context.
        serviceRunning = isServiceRunning();

        boolean isRunning;
        synchronized (USB_LOCK) {
            isRunning = isStreamingInBackground();
        }
        if (!isRunning) {
            usbHost = createUsbHost();
            usbHost.startEvents();
            // Zero means that no frame time has been recorded yet for this attach;
            // configureAndStart sets it when a stream starts.
            lastFrameTime = 0;
            usbHost.setGuid(OwliftUtil.getKeyData());
        }
    }
    
    /**
     * Stops the previous renderer session before replacing it, so this controller holds one open
     * thermal session at a time.
     */
    private void recreateOwliftSettings()
    {
        if (null != owliftSettings) {
            owliftSettings.stopSession();
        }
    	owliftSettings = new ThermalRenderer();
    	owliftSettings.startSession();
    }
    
    /**
     * The same as attachWithNormalize with normalization on, so encode sizes are rounded up by
     * scaleSize.
     */
    public void attachNormalized(CameraCallback cameraCallback)
    {
        attachWithNormalize(cameraCallback, true);
    }

    /**
     * Full attach used by the UI: rebuilds the thermal renderer, swaps the callback and context,
     * re-registers the shutdown receiver, loads preferences and then either reconnects to a
     * background recording or starts streaming. loadSettings writes into owliftSettings and needs
     * appContext, so the renderer and context must be in place before it runs.
     */
    public void attachWithNormalize(CameraCallback cameraCallback, boolean normalize)
    {
    	// Must precede loadSettings, which pushes the stored thermal settings into owliftSettings.
    	recreateOwliftSettings();
        if (callback != cameraCallback) {
            this.callback = cameraCallback;
        }
        // The receiver of an earlier attach is dropped from the context it was registered with.
        if (this.shutdownReceiver != null) {
            this.appContext.unregisterReceiver(this.shutdownReceiver);
        }
        // The context is replaced only after the old receiver has been unregistered from the
        // context it was registered with.
        if (appContext != cameraCallback.getAppContext()) {
            this.appContext = cameraCallback.getAppContext();
        }

        // listen ACTION_SHUTDOWN and BATTERY_LOW BroadcastIntents for the purpose of executing devices releasing.
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        shutdownFilter.addAction("android.intent.action.BATTERY_LOW");
        // On shutdown everything is released. On low battery everything is released when no UI is
        // attached; with a UI attached only a running recording is stopped, so the file gets
        // closed.
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
                    releaseAll();
                } else if (intent.getAction().equals("android.intent.action.BATTERY_LOW")) {
                    if (callback == null) {
                        releaseAll();
                    } else if (recording) {
                        stopRecording();
                    }
                }
            }
        };
        appContext.registerReceiver(shutdownReceiver,shutdownFilter);

        // scaleSize reads this flag when configureAndStart computes encodeWidth and encodeHeight.
        this.normalizeSize = normalize;
        this.loadSettings();
        this.usbContext = cameraCallback.getContextWrapper();
        
        // A zero override keeps startUvcFunction from applying a sync rate left over from an
        // earlier session.
        this.frameRateOverride = 0;
        // A recording kept alive by the service is not restarted; the new callback is only told
        // the stored sizes and that the stream is running.
        if ( isStreamingInBackground() && recording) {
            callback.onImageSize(previewWidth, previewHeight, encodeWidth, encodeHeight);
            try {
                this.callback.onStreamStart(false);
            } catch (UsbException ex) {
                logDebugException(ex.getMessage(), ex);
            }
        } else {
            try {
                // A failure to get the manager is only logged, and usbHost keeps its previous
                // value.
                this.usbHost = createUsbHost();
            } catch (UsbException ex) {
                logDebugException(ex.getMessage(), ex);
            }
            PowerManager powerManager = (PowerManager) this.appContext.getSystemService(android.content.Context.POWER_SERVICE);
            // Streaming starts only while the screen is on; otherwise the caller has to call
            // startStreaming later.
            if (powerManager.isScreenOn()) {
                startStreaming();
            }
        }
    }

    /**
     * With MainService running the devices stay open, so a background recording or stream
     * continues after the UI detaches.
     */
    public void detach()
    {
        if (!serviceRunning) {
            stopConfig();
        }
    }

    public void onIdle()
    {
    }

    /**
     * Polls the starting flag every 10 ms and gives up when count passes 500, which is at most 502
     * sleeps, about 5 seconds. Interrupts are ignored, and the flag is cleared by
     * StartTask.onPostExecute.
     */
    public void waitForStarting()
    {
        if (starting == true) {
            int count = 0;
            while (starting == true) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
                if (count > 500) {
                    break;
                }
                count++;
            }
        }
    }

    /**
     * Drops the UI callback. With the service running only the context wrapper is dropped and the
     * devices keep running; otherwise capture is fully stopped.
     */
    public void releaseIfIdle()
    {
        this.callback = null;
        if (serviceRunning == true) {
            this.usbContext = null;
        } else {
            this.stopCapture();
        }
    }

    /**
     * Releases devices and the manager only while the app is in the foreground and a manager
     * exists, so a background session survives this call.
     */
    public void releaseIfForeground()
    {
        if (!this.inBackground && this.usbHost != null) {
            this.releaseAll();
        }
    }

    /**
     * starts Usb controlling.
     */
    public void startStreaming()
    {
        beginStart(false);
    }

    /**
     * A non-reconfiguring start does nothing while startTask is set, and startTask stays set after
     * a successful start until doStop(false) or cancelStartTask clears it. A reconfiguring start
     * cancels the old task; cancel(false) does not interrupt a doInBackground that is already
     * running.
     */
    public void beginStart(boolean reconfig)
    {
        if (startTask == null || reconfig == true) {
            if (startTask != null) {
                startTask.cancel(false);
            }

            // Assigned before execute, because configureAndStart returns at once when it finds no
            // startTask.
            startTask = new StartTask(reconfig);
            startTask.execute();
        }
    }

    /**
     * Clearing startTask makes a configureAndStart that has not yet entered USB_LOCK return
     * without opening devices.
     */
    void cancelStartTask()
    {
        if (this.startTask != null) {
            this.startTask.cancel(false);
            this.startTask = null;
        }
    }

    /**
     * stops Usb controlling and closes all devices.
     */
    private void stopCapture()
    {
        // Local UAC playback is stopped first, before the devices that feed it are closed.
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack = null;
        }

        // Pending start and pause tasks are cancelled so that neither reopens devices after the
        // stop below.
        this.cancelStartTask();
        if (this.stopTask != null) {
            this.stopTask.cancel(false);
            this.stopTask = null;
        }

        // The flag is cleared before stopConfig, so a later configureAndStart does not reconnect
        // to the live server.
        clearLiveServerFlag();
        stopConfig();
        stopRecordService();
        this.settingsDialog = null;
        this.frameQueue = null;

        // A paused stream is un-paused and preview mode left, so the next start begins in the
        // normal state.
        if (isStreamPaused()) {
            this.setFlag(FLAG_STREAM_PAUSED, false);
            this.setPreviewMode(false);
        }
        // isStreamPaused() is false after the block above, so decodeEnabled becomes true here and
        // the getCurrentFormat() call on the right is not evaluated.
        this.decodeEnabled = !isStreamPaused() || (this.getCurrentFormat().getPayloadType() != PayloadType.MJPEG);

        if (this.appContext != null && this.shutdownReceiver != null) {
            this.appContext.unregisterReceiver(this.shutdownReceiver);
            this.shutdownReceiver = null;
        }
        
        // After this owliftSettings is null; the Owlift getters and saveSettings dereference it,
        // so they need a new attachWithNormalize first.
        if (this.owliftSettings != null) {
        	this.owliftSettings.stopSession();
            this.owliftSettings = null;
        }
    }

    /**
     * Stops capture and also releases the USB manager; with appContext null, loadSettings and
     * saveSettings throw IllegalStateException until the next attach.
     */
    private void releaseAll()
    {
        this.stopCapture();
        if (usbHost != null) {
            usbHost.release();
            this.usbHost = null;
        }
        this.appContext = null;
    }

    /**
     * Built once and cached, so later calls return the same object; tapping it opens MainActivity,
     * and FLAG_ONGOING_EVENT marks it as an ongoing notification. Throws IllegalStateException
     * when no context is attached.
     */
    Notification buildNotification()
    {
        if (this.appContext == null) {
            throw new IllegalStateException();
        }
        if (this.notification == null) {
            
            int iconId = getNotificationIcon();
            Intent i = new Intent(this.appContext, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this.appContext, 0, i, 0);
            Notification notif = new Notification.Builder(this.appContext)
              .setTicker(this.appContext.getString(R.string.notify_recording_title))
              .setContentTitle(this.appContext.getString(R.string.notify_recording_title))
              .setContentText(this.appContext.getString(R.string.notify_recording_msg))
              .setSmallIcon(iconId)
              .setWhen(System.currentTimeMillis())
              .setContentIntent(pi)
              .getNotification();
            notif.flags = Notification.FLAG_ONGOING_EVENT;
            this.notification = notif;
        }
        return this.notification;
    }

    boolean isInBackground()
    {
        return this.inBackground;
    }

    void setInBackground(boolean bg)
    {
        this.inBackground = bg;
    }

    /**
     * True only when the app is in the background and MainService is running, which is the case in
     * which devices are kept open across UI detaches.
     */
    boolean isStreamingInBackground()
    {
        return this.inBackground && this.serviceRunning;
    }

    public boolean isConfigured()
    {
        return this.configured;
    }

    /**
     * Returns null in stereo mode even while both cameras are open; callers treat null as "no
     * single camera to control".
     */
    UvcCamera getFirstFunction()
    {
        return (!isStereoCamera() && this.uvcFunctions != null) ?
               this.uvcFunctions[0] : null;
    }

    UvcCamera[] getFunctions()
    {
        return this.uvcFunctions;
    }

    /**
     * Counts non-null slots, so [camera, null] gives 1 and a null array gives 0.
     */
    int countFunctions()
    {
        int ret = 0;
        if (this.uvcFunctions == null) {
            ret = 0;
        } else {
            for (int i = 0; i < this.uvcFunctions.length; i++) {
                if (this.uvcFunctions[i] != null) ret++;
            }
        }
        return ret;
    }

    /**
     * Gets the current format.
     *
     * @return the current format.
     */
    public UvcFormat getCurrentFormat()
    {
        return this.currentFormat;
    }

    /**
     * Gets the menu ID of the current format.
     *
     * @return the current format menu ID.
     */
    public int getFormatId()
    {
        return formatId;
    }

    /**
     * Sets the menu ID of the current format.
     *
     * @param id the format menu ID to set.
    */
    public void setFormatId(int id)
    {
        formatId = id;
    }

    /**
     * A value of 1 makes prepareFormats pick the uncompressed VGA or HD entries instead of MJPEG;
     * the default is 2.
     */
    public int getPayloadPriority()
    {
        return payloadPriority;
    }

    public void setPayloadPriority(int payload)
    {
        payloadPriority = payload;
    }

    /**
     * The scan range and adjacent-scan values are sent by runOnePush; the stabilization and
     * face-detection flags below are applied by configureAndStart after a stream starts.
     */
    int getFcbScanRange()
    {
        return this.fcbScanRange;
    }

    void setFcbScanRange(int scanRange)
    {
        this.fcbScanRange = scanRange;
    }

    int getFcbAdjacentScan()
    {
        return this.fcbAdjacentScan;
    }

    void setFcbAdjacentScan(int adjacentScan)
    {
        this.fcbAdjacentScan = adjacentScan;
    }

    boolean isFcbStabilization()
    {
        return this.fcbStabilization;
    }

    void setFcbStabilization(boolean stabilization)
    {
        this.fcbStabilization = stabilization;
    }

    boolean isFcbFaceDetection()
    {
        return this.fcbFaceDetection;
    }

    void setFcbFaceDetection(boolean faceDetection)
    {
        this.fcbFaceDetection = faceDetection;
    }

    FpsCounter getFrameCounter()
    {
        return this.frameCounter;
    }

    /**
     * frameCount is also incremented by the frame callbacks, and it is reset when a recording
     * starts and on reconfiguration.
     */
    void incrementFrameCount()
    {
        frameCount++;
    }

    int getFrameCount()
    {
        return frameCount;
    }

    EncodingType getEncType()
    {
        return encType;
    }

    AudioFormat getAudioConfig()
    {
        return this.audioConfig;
    }

    public boolean isRecording()
    {
        return this.recording;
    }

    /**
     * The pause state lives in featureFlags; startStopTask toggles it and StopTask acts on the new
     * value.
     */
    boolean isStreamPaused()
    {
        return (this.featureFlags & FLAG_STREAM_PAUSED) == FLAG_STREAM_PAUSED;
    }

    public void setDecodeEnabled(boolean dec)
    {
        this.decodeEnabled = dec;
    }

    /**
     * Runs on StopTask's worker thread: closes the devices but keeps the device arrays, tells the
     * UI the stream halted and stops the host microphone.
     */
    void stopDevices()
    {
        if (this.usbHost != null) {
            this.usbHost.closeDevices();
            if (this.callback != null) {
                this.callback.onStreamHalt();
            }
        }
        if (this.hostMic != null) {
            this.hostMic.stop();
        }
    }

    void setFrameQueue(FrameQueue queue)
    {
        this.frameQueue = queue;
    }

    FrameQueue getFrameQueue()
    {
        return this.frameQueue;
    }

    boolean isPreviewMode()
    {
        return (this.featureFlags & FLAG_PREVIEW) == FLAG_PREVIEW;
    }

    /**
     * Preview mode is cleared again by StartTask.onPostExecute when a start finishes.
     */
    void setPreviewMode(boolean changing)
    {
        setFlag(FLAG_PREVIEW, changing);
    }

    boolean isFrameSkipping()
    {
        return (this.featureFlags & FLAG_FRAME_SKIP) == FLAG_FRAME_SKIP;
    }

    void setFrameSkipping(boolean changing)
    {
        setFlag(FLAG_FRAME_SKIP, changing);
    }

    boolean validateLogin(String loginName, String passwd)
    {
        return UsbHelper.authenticate(this.usbHost, loginName, passwd);
    }

    public boolean isDecodeEnabled()
    {
        return this.decodeEnabled;
    }
    
    boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    boolean isFlipLR()
    {
        return this.flipLR;
    }

    void setFlipLR(boolean lr)
    {
        applyFlipLR(lr, true);
    }
    
    public boolean isStereoCamera()
    {
        return this.stereoCamera;
    }
    
    /**
     * The flag is the source of truth and the field mirrors it; the change is saved, which needs
     * an attached context.
     */
    public void setStereoCamera(boolean stereoCamera)
    {
        if (isStereoCamera() != stereoCamera) {
            setFlag(FLAG_STEREO, stereoCamera);
            this.stereoCamera = ((this.featureFlags & FLAG_STEREO) == FLAG_STEREO);
            this.saveSettings();
        }
    }

    boolean isSwitching()
    {
        return (this.featureFlags & FLAG_SWITCHING) == FLAG_SWITCHING;
    }

    /**
     * Entering switch mode advances switchIndex cyclically over the open cameras, so with two
     * cameras it goes 0, 1, 0; with none open it resets to 0. openUvcDevices calls rotateDevices
     * with this index on the next open.
     */
    void setSwitching(boolean switching)
    {
        setFlag(FLAG_SWITCHING, switching);
        if (switching) {
            this.switchIndex++;
            if (this.switchIndex >= this.countFunctions()) {
                this.switchIndex = 0;
            }
        }
    }
    
    /**
     * Falls back from the explicit override to the manager's current output format, and then to
     * YUV420SP when no manager exists or it reports none.
     */
    ColorFormat getColorFormat()
    {   
        ColorFormat cf;
        if (this.colorFormat != null) {
            cf = this.colorFormat;
        } else {
            cf = this.getDeviceColorFormat();
            if (cf == null) {
                cf = ColorFormat.YUV420SP;
            }
        }
        return cf;
    }
    
    ColorFormat getDeviceColorFormat()
    {
        return (this.usbHost != null) ? this.usbHost.getCurrentFormat() : null;
    }

    void setColorFormat(ColorFormat cf)
    {
        applyColorFormat(cf, true);
    }
    
    public static boolean isOwliftMode()
    {
        return MainActivity.isLiteBuild();
    }

    public static boolean isCellwatchMode()
    {
        return MainActivity.isCellWatchApp();
    }

    /**
     * Reads the manager's stream settings and writes a new output format only when it differs from
     * the stored override. A UsbException leaves both the device and colorFormat unchanged, and
     * without a manager nothing happens.
     */
    private void applyColorFormat(ColorFormat cf, boolean isSavePref)
    {
        if (this.usbHost != null) {
            UsbCameraManager.StreamSettings spec = null;
            try {
                spec = this.usbHost.readSettings();
                if (this.colorFormat != cf) {
                    spec.setOutFormat(cf);
                    this.usbHost.applySettings(spec);
                    this.colorFormat = cf;
                    if (isSavePref) {
                        this.saveSettings();
                    }
                }
            } catch (UsbException ex) {
            }
        }
    }

    /**
     * Rotates both parallel arrays left by switchIndex, so the camera at that index lands in slot
     * 0. With size 2 and index 1, [a, b] becomes [b, a]; with size 3 and index 2, [a, b, c]
     * becomes [c, a, b].
     */
    private void rotateDevices()
    {
        int size = this.countFunctions();
        if (size > 1 && this.switchIndex > 0) {
            UvcCamera[] tempfuncs = new UvcCamera[size];
            UsbCameraDevice[] tempdevs = new UsbCameraDevice[size];
            int i;
            for (i = 0; i < size; i++) {
                tempfuncs[i] = this.uvcFunctions[i];
                tempdevs[i] = this.usbDevices[i];
            }
            int j = this.switchIndex;
            for (i = 0; i < size; i++) {
                if (j >= size) {
                    j = j - size;
                }
                this.uvcFunctions[i] = tempfuncs[j];
                this.usbDevices[i] = tempdevs[j];
                j++;
            }
        }
    }

    /**
     * The field is stored on every call, but the camera is updated, and the setting saved, only
     * when a single camera is open in slot 0; a flip set before opening is applied later by
     * configureAndStart.
     */
    private void applyFlipLR(boolean lr, boolean isSave)
    {
        this.flipLR = lr;
        if (this.uvcFunctions != null && !isStereoCamera() && this.uvcFunctions[0] != null) {
            this.uvcFunctions[0].setMirrorEnabled(this.flipLR);
            if (isSave) {
                this.saveSettings();
            }
        }
    }

    boolean isFlipUD()
    {
        return this.flipUD;
    }

    void setFlipUD(boolean ud)
    {
        applyFlipUD(ud, true);
    }

    private void applyFlipUD(boolean ud, boolean isSave)
    {
        this.flipUD = ud;
        if (this.uvcFunctions != null && !isStereoCamera() && this.uvcFunctions[0] != null) {
            this.uvcFunctions[0].setFlipEnabled(this.flipUD);
            if (isSave) {
                this.saveSettings();
            }
        }
    }

    /**
     * Bit 1 of flipSettings allows left-right flipping; the default mask is 1.
     */
    boolean isFlipLRSetting()
    {
        return (this.flipSettings & 1) > 0;
    }

    boolean isFlipUDSetting()
    {
        return (this.flipSettings & 2) > 0;
    }

    /**
     * Sets or clears each permission bit; starting from 1, setFlips(false, true) gives 0 and then
     * 2. A flip that is no longer allowed is turned off without saving, and the single save at the
     * end stores everything.
     */
    void setFlips(boolean isFlipLR, boolean isFlipUD)
    {
        this.flipSettings = isFlipLR ? (this.flipSettings | 1) : (this.flipSettings & (~1));
        this.flipSettings = isFlipUD ? (this.flipSettings | 2) : (this.flipSettings & (~2));
        if (!isFlipLR) {
            applyFlipLR(false, false);
        }
        if (!isFlipUD) {
            applyFlipUD(false, false);
        }
        this.saveSettings();
    }

    /**
     * Set when a recording starts and also when a stream starts in configureAndStart.
     */
    long getRecordStartTime()
    {
        return this.recordStartTime;
    }

    long getLastFrameTime()
    {
        return this.lastFrameTime;
    }

    public String getRecordFilePath()
    {
        return this.recordFilePath;
    }

    String getRecordDirectory()
    {
        return this.recordDirectory;
    }

    /**
     * Pictures follow the recording directory, so both are saved to the same place.
     */
    void setRecordDirectory(String dir)
    {
        this.recordDirectory = dir;
        setPictureDirectoryField(dir);
    }

    boolean isMenuHidden()
    {
        return (this.featureFlags & FLAG_MENU_HIDE) == FLAG_MENU_HIDE;
    }

    void setMenuHidden(boolean isHide)
    {
        applyMenuHidden(isHide, true);
    }

    private void applyMenuHidden(boolean isHide, boolean save)
    {
        setFlag(FLAG_MENU_HIDE, isHide);
        if (save) {
            this.saveSettings();
        }
    }

    /**
     * Uses the same conditions that takePictureNow checks before it starts a capture.
     */
    public boolean canTakePicture()
    {
        return !this.takePicturePending && !this.recording && !isStreamPaused() &&
               this.uvcFunctions != null && !isStereoCamera();
    }

    /**
     * For Owlift cameras no still capture is started; the pending flag is picked up by
     * VideoFrameCallback, which saves the next rendered frame. Other cameras deliver the still to
     * PictureCallback.
     */
    public void takePictureNow()
    {
        if (!this.takePicturePending && !this.recording && !isStreamPaused() &&
               this.uvcFunctions != null && !isStereoCamera()) {
            // Set before the capture starts, because the still thread may save the picture first.
            this.takePicturePending = true;
            try {
                // Owlift don't use mjpeg.
                if (!isOwliftProduct()) {
                    this.uvcFunctions[0].startStillCapture();
                }
            } catch (Exception ex) {
                this.takePicturePending = false;
                logDebugException(ex.getMessage(), ex);
                return;
            }
        }
    }

    boolean isSoundOn()
    {
        return this.soundOn;
    }

    void setSoundOn(boolean sound)
    {
        this.soundOn = sound;
    }

    boolean isRecordSound()
    {
        return this.recSound;
    }
    
    void setRecordSound(boolean recSound)
    {
        this.recSound = recSound;
    }

    int getDelaySeconds()
    {
        return this.delaySeconds;
    }

    void setDelaySeconds(int sec)
    {
        this.delaySeconds = sec;
    }

    boolean isUacMic()
    {
        return this.uacMic;
    }

    int getMicVolume()
    {
        return this.micVolume;
    }

    /**
     * The device volume is applied on every call while a UAC function is open, and a device error
     * is reported without blocking the stored value. The preference is saved only when the value
     * changes.
     */
    void setMicVolume(int vol)
    {
        if (this.uacFunction != null) {
            try {
                this.uacFunction.setInVolume(vol);
            } catch (UsbException e) {
                reportError(e);
            }
        }
        if (this.micVolume != vol) {
            this.micVolume = vol;
            this.saveSettings();
        }
    }

    void setUacMic(boolean uacMic)
    {
        this.uacMic = uacMic;
    }

    /**
     * Returns -1 when no single camera is open, including in stereo mode.
     */
    public int getProductId()
    {
        if ((this.usbDevices == null) || (this.usbDevices[0] == null)
            || (this.isStereoCamera())) {
            return -1;
        }
        return this.usbDevices[0].getProductId();
    }

    public int getVendorId()
    {
        if ((this.usbDevices == null) || (this.usbDevices[0] == null)
                || (this.isStereoCamera())) {
            return -1;
        }
        return this.usbDevices[0].getVendorId();
    }
    
    public String getDeviceName()
    {
        if ((this.usbDevices == null) || (this.usbDevices[0] == null)
                || (this.isStereoCamera())) {
            return null;
        }
        return this.usbDevices[0].getName();
    }

    /**
     * These Owlift accessors read owliftSettings directly, so they need an attached controller
     * whose capture has not been stopped.
     */
    int getOwliftMinTemp()
    {
        return this.owliftSettings.getMinTemp();
    }

    void setOwliftMinTemp(int tempMin)
    {
        applyOwliftMinTemp(tempMin, true);
    }

    /**
     * An unchanged value skips both the renderer call and the save.
     */
    private void applyOwliftMinTemp(int tempMin, boolean isSave)
    {
        if (tempMin != this.owliftSettings.getMinTemp()) {
            this.owliftSettings.setMinTemp(tempMin);
            if (isSave) {
                this.saveSettings();
            }
        }
    }

    int getOwliftMaxTemp()
    {
        return this.owliftSettings.getMaxTemp();
    }

    void setOwliftMaxTemp(int tempMax)
    {
        applyOwliftMaxTemp(tempMax, true);
    }

    private void applyOwliftMaxTemp(int tempMax, boolean isSave)
    {
        if (tempMax != this.owliftSettings.getMaxTemp()) {
            this.owliftSettings.setMaxTemp(tempMax);
            if (isSave) {
                this.saveSettings();
            }
        }
    }

    int getOwliftTempUnit()
    {
        return this.owliftSettings.getTempUnit();
    }

    void setOwliftTempUnit(int tempUnit)
    {
        this.applyOwliftTempUnit(tempUnit, true);
    }

    private void applyOwliftTempUnit(int tempUnit, boolean isSave)
    {
        this.owliftSettings.setTempUnit(tempUnit);
        if (isSave) {
            this.saveSettings();
        }
    }

    OwliftUtil.DecodeType getOwliftDecodeType()
    {
        return this.owliftSettings.getDecodeType();
    }

    /**
     * The first camera, or null when none is open, is handed to the renderer with the new decode
     * type. The change is ignored in stereo mode.
     */
    public void setOwliftDecodeType(OwliftUtil.DecodeType decodeType)
    {
        if (decodeType != this.owliftSettings.getDecodeType() && !isStereoCamera()) {
        	UvcCamera uvcFunc = null;
        	if (this.uvcFunctions != null && this.uvcFunctions.length > 0) {
        		uvcFunc = this.uvcFunctions[0];
        	}
            this.owliftSettings.setDecodeType(decodeType, uvcFunc);
            this.saveSettings();
        }
    }

    boolean isOwliftMarkSet(int type)
    {
        return this.owliftSettings.isMarkerEnabled(type);
    }

    void setOwliftMark(int type, boolean enable)
    {
        applyOwliftMark(type, enable, true);
    }

    private void applyOwliftMark(int type, boolean enable, boolean isSave)
    {
        this.owliftSettings.setMarkerEnabled(type, enable);
        if (isSave) {
            this.saveSettings();
        }
    }

    boolean isOwliftDateDisplayed()
    {
        return this.owliftSettings.isShowTimestamp();
    }

    void setOwliftDateDisplayed(boolean isDisp)
    {
        applyOwliftDateDisplayed(isDisp, true);
    }

    private void applyOwliftDateDisplayed(boolean isDisp, boolean isSave)
    {
        this.owliftSettings.setShowTimestamp(isDisp);
        if (isSave) {
            this.saveSettings();
        }
    }

    void setOwliftMarkPosition(int x, int y)
    {
        applyOwliftMarkPosition(x, y, true);
    }
    
    /**
     * Accepts x from 0 to 80 and y from 0 to 60 inclusive and needs a context even when not
     * saving. The position is written to its own keys here, because saveSettings does not write
     * them.
     */
    private void applyOwliftMarkPosition(int x, int y, boolean isSave)
    {
        if (appContext == null || (x < 0 || y < 0 || x > 80 || y > 60)) {
            return;
        }
        this.owliftSettings.setSpotPosition(x,  y);
        if (isSave) {
            SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_OWLIFT_MARK_X, x);
            editor.putInt(PREF_OWLIFT_MARK_Y, y);
            editor.apply();    
        }
    }

    double getOwliftEmissivity()
    {
        return this.owliftSettings.getEmissivity();
    }

    void setOwliftEmissivity(double value)
    {
        applyOwliftEmissivity(value, true);
    }
    
    /**
     * Accepts values above 0 and at most 1.0. The value is stored as a string because
     * SharedPreferences has no double type, and saveSettings does not write this key.
     */
    private void applyOwliftEmissivity(double value, boolean isSave)
    {
        if (appContext == null || value > 1.0 || value <= 0.0) {
            return;
        }
        this.owliftSettings.setEmissivity(value);
        if (isSave) {
            SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_OWLIFT_EMISSIVITY, Double.toString(value));
            editor.apply();    
        }
    }
    
    int getOwliftFirmwareVersion() 
    {
        return this.owliftSettings.getFirmwareVersion();
    }
    
    String getOwliftSerialNumber() 
    {
        return this.owliftSettings.getSerialNumber();
    }

    /**
     * The product IDs accepted as Owlift devices by isOwliftProduct and listUsbDevices.
     */
    private static boolean isSupportedOwliftPid(int pid)
    {
        return pid == ThermalRenderer.PRODUCT_ID_SMALL || pid == ThermalRenderer.PRODUCT_ID_SMALL_ALT
            || pid == ThermalRenderer.PRODUCT_ID_LARGE || pid == ThermalRenderer.PRODUCT_ID_MINI;
    }

    /**
     * Accepts only 1 to 3 and writes the preference only on a change; this needs an attached
     * context.
     */
    void setFullscreenMenuType(int menuType)
    {
        if (1 <= menuType && 3 >= menuType && this.fullscreenMenuType != menuType) {
            this.fullscreenMenuType = menuType;
            SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_FULLSCREEN_MENU_TYPE, this.fullscreenMenuType);
            editor.apply();
        }
    }

    int getFullscreenMenuType()
    {
        return this.fullscreenMenuType;
    }

    /**
     * Returns true once per preferences file and marks the tutorial as seen in the same call.
     */
    boolean isFirstTutorial(Context ctxt)
    {
        boolean result = false;
        SharedPreferences pref = ctxt.getSharedPreferences(PREFS_NAME, 0);
        boolean firstStart = pref.getBoolean(PREF_FIRST_TUTORIAL, true);
        if (firstStart) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_FIRST_TUTORIAL, false);
            editor.apply();
            result = true;
        }
        return result;
    }

    /**
     * Fills every setting from preferences with defaults and pushes the thermal settings into
     * owliftSettings. It needs appContext and a renderer, so attachWithNormalize calls it after
     * recreateOwliftSettings.
     */
    void loadSettings()
    {
        if (this.appContext == null) {
            throw new IllegalStateException();
        }
        SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
        int formatId0 = pref.getInt(PREF_FORMAT_ID, -1);
        // -1 means that no settings were ever saved, so the default entry depends on the build
        // mode; the save at the end of this method writes it for next time.
        if (formatId0 == -1) {
            if (UsbCameraController.isOwliftMode()) {
                this.formatId = R.id.menu_uncomp_owlift;
            } else if (UsbCameraController.isCellwatchMode()) {
                this.formatId = R.id.menu_uncomp_cellwatch;
            } else {
                this.formatId = R.id.menu_mjpeg_vga3;
            }
        } else {
            this.formatId = formatId0;
        }
        this.savedProductId = pref.getInt(PREF_PRODUCT_ID, -1);
        this.savedVendorId = pref.getInt(PREF_VENDOR_ID, -1);
        this.flipLR = pref.getBoolean(PREF_FLIP_LR, false);
        this.flipUD = pref.getBoolean(PREF_FLIP_UD, false);
        // A default mask of 1 allows left-right flipping only.
        this.flipSettings = pref.getInt(PREF_FLIP_SETTINGS, 1);
        this.uacMic = pref.getBoolean(PREF_UAC_MIC, false);
        this.micVolume = pref.getInt(PREF_MIC_VOLUME, 50);
        this.recSound = pref.getBoolean(PREF_RECORD_SOUND, false);
        this.soundOn = pref.getBoolean(PREF_SOUND_ON, false);
        this.useDelay = pref.getBoolean(PREF_USE_DELAY, false);
        this.delaySeconds = pref.getInt(PREF_DELAY_SEC, 5);
        // Set without setStereoCamera, whose save would write the settings not yet loaded.
        setFlag(FLAG_STEREO, pref.getBoolean(PREF_STEREO_CAMERA, false));
        this.stereoCamera = ((this.featureFlags & FLAG_STEREO) == FLAG_STEREO);
        this.noiseReduction = pref.getBoolean(PREF_NOISE_REDUCTION, false);
        this.sampleRate = pref.getInt(PREF_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
        // May probe the audio hardware and write the sample-rate list back to preferences.
        this.initSampleRates(pref.getStringSet(PREF_SAMPLE_RATE_LIST, null));
        boolean hide = false;
        if (MainActivity.isMenuHiddenByDefault()) {
            hide = true;
        }
        // The default is hidden only when MainActivity asks for it, and nothing is saved because
        // the rest of the settings are still loading.
        applyMenuHidden(pref.getBoolean(PREF_MENU_HIDE, hide), false);
        this.varcamUse = pref.getBoolean(PREF_VARCAM_USE, false);
        this.serverAddress = pref.getString(PREF_SERVER_ADDR, null);
        this.rtspUse = pref.getBoolean(PREF_RTSP_USE, false);
        this.rtspSoundUse = pref.getBoolean(PREF_RTSP_SOUND_USE, true);
        this.rtspBitrate = pref.getInt(PREF_RTSP_BITRATE, 2000000);
        this.rtspPort = pref.getInt(PREF_RTSP_PORT, 11039);
        this.streamFrameRate = pref.getInt(PREF_STREAM_FRAME_RATE, 30);
        this.payloadPriority = pref.getInt(PREF_PAYLOAD_PRIORITY, 2);
        this.fcbScanRange = pref.getInt(PREF_FCB_SCAN_RANGE, 0);
        this.fcbAdjacentScan = pref.getInt(PREF_FCB_ADJACENT_SCAN, 1);
        this.fcbStabilization = pref.getBoolean(PREF_FCB_STABILIZATION, true);
        this.fcbFaceDetection = pref.getBoolean(PREF_FCB_FACE_DETECTION, false);
        // Stored codes 1 to 3 select an explicit output format; 0, or any other code, leaves
        // colorFormat as it is, meaning the device default.
        int cf = pref.getInt(PREF_COLOR_FORMAT, COLOR_FORMAT_DEFAULT);
        switch (cf) {
        case COLOR_FORMAT_YUV420P:
            this.colorFormat = ColorFormat.YUV420P;
            break;
        case COLOR_FORMAT_YVU420SP:
            this.colorFormat = ColorFormat.YVU420SP;
            break;
        case COLOR_FORMAT_YUV420SP:
            this.colorFormat = ColorFormat.YUV420SP;
            break;
        default:
            break;
        }
        if (cf != COLOR_FORMAT_DEFAULT) {
            applyColorFormat(this.colorFormat, false);
        }
        this.recordDirectory = pref.getString(PREF_RECORD_DIRECTORY, DEFAULT_SAVE_DIR);
        setPictureDirectoryField(this.recordDirectory);
        int type = pref.getInt(PREF_OWLIFT_COLOR_TYPE,
                               OwliftUtil.DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16.getCode());
        // The default decode type is given by its code, OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16.
        this.owliftSettings.setDecodeTypeById(type);
        applyOwliftMinTemp(pref.getInt(PREF_OWLIFT_MIN_TEMP, ThermalRenderer.DEFAULT_RANGE_MIN), false);
        applyOwliftMaxTemp(pref.getInt(PREF_OWLIFT_MAX_TEMP, ThermalRenderer.DEFAULT_RANGE_MAX), false);
        applyOwliftTempUnit(pref.getInt(PREF_OWLIFT_TEMP_UNIT, 0), false);
        applyOwliftMark(0, pref.getBoolean(PREF_OWLIFT_MARK_HIGH, false), false);
        applyOwliftMark(1, pref.getBoolean(PREF_OWLIFT_MARK_LOW, false), false);
        applyOwliftDateDisplayed(pref.getBoolean(PREF_OWLIFT_DISP_DATE, false), false);
        applyOwliftMark(2, pref.getBoolean(PREF_OWLIFT_MARK_POINT, false), false);
        // The default spot is (40, 30), the middle of the 0..80 by 0..60 range that
        // applyOwliftMarkPosition accepts.
        int x = pref.getInt(PREF_OWLIFT_MARK_X, 40);
        int y = pref.getInt(PREF_OWLIFT_MARK_Y, 30);
        applyOwliftMarkPosition(x, y, false);
        String emissiveStr = pref.getString(PREF_OWLIFT_EMISSIVITY, Double.toString(DEFAULT_EMISSIVITY));
        // Double.parseDouble throws NumberFormatException if the stored string cannot be parsed.
        double emissivity = Double.parseDouble(emissiveStr);
        applyOwliftEmissivity(emissivity, false);
        this.fullscreenMenuType = pref.getInt(PREF_FULLSCREEN_MENU_TYPE, 1);
        // First run only: the chosen defaults are written so that the next load finds a format ID.
        if (formatId0 == -1) {
            this.saveSettings();
        }
    }

    /**
     * Writes the settings in one editor and applies them asynchronously. It throws
     * IllegalStateException without a context and reads owliftSettings, so it needs an attached
     * controller.
     */
    void saveSettings()
    {
        if (this.appContext == null) {
            throw new IllegalStateException();
        }
        SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
        // pid and vid stay 0 when no single camera is open, and then the stored IDs are left
        // unchanged.
        int pid = 0;
        int vid = 0;
        if (this.usbDevices != null && this.usbDevices[0] != null && !isStereoCamera()) {
            pid = getProductId();
            vid = getVendorId();
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_FORMAT_ID, this.formatId);
        // Updating the saved IDs marks this camera as known, so prepareFormats keeps the chosen
        // format for it next time.
        if (!isStereoCamera() && pid != 0 && vid != 0) {
            editor.putInt(PREF_PRODUCT_ID, pid);
            editor.putInt(PREF_VENDOR_ID, vid);
            this.savedProductId = pid;
            this.savedVendorId = vid;
        }
        editor.putBoolean(PREF_FLIP_LR, this.flipLR);
        editor.putBoolean(PREF_FLIP_UD, this.flipUD);
        editor.putInt(PREF_FLIP_SETTINGS, this.flipSettings);
        editor.putBoolean(PREF_RECORD_SOUND, this.recSound);
        editor.putBoolean(PREF_SOUND_ON, this.soundOn);
        editor.putInt(PREF_MIC_VOLUME, this.micVolume);
        editor.putBoolean(PREF_UAC_MIC, this.uacMic);
        editor.putBoolean(PREF_USE_DELAY, this.useDelay);
        editor.putInt(PREF_DELAY_SEC, this.delaySeconds);
        editor.putBoolean(PREF_STEREO_CAMERA, isStereoCamera());
        editor.putBoolean(PREF_MENU_HIDE, isMenuHidden());
        editor.putBoolean(PREF_VARCAM_USE, this.varcamUse);
        editor.putString(PREF_SERVER_ADDR, this.serverAddress);
        editor.putBoolean(PREF_RTSP_USE, this.rtspUse);
        editor.putBoolean(PREF_RTSP_SOUND_USE, this.rtspSoundUse);
        editor.putInt(PREF_RTSP_BITRATE, this.rtspBitrate);
        editor.putInt(PREF_RTSP_PORT, this.rtspPort);
        editor.putBoolean(PREF_NOISE_REDUCTION, this.noiseReduction);
        editor.putInt(PREF_SAMPLE_RATE, this.sampleRate);
        editor.putInt(PREF_STREAM_FRAME_RATE, this.streamFrameRate);
        editor.putInt(PREF_PAYLOAD_PRIORITY, this.payloadPriority);
        editor.putInt(PREF_FCB_SCAN_RANGE, this.fcbScanRange);
        editor.putInt(PREF_FCB_ADJACENT_SCAN, this.fcbAdjacentScan);
        editor.putBoolean(PREF_FCB_STABILIZATION, this.fcbStabilization);
        editor.putBoolean(PREF_FCB_FACE_DETECTION, this.fcbFaceDetection);
        // When the override equals the device's own format, code 0 is stored and the override is
        // dropped, so getColorFormat falls back to the device. For example, YUV420P on a YUV420SP
        // device stores 1. A null override leaves the stored code untouched.
        if (this.colorFormat != null) {
            ColorFormat dcf = getDeviceColorFormat();
            int cf = COLOR_FORMAT_DEFAULT;
            if (dcf != this.colorFormat) {
                if (this.colorFormat == ColorFormat.YUV420P) {
                    cf = COLOR_FORMAT_YUV420P;
                } else if (this.colorFormat == ColorFormat.YUV420SP) {
                    cf = COLOR_FORMAT_YUV420SP;
                } else if (this.colorFormat == ColorFormat.YVU420SP) {
                    cf = COLOR_FORMAT_YVU420SP;
                }
            } else {
                // the device default needs no override
                this.colorFormat = null;
            }
            editor.putInt(PREF_COLOR_FORMAT, cf);
        }
        editor.putString(PREF_RECORD_DIRECTORY, this.recordDirectory);
        editor.putInt(PREF_OWLIFT_MIN_TEMP, this.owliftSettings.getMinTemp());
        editor.putInt(PREF_OWLIFT_MAX_TEMP, this.owliftSettings.getMaxTemp());
        editor.putInt(PREF_OWLIFT_TEMP_UNIT, this.owliftSettings.getTempUnit());
        int type = this.owliftSettings.getDecodeType().getCode();
        editor.putInt(PREF_OWLIFT_COLOR_TYPE, type);
        editor.putBoolean(PREF_OWLIFT_MARK_HIGH, this.owliftSettings.isMarkerEnabled(0));
        editor.putBoolean(PREF_OWLIFT_MARK_LOW, this.owliftSettings.isMarkerEnabled(1));
        editor.putBoolean(PREF_OWLIFT_MARK_POINT, this.owliftSettings.isMarkerEnabled(2));
        editor.putBoolean(PREF_OWLIFT_DISP_DATE, this.owliftSettings.isShowTimestamp());
        editor.apply();
    }

    /**
     * Stores the current UVC control values of the single open camera, tagged with its vendor and
     * product IDs. It runs only while a settings dialog exists.
     */
    void saveControlSettings()
            throws UsbException
    {
        if (this.settingsDialog != null && this.usbDevices != null && this.usbDevices[0] != null
                && !isStereoCamera()) {
            SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            int pid = getProductId();
            int vid = getVendorId();
            editor.putInt(PREF_SETTINGS_PID, pid);
            editor.putInt(PREF_SETTINGS_VID, vid);
            for (int i = 0; i < UsbCameraControls.getControlCount(); i++) {
                ControlId ctrlId = UsbCameraControls.getControlId(i);
                ControlId autoCtrlId = UsbCameraControls.getAutoControlId(i);
                if (ctrlId != null) {
                    long value = this.settingsDialog.readControl(this.uvcFunctions[0], ctrlId);
                    // Pan/tilt is kept only when the packed value lies between the packed minimum
                    // and maximum pairs; other controls are kept only when the read value is above
                    // the NO_VALUE sentinel. Each value is stored under its control ID's string
                    // form.
                    if (ctrlId == CameraTerminalControl.PAN_TILT_ABSOLUTE) {
                        long ptMax = UsbCameraControls.packPanTilt(PAN_TILT_MAX, PAN_TILT_MAX);
                        long ptMin = UsbCameraControls.packPanTilt(PAN_TILT_MIN, PAN_TILT_MIN);
                        if (ptMax >= value && ptMin <= value) {
                            editor.putLong(ctrlId.toString(), value);
                        }
                    } else if (value > NO_VALUE) {
                        editor.putLong(ctrlId.toString(), value);
                    }
                    if (autoCtrlId != null) {
                        long autoValue = this.settingsDialog.readControl(this.uvcFunctions[0], autoCtrlId);
                        if (autoValue > NO_VALUE) {
                            editor.putLong(autoCtrlId.toString(), autoValue);
                        }
                    }
                }
            }
            editor.apply();
        }
    }

    /**
     * Creates the directory if needed, checks free space, picks an unused file name, chooses the
     * audio source, starts a UvcRecorder on the first camera and, in the background, starts the
     * service. It returns false, with a toast, on each failure, and returns false at once in
     * stereo mode.
     */
    public boolean startRecording()
            throws UsbException
    {
        boolean result = false;
        if (!isStereoCamera()) {
            File dir = new File(this.recordDirectory);
            boolean ret = true;
            if (!dir.exists()) {
                ret = dir.mkdirs();
            }
            if (ret && dir.isDirectory() && dir.canWrite()) {
                if (hasEnoughStorage()) {
                    // Tries up to three names built from the same second, "usbcamera" plus a
                    // year-month-day-hour-minute-second stamp, then the same with "(1)" and "(2)";
                    // the first name that does not exist wins.
                    for (int i = 0; i < 3; i++) {
                        this.recordFilePath = this.recordDirectory + "/"
                                + UsbCameraController.buildFileName(i, "usbcamera") + ".mp4";
                        File saveFile = new File(this.recordFilePath);
                        if (!saveFile.exists()) {
                            break;
                        }
                        this.recordFilePath = null;
                    }
                    if (this.recordFilePath == null) {
                        showMessage(R.string.fail_save_file, Toast.LENGTH_SHORT);
                        return result;
                    }
                    UsbAudioStreamer recUac = null;
                    UsbAudioRecorder recHostMic = null;
                    // Audio comes from the UAC function when the UAC mic is chosen; otherwise the
                    // host microphone is opened on demand. When sound recording is off, both stay
                    // null and the recording is video only.
                    if (this.audioEnabled) {
                        if (this.recSound && this.uacMic) {
                            recUac = this.uacFunction;
                        } else if (this.recSound) {
                            if (this.hostMic == null) {
                                openHostMic();
                            }
                            recHostMic = this.hostMic;
                        }
                    }
                    if (recHostMic != null) {
                        this.recorder = new UvcRecorder(this.uvcFunctions[0], recHostMic);
                    } else {
                        this.recorder = new UvcRecorder(this.uvcFunctions[0], recUac);
                    }
                    this.recorder.setOutputPath(this.recordFilePath);
                    this.recorder.setKeyFrameInterval(10);
                    if (UsbCameraController.isOwliftMode()) {
                        this.recorder.setOwliftMode(true);
                    }
                    this.recorder.start();
                    // frameCount restarts so that it counts frames in this recording.
                    this.frameCount = 0;
                    this.recording = true;
                    this.recordStartTime = System.currentTimeMillis();
                    // In the background the service is started so that the recording keeps running
                    // without the activity.
                    if (this.inBackground) {
                        startRecordService();
                    }
                    return true;
                }
                showMessage(R.string.stop_recording_capacity, Toast.LENGTH_SHORT);
            } else {
                showMessage(R.string.fail_save_directory, Toast.LENGTH_SHORT);
            }
        }
        return result;
    }

    /**
     * Stops the recorder under RECORD_LOCK, so concurrent callers stop it once. The host
     * microphone is closed only when it was the audio source, and the file path is cleared so
     * getRecordFilePath returns null afterwards.
     */
    public void stopRecording()
    {
        synchronized (RECORD_LOCK) {
            if (this.recording || this.recorder != null) {
                this.recording = false;
                if (this.recorder != null) {
                    this.recorder.stop();
                    this.recorder = null;
                }
                stopRecordService();
                if (this.recSound && !this.uacMic) {
                    closeHostMic();
                }
            }
        }
        setFilePath(null);
    }

    /**
     * Opens and starts the UAC input on the current manager, waiting up to the given time for the
     * device to appear.
     */
    boolean openUacStream(long timeoutMSecWaitUntilDeviceFound)
            throws UsbException
    {
        return startUacStream(this.usbHost, timeoutMSecWaitUntilDeviceFound);
    }

    /**
     * With both debug flags false, logDebug and logDebugException print nothing; the *Return
     * variants and logError print on every call.
     */
    static final boolean DEBUG_TRACE = false;

    static final boolean DEBUG_LOG = false;

    static final int DEFAULT_SAMPLE_STEP = 1;
    /**
     * configureAndStart slows this camera with a sync rate of 2 above VGA or at intervals over
     * 666666, and prepareFormats falls back to the vga4 entry for it when it lacks MJPEG VGA at
     * 666666.
     */
    static final int HD_LIMITED_VENDOR_ID = 7263;
    static final int HD_LIMITED_PRODUCT_ID = 16;
    static final int PRODUCT_ID_CELLWATCH = 10804;
    public static final int MODE_VIDEO = 1;
    public static final int MODE_AUDIO = 2;
    static final int PRODUCT_ID_MICROSCOPE = 2901;
    
    static final String REGULAR_KEY = "iftcam_regular";
    static final String DEFAULT_HOST_IP = "192.168.0.1";
    static final int DEFAULT_INDEX = 0;
    /**
     * The emissivity used when none has been saved.
     */
    static final double DEFAULT_EMISSIVITY = 0.95;
    static final int OWLIFT_MIN_DEFAULT = 0;
    static final int OWLIFT_UNIT_DEFAULT = 1;
    public static final int WIDTH_VGA           = 640;
    public static final int HEIGHT_VGA          = 480;
    public static final int WIDTH_HD            = 1280;
    public static final int HEIGHT_HD           = 720;
    public static final int WIDTH_FULL_HD       = 1920;
    public static final int HEIGHT_FULL_HD      = 1080;
    /**
     * At most this many cameras are opened, which is the stereo pair.
     */
    static final int DEFAULT_CAM_COUNT = 2;

    /**
     * 44100 is also the first choice in pickAudioConfigDescriptor and the fallback entry of the
     * sample-rate list.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_SAMPLE_BITS = 2;
    private static final int DEFAULT_CHANNELS = 2;
    
    /**
     * The control ID that findFaceUnitControl looks for inside the face extension unit.
     */
    private static final int FACE_DETECTION_CONTROL_ID = 11;
    private static final int SCAN_MODE_SINGLE = 0x01;
    private static final int SCAN_MODE_DUAL   = 0x02;
    
    private static final int DEFAULT_SCAN_RANGE = 32;
    /**
     * hasEnoughStorage refuses to record when fewer than this many kilobytes are free.
     */
    private static final int MIN_FREE_KB       = 10000;

    /**
     * The control ID that sendCellwatchRequest writes to.
     */
    private static final int REQUEST_CONTROL_ID  = 1;
    private static final int RESPONSE_CONTROL_ID = 2;
    
    /**
     * Bits of featureFlags, combined with setFlag; preview plus stereo, for example, gives 1 | 16
     * = 17.
     */
    private static final int FLAG_NONE         =  0;
    private static final int FLAG_PREVIEW      =  1;
    private static final int FLAG_STREAM_PAUSED = (1 << 1);
    private static final int FLAG_MENU_HIDE    = (1 << 2);
    private static final int FLAG_FRAME_SKIP   = (1 << 3);
    private static final int FLAG_STEREO       = (1 << 4);
    private static final int FLAG_SWITCHING    = (1 << 5);
    
    /**
     * Persisted codes for the color-format override; 0 means no override.
     */
    private static final int COLOR_FORMAT_DEFAULT  = 0;
    private static final int COLOR_FORMAT_YUV420P  = 1;
    private static final int COLOR_FORMAT_YVU420SP = 2;
    private static final int COLOR_FORMAT_YUV420SP = 3;
    
    /**
     * Compared with Arrays.equals against each extension unit's GUID to find the unit that holds
     * the face-detection control.
     */
    private static byte[] EXT_UNIT_GUID_FACE = { 
        0x0A, 0x3E, 0x18, 0x74, (byte)0x82, 0x54, 0x1A, 0x48,
        (byte)0xB4, 0x02, 0x48, (byte)0xB8, (byte)0xB8, (byte)0xC4, (byte)0x9C, (byte)0xC8
    };

    /**
     * Compared with Arrays.equals against each extension unit's GUID by sendCellwatchRequest.
     */
    private static byte[] EXT_UNIT_GUID_OWLIFT = {
        0x08, 0x1B, (byte)0xD7, 0x02, 0x53, 0x15, 0x5C, 0x45,
        (byte)0xB6, 0x71, 0x3B, (byte)0xFE, 0x0B, 0x1B, (byte)0xDE, 0x42
    };


    /**
     * Computed once, when the class loads, from the external storage path.
     */
    static final String DEFAULT_SAVE_DIR = Environment.getExternalStorageDirectory().getPath() + "/DCIM/usbcamera";

    /**
     * The candidate rates that initSampleRates probes with AudioRecord.getMinBufferSize.
     */
    private static final int[] SAMPLE_RATES = {
        16000, 22050, 24000, 32000, 44100, 48000
    };
    
    /**
     * The FCB keys are written by saveSettings and read by loadSettings like the keys above.
     */
    private static final String PREF_FCB_SCAN_RANGE      = "fcbscanrange";

    private static final String PREF_FCB_ADJACENT_SCAN   = "fcbadjacentscan";

    private static final String PREF_FCB_STABILIZATION   = "fcbstabilization";

    private static final String PREF_FCB_FACE_DETECTION  = "fcbfacedetection";

    private static final String PREF_COLOR_FORMAT        = "colorformat"; 
    private static final String PREF_RECORD_DIRECTORY    = "recorddirectory";

    /**
     * NO_VALUE marks an absent control value; the pan/tilt bounds limit which packed values
     * saveControlSettings stores.
     */
    private static final long   NO_VALUE                = -999999;
    private static final int    PAN_TILT_MAX            = 648000;
    private static final int    PAN_TILT_MIN            = -648000;

    private static final String PREF_OWLIFT_MIN_TEMP       = "owliftmintemp";
    private static final String PREF_OWLIFT_MAX_TEMP       = "owliftmaxtemp";
    private static final String PREF_OWLIFT_TEMP_UNIT      = "owlifttempunit";
    private static final String PREF_OWLIFT_COLOR_TYPE     = "owliftcolortype";
    private static final String PREF_OWLIFT_MARK_HIGH      = "owlifttempmarkhigh";
    private static final String PREF_OWLIFT_MARK_LOW       = "owlifttempmarklow";
    private static final String PREF_OWLIFT_DISP_DATE      = "owliftdispdate";
    private static final String PREF_OWLIFT_MARK_POINT     = "owlifttempmarkpoint";
    private static final String PREF_OWLIFT_MARK_X         = "owlifttempmarkx";
    private static final String PREF_OWLIFT_MARK_Y         = "owlifttempmarky";
    private static final String PREF_OWLIFT_EMISSIVITY     = "owliftemissivity";
    private static final String PREF_FULLSCREEN_MENU_TYPE  = "fullscreenmenutype";
    private static final String PREF_FIRST_TUTORIAL        = "firsttutorial";
    private static final String PREF_RTSP_USE              = "rtspuse";
    private static final String PREF_RTSP_SOUND_USE        = "rtspsounduse";
    private static final String PREF_RTSP_BITRATE          = "rtspbitrate";
    private static final String PREF_RTSP_PORT             = "rtspport";


    /**
     * The shared manager from UsbCameraManager.getInstance; it is replaced on reconfiguration and
     * released by releaseAll.
     */
    private UsbCameraManager usbHost;
    /**
     * usbDevices and uvcFunctions are parallel arrays: index i of each is the same camera. They
     * have length 1 or 2 and are null while no devices are open.
     */
    private UsbCameraDevice usbDevices[];
    private UvcCamera uvcFunctions[];
    /**
     * Null while no UI is attached; the error callbacks then release everything instead of posting
     * messages.
     */
    private CameraCallback callback;
    private boolean configured;
    private Context appContext;
    /**
     * The context wrapper passed to openCamera; releaseIfIdle drops it while the service keeps
     * running.
     */
    private ContextWrapper usbContext;
    /**
     * Mirrors whether MainService was started, or found running, by this controller.
     */
    private boolean serviceRunning;
    private BroadcastReceiver shutdownReceiver;
    private Notification notification;
    private long recordStartTime;
    private long lastFrameTime;
    private int savedProductId;
    private int savedVendorId;
    /**
     * A frame queue exists only while the stream is paused; StopTask creates and clears it.
     */
    private FrameQueue frameQueue;
    private int fullscreenMenuType;
    private boolean normalizeSize;
    private int frameCount;
    /**
     * Preview sizes are the frame sizes, tripled for Owlift; encode sizes are the same values,
     * rounded up by scaleSize when normalizing.
     */
    private int previewWidth;
    private int previewHeight;
    private int encodeWidth;
    private int encodeHeight;
    private ThermalRenderer owliftSettings;
    private UsbCameraDevice uacDevice;
    private UsbAudioStreamer uacFunction;
    private AudioFormat audioConfig;
    private AudioTrack audioTrack;
    private int micVolume;
    private UvcRecorder recorder;
    private boolean recording;
    private boolean inBackground = false;
    /**
     * True from StartTask.onPreExecute to onPostExecute; VideoFrameCallback drops frames while it
     * is set.
     */
    private boolean starting = false;
    /**
     * checkFormat runs only on the first prepareFormats of this controller.
     */
    private boolean firstConfig = true;
    private boolean decodeEnabled = true;
    private int flipSettings = 1;
    private boolean flipLR;
    private boolean flipUD;
    private FpsCounter frameCounter = new FpsCounter();
    private UvcFormat currentFormat;
    private int formatId;
    private int payloadPriority = 2;
    /**
     * Reset before each open and set by openUvcDevices from the first camera's formats;
     * isHdCapable and isLowResCapable read them.
     */
    private boolean has720p = false;
    private boolean has480p = true;
    private EncodingType encType;
    private boolean audioEnabled = true;
    private boolean uacMic = false;
    /**
     * A non-null startTask means that a start was issued and not yet stopped; configureAndStart
     * returns early when it is null.
     */
    private AsyncTask<Integer, Exception, Integer> startTask;
    private AsyncTask<Integer, Exception, Integer> stopTask;
    private boolean recSound = false;
    private boolean soundOn = false;
    private boolean noiseReduction = false;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private Set<String> sampleRateSet  = null;
    private UsbAudioRecorder hostMic = null;
    
    private RtspStreamer rtspServer;
    private boolean rtspUse = false;
    private boolean rtspRunning = false;
    private boolean rtspSoundUse = true;
    private int rtspBitrate;
    private int rtspPort;
    private int streamFrameRate = 30;
    /**
     * Applied as a sync rate by startUvcFunction only for values from 2 to 30.
     */
    private int frameRateOverride = 0;
    private boolean useDelay = false;
    private int delaySeconds = 5;
    private boolean stereoCamera = false;
    private int switchIndex = 0;
    private String recordFilePath = null;
    private String recordDirectory = DEFAULT_SAVE_DIR;
    /**
     * Null means that the device's own output format is used.
     */
    private ColorFormat colorFormat = null;
    private UsbCameraControls settingsDialog = null;
    private int featureFlags = 0;
    private boolean regularUser = false;
    private boolean checkPurchase = false;
    private RegistrationDb registrationDb = null;
    private boolean trialUser = true;
    private int fcbScanRange = 0;
    private int fcbAdjacentScan = 1;
    private boolean fcbStabilization = false;
    private boolean fcbFaceDetection = false;
    /**
     * Set by runOnePush before its worker starts and cleared by the worker when it ends.
     */
    private boolean onePushRunning = false;
    
    /**
     * Only getInstance and createInstance construct the controller.
     */
    private UsbCameraController() {
    }

    /**
     * Logs only when DEBUG_LOG is set and DEBUG_TRACE is not.
     */
    public static void logDebug(String msg)
    {
        if (DEBUG_TRACE) {
            return;
        }
        if (DEBUG_LOG) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static boolean logDebugReturn(String msg, boolean ret)
    {
        Log.d(LOG_TAG, msg);
        return ret;
    }

    public static void logDebugException(String msg, Throwable th)
    {
        if (DEBUG_TRACE) {
            return;
        }
        if (DEBUG_LOG) {
            Log.d(LOG_TAG, msg, th);
        }
    }

    public static boolean logDebugExceptionReturn(String msg, Throwable th, boolean ret)
    {
        Log.d(LOG_TAG, msg, th);
        return ret;
    }

    public static boolean logError(String msg)
    {
        Log.e(LOG_TAG, msg);
        return true;
    }

    @SuppressLint("Assert")
    public static void logErrorException(String msg, Throwable th)
    {
        // The log call is the assert expression, so the message is written only when Java
        // assertions are enabled.
        assert logErrorExceptionReturn(msg, th, true);
    }

    public static boolean logErrorExceptionReturn(String msg, Throwable th, boolean ret)
    {
        Log.e(LOG_TAG, msg, th);
        return ret;
    }

    /**
     * Checks whether the current device is Owlift.
     *  
     * @return true if the camera is Owlift otherwise false.
     */
    public boolean isOwliftProduct()
    {
        // False until prepareFormats has set a format; it needs the USER_UE encoding,
        // OWLIFT_VENDOR_ID and a supported product ID on the single open camera.
        return this.currentFormat != null
                && EncodingType.USER_UE == this.currentFormat.getUncompressedType()
                && getVendorId() == OWLIFT_VENDOR_ID
                && isSupportedOwliftPid(getProductId());
    }

    /**
     * Checks whether the current device is CellWatch.
     *  
     * @return true if the current device is CellWatch otherwise false.
     */
    public boolean isCellwatchProduct()
    {
        // Gives false unless a stream is configured, even when a matching camera is attached.
        boolean result = false;
        if (this.configured) {
            int vid = this.getVendorId();
            int pid = this.getProductId();
            if (vid == CELLWATCH_VENDOR_ID && pid == CELLWATCH_PRODUCT_ID) {
                result = true;
            }
        }
        return result;
    }

    public boolean isFaceUnitProduct()
    {
        boolean result = false;
        if (this.configured) {
            int vid = this.getVendorId();
            int pid = this.getProductId();
            if (vid == OWLIFT_VENDOR_ID && pid == FACE_UNIT_PRODUCT_ID) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns the stored control values for the current camera. See {@link UsbCameraControls}.
     * 
     * @return the stored control values.
     */
    UsbCameraControls.ControlDefaults loadControlDefaults()
    {
        // Returns empty defaults when no single camera is open or when the stored values were
        // saved for another vendor and product pair. Otherwise each control gets its stored value,
        // or NO_VALUE, and pan/tilt defaults to the packed minimum pair.
        SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
        UsbCameraControls.ControlDefaults settings = new UsbCameraControls.ControlDefaults();
        if (usbDevices != null && usbDevices[0] != null && !this.isStereoCamera()) {
            int pid = UsbCameraController.this.getProductId();
            int vid = UsbCameraController.this.getVendorId();
            if (pref.getInt(PREF_SETTINGS_PID, -1) != pid || 
                pref.getInt(PREF_SETTINGS_VID, -1) != vid) {
                return settings;
            }
            for (int i = 0; i < UsbCameraControls.getControlCount(); i++) {
                ControlId ctrlId = UsbCameraControls.getControlId(i);
                ControlId autoCtrlId = UsbCameraControls.getAutoControlId(i);
                if (ctrlId != null) {
                    long defVal = NO_VALUE;
                    if (ctrlId == CameraTerminalControl.PAN_TILT_ABSOLUTE) {
                        defVal = UsbCameraControls.packPanTilt(PAN_TILT_MIN, PAN_TILT_MIN);
                    }
                    long ctrlValue = pref.getLong(ctrlId.toString(), defVal);
                    settings.setValue(ctrlId, ctrlValue);
                    if (autoCtrlId != null) {
                        long autoCtrlValue = pref.getLong(autoCtrlId.toString(), NO_VALUE);
                        settings.setValue(autoCtrlId, autoCtrlValue);
                    }
                }
            }
        }
        return settings;
    }

    /**
     * Scans the manager for devices that expose functions, opens up to two through openCamera,
     * keeps the first video function of each, records whether the first camera offers 720p or 480p
     * and applies any camera rotation. It throws IllegalStateException when the camera slot that
     * the mode needs stays empty.
     */
    private void openUvcDevices(UsbCameraManager uh, long timeoutMSecWaitUntilDeviceFound)
        throws UsbException
    {
        final HashSet<UsbCameraDevice> opened = new HashSet<UsbCameraDevice>();
        // Shared with the selector below, which skips devices already opened in this call.
        opened.clear();
        if (this.isAborted()) {
            return;
        }
        // Works on a clone, so removing entries does not change the manager's own list; the loop
        // runs backwards so removals do not shift the indices still to be checked.
        UsbCameraDevice.DeviceList tmpdevs = (UsbCameraDevice.DeviceList) uh.scanDevices().clone();
        for (int i = tmpdevs.size() - 1; i >= 0; i--) {
            if (tmpdevs.get(i).getFunctions().size() <= 0) {
                tmpdevs.remove(i);
            }
        }
        // Two usable devices give a stereo-sized array; one forces stereo mode off, which also
        // saves the settings.
        int devsCount = (tmpdevs.size() >= DEFAULT_CAM_COUNT) ? DEFAULT_CAM_COUNT : 1;
        if (devsCount == 1) {
            this.setStereoCamera(false);
        }
        
        this.usbDevices = new UsbCameraDevice[devsCount];
        this.uvcFunctions = new UvcCamera[devsCount];
        int count = 0;
        final HashMap<String, UsbCameraDevice> videos = new HashMap<String, UsbCameraDevice>();
        // Each openCamera call asks the selector to pick the first video device with functions
        // whose name has not been picked yet, so successive passes open different cameras.
        for (int i = 0; i < tmpdevs.size(); i++) {
            UsbCameraDevice uvcDev = null;
            try {
                uvcDev = uh.openCamera(this.usbContext,
                                       timeoutMSecWaitUntilDeviceFound,
                                       new UsbCameraManager.DeviceSelector() {
                    @Override
                    public UsbCameraDevice select(UsbCameraDevice.DeviceList devs) {
                        UsbCameraDevice.DeviceList vdevs = devs.filterByFunction(UsbClass.VIDEO);
                        if (!vdevs.isEmpty()) {
                            for (UsbCameraDevice h : vdevs) {
                                if (opened.contains(h) || videos.get(h.getName()) != null) {
                                    continue;
                                }
                                if (h.getFunctions().size() > 0 ) {
                                    videos.put(h.getName(), h);
                                    return h;
                                }
                            }
                        }
                        return null;
                    }
                });
                if (i == 0) {
                    // The first opened device is attached to the thermal renderer.
                    this.owliftSettings.attachDevice(uvcDev);
                }
            } catch (UsbException ex) {
                // A device whose descriptor cannot be read is skipped; any other USB error aborts
                // the whole open.
                if (ex.getError() == UsbError.FAILED_GET_USB_DESCRIPTOR) {
                    continue;
                }
                throw ex;
            }
            // A null result means that the selector found no unpicked camera, so the scan stops.
            if (uvcDev == null) {
                break;
            }
            // A single camera gets priority 1 and timeout 0; each stereo camera gets timeout 5.
            if (!isStereoCamera()) {
                uvcDev.setPriority(1);
                UsbHelper.setTimeout(uvcDev, 0);
            } else {
                UsbHelper.setTimeout(uvcDev, 5);
            }
            UvcCamera uvcFunc = null;
            for (UsbFunction func : uvcDev.getFunctions()) {
                if (func.getFunctionType() != UsbClass.VIDEO) {
                    continue;
                }
                uvcFunc = (UvcCamera) func;
                // CellWatch cameras get a JPEG error check with the code list { 0x75 }.
                if (uvcDev.getProductId() == UsbCameraController.PRODUCT_ID_CELLWATCH) {
                    int[] jpegCheckErr = new int[] { 0x75 };
                    UsbHelper.checkJpegErrors(uvcFunc, jpegCheckErr);
                }
                break;
            }
            // Returning here leaves the arrays partly filled; the caller's finishing activity
            // makes further use moot.
            if (this.isAborted()) {
                return;
            }
            this.usbDevices[count] = uvcDev;
            this.uvcFunctions[count] = uvcFunc;
            opened.add(uvcDev);
            if (++count >= DEFAULT_CAM_COUNT) {
                break;
            }
        }
        // Single mode needs slot 0 and stereo mode needs slot 1; otherwise both arrays are cleared
        // before the throw.
        if ((!isStereoCamera() && this.uvcFunctions[0] == null) ||
            (isStereoCamera() && this.uvcFunctions[1] == null)) {
            this.usbDevices = null;
            this.uvcFunctions = null;
            throw new IllegalStateException("No UVC device");
        }
        // Only exact 1280x720 and 640x480 sizes set the flags that prepareFormats uses to pick HD
        // or VGA entries.
        if (!isStereoCamera()) {
            List<UvcFormat> fmts = this.uvcFunctions[0].queryFormats();
            if (fmts != null) {
                for (int i = 0; i < fmts.size(); i++) {
                    UvcFormat fmt = fmts.get(i);
                    if ((fmt.getHeight() == UsbCameraController.HEIGHT_HD) && (fmt.getWidth() == UsbCameraController.WIDTH_HD)){
                        has720p = true;
                    } else if ((fmt.getHeight() == UsbCameraController.HEIGHT_VGA) && (fmt.getWidth() == UsbCameraController.WIDTH_VGA)){
                        has480p = true;
                    }
                }
            }
        }        
        if (this.isSwitching()) {
            this.rotateDevices();
        }
        // Only debug output: the description of each control unit.
        for (int i=0;i<this.uvcFunctions.length;i++)
        {
            if (this.uvcFunctions[i] != null) {
                for (ControlUnit p1 : this.uvcFunctions[i].getUnits()) {
                    logDebug(p1.describe());
                }
            }
        }
    }

    private boolean isAborted()
    {
        // True only for a foreground session whose activity is finishing, so a background session
        // is never aborted here.
        return !this.inBackground && this.callback != null
                && this.callback.isFinishing();
    }

    /**
     * Classifies the scanned devices: one that has audio but no video is opened as a separate
     * audio device, and otherwise the first camera's own audio function is used. It returns
     * whether a UAC function was found, with its input volume set to 50.
     */
    private boolean openAudioDevice(UsbCameraManager uh, long timeoutMSecWaitUntilDeviceFound) 
            throws UsbException
    {
        boolean uacOnlyDevExists = false;
        boolean uvcDevHasUac     = false;

        for (UsbCameraDevice dev : this.usbHost.scanDevices()) {
            boolean isUvc = false;
            boolean isUac = false;

            for (UsbFunction func : dev.getFunctions()) {
                switch (func.getFunctionType()) {
                case VIDEO:
                    isUvc = true;
                    break;
                case AUDIO:
                    isUac = true;
                    break;
                default:
                    break;
                }
            }
            if (isUvc && isUac) {
                uvcDevHasUac = true;
            }
            if (!isUvc && isUac) {
                uacOnlyDevExists = true;
            }
        }
        if (uacOnlyDevExists) {
            try {
                uacDevice = uh.openCamera(usbContext,
                                        timeoutMSecWaitUntilDeviceFound,
                                        new UsbCameraManager.DeviceSelector() {
                    @Override
                    public UsbCameraDevice select(UsbCameraDevice.DeviceList devs) {
                        UsbCameraDevice.DeviceList adevs = devs.filterByFunction(UsbClass.AUDIO);
                        if (!adevs.isEmpty()) {
                            for (UsbCameraDevice h : adevs) {
                                // Devices are compared by identity, so the selector skips the
                                // first camera's device object and takes the first other audio
                                // device.
                                if (h != usbDevices[0]) {
                                    return h;
                                }
                            }
                        }
                        return null;
                    }
                });
            } catch (UsbException ex) {
                // A missing or unselected device is not an error; audio is simply unavailable.
                if (ex.getError() == UsbError.NO_DEVICE_FOUND
                 || ex.getError() == UsbError.NO_DEVICE_SELECTED) {
                    return false;
                }
                throw ex;
            }
            if (this.isAborted()) {
                return false;
            }
            for (UsbFunction func : uacDevice.getFunctions()) {
                if (func.getFunctionType() != UsbClass.AUDIO) {
                    continue;
                }
                uacFunction = (UsbAudioStreamer) func;
                break;
            }
        } else if (uvcDevHasUac) {
            if (usbDevices[0] != null) {
                for (UsbFunction func : usbDevices[0].getFunctions()) {
                    if (func.getFunctionType() != UsbClass.AUDIO) {
                        continue;
                    }
                    uacFunction = (UsbAudioStreamer) func;
                    break;
                }
            }
        }
        if (this.uacFunction != null) {
            // startUacStream then replaces this volume with the saved micVolume.
            this.uacFunction.setInVolume(50);
        }
        return (this.uacFunction != null);
    }

    /**
     * Prefers the config whose getSampleRate() equals 44100, then 48000, then the first listed. An
     * empty list throws IndexOutOfBoundsException.
     */
    private UsbAudioStreamer.ConfigDescriptor pickAudioConfigDescriptor()
        throws UsbException
    {
        List<UsbAudioStreamer.ConfigDescriptor> configs = this.uacFunction.getInConfigs();
        UsbAudioStreamer.ConfigDescriptor rc = findAudioConfig(DEFAULT_SAMPLE_RATE, configs);
        if (rc == null) {
            rc = findAudioConfig(48000, configs);
            if (rc == null) {
                rc = configs.get(0);
            }
        }
        return rc;
    }

    /**
     * Returns the first config with exactly the given rate, or null.
     */
    private UsbAudioStreamer.ConfigDescriptor findAudioConfig(int freq,
                                            List<UsbAudioStreamer.ConfigDescriptor> configs)
    {
        for (UsbAudioStreamer.ConfigDescriptor d : configs) {
            if (d.getSampleRate() == freq) {
                return d;
            }
        }
        return null;
    }

    /**
     * Chooses formatId for the open camera and turns the matching table entry into currentFormat.
     * Intervals are in UVC's 100-ns units, so 333333 is 30 fps, 666666 is 15 fps and 1000000 is 10
     * fps.
     */
    private void prepareFormats()
    {
        FormatInfo[] FORMATS = {
            new FormatInfo(R.id.menu_uncomp_owlift, PayloadType.UNCOMPRESSED, 80, 64, 1158301, EncodingType.USER_UE),
            new FormatInfo(R.id.menu_mjpeg_vga2, PayloadType.MJPEG, WIDTH_VGA, HEIGHT_VGA, 1000000),
            new FormatInfo(R.id.menu_mjpeg_vga3, PayloadType.MJPEG, WIDTH_VGA, HEIGHT_VGA, 666666),
            new FormatInfo(R.id.menu_mjpeg_vga4, PayloadType.MJPEG, WIDTH_VGA, HEIGHT_VGA, 333333),
            new FormatInfo(R.id.menu_mjpeg_hd2 , PayloadType.MJPEG, WIDTH_HD, HEIGHT_HD, 1000000),
            new FormatInfo(R.id.menu_mjpeg_hd3 , PayloadType.MJPEG, WIDTH_HD, HEIGHT_HD, 666666),
            new FormatInfo(R.id.menu_uncomp_vga, PayloadType.UNCOMPRESSED, WIDTH_VGA, HEIGHT_VGA, 333333),
            new FormatInfo(R.id.menu_uncomp_hd , PayloadType.UNCOMPRESSED, WIDTH_HD, HEIGHT_HD, 333333),
            new FormatInfo(R.id.menu_uncomp_cellwatch , PayloadType.UNCOMPRESSED, WIDTH_FULL_HD, HEIGHT_FULL_HD, 10000000)
        };

        // A different camera from the saved one, or an HD entry on a camera without 720p, resets
        // the choice: vga3 by default, vga4 for the HD-limited camera without MJPEG VGA at 666666,
        // uncompressed VGA when payloadPriority is 1, and the fixed entry in Owlift or CellWatch
        // mode.
        if (!isStereoCamera() && usbDevices[0] != null ) {
            if (this.getProductId() != this.savedProductId ||
                this.getVendorId() != this.savedVendorId ||
                (this.isHdFormatSelected() && (!this.isHdCapable(usbDevices[0])))) {
                this.formatId = R.id.menu_mjpeg_vga3;
                if (this.getVendorId() == HD_LIMITED_VENDOR_ID &&
                    this.getProductId() == HD_LIMITED_PRODUCT_ID &&
                    !this.hasMjpegVgaFormat()) {
                    this.formatId = R.id.menu_mjpeg_vga4;
                }
                if (this.getPayloadPriority() == 1) {
                    this.formatId = R.id.menu_uncomp_vga;
                }
                if (UsbCameraController.isOwliftMode()) {
                    this.formatId = R.id.menu_uncomp_owlift;
                } else if (UsbCameraController.isCellwatchMode()) {
                    this.formatId = R.id.menu_uncomp_cellwatch;
                }
            }
            // A camera without 640x480 is moved to the HD entries, MJPEG or uncompressed by
            // payloadPriority, except in the Owlift and CellWatch modes.
            if (!this.isHdFormatSelected() &&
                !this.isLowResCapable(usbDevices[0]) &&
                !UsbCameraController.isOwliftMode() &&
                !UsbCameraController.isCellwatchMode()) {
                this.formatId = R.id.menu_mjpeg_hd3;
                if (this.getPayloadPriority() == 1) {
                    this.formatId = R.id.menu_uncomp_hd;
                }
            }
        }

        if (this.formatId != R.id.menu_uncomp_owlift) {
            logDebug("format id " + this.formatId);
        }
        // An ID that matches no entry falls back to FORMATS[1], the vga2 entry; Owlift mode always
        // uses entry 0.
        FormatInfo fmtInfo = FORMATS[1];
        for (FormatInfo fmtInfo0 : FORMATS) {
            if (fmtInfo0.menuId == this.formatId) {
                fmtInfo = fmtInfo0;
                break;
            }
        }
        if (UsbCameraController.isOwliftMode()) {
            fmtInfo = FORMATS[0];
        }
        if (fmtInfo == null) {
            throw new IllegalArgumentException();
        }
        this.currentFormat = fmtInfo.toFrameFormat();
        // Only the first configuration checks the choice against the formats that the camera
        // actually lists.
        if (this.firstConfig) {
            this.firstConfig = false;
            checkFormat();
        }
    }

    /**
     * Based on has720p from the last scan of the first camera's formats.
     */
    private boolean isHdCapable(UsbCameraDevice usbDev)
    {
        if (usbDev != null && has720p) {
          usbDev.getProductId();
          usbDev.getVendorId();
          return true;
        }
        return false;
    }

    private boolean isLowResCapable(UsbCameraDevice usbDev)
    {
        if (usbDev == null) {
            return false;
        }
        return has480p;
    }

    /**
     * When the camera does not list currentFormat exactly, it is replaced by the nearest same-size
     * format, then by the first frame format, or by the first listed format if that query fails,
     * and the choice is saved. An empty list leaves the format unchanged.
     */
    private void checkFormat() {
        List<UvcFormat> fmts;
        try {
            if (this.uvcFunctions[0] == null) {
                return;
            }
            fmts = this.uvcFunctions[0].queryFormats();
        } catch(UsbException e) {
            logErrorException("error", e);
            return;
        }
        if (fmts.isEmpty()) {
            return;
        }
        boolean found = false;
        for (UvcFormat fmt : fmts) {
            if (fmt.equals(this.currentFormat)) {
                found = true;
                break;
            }
        }
        if (!found) {
            this.currentFormat = this.findBestFormat(fmts, this.currentFormat.getInterval());

            if (this.currentFormat == null) {
                try {
                    this.currentFormat = this.uvcFunctions[0].queryFrameFormats().get(0);
                } catch (UsbException ex) {
                    this.currentFormat = fmts.get(0);
                }
            }
            this.saveSettings();
        }
    }

    /**
     * Rounds up to the next power of two from 256 to 8192 when normalizing, moving exact powers up
     * a step: 240 gives 256, 480 gives 512, 640 gives 1024 and 256 gives 512. Without normalizing
     * the value is returned unchanged.
     */
    private int scaleSize(int x)
    {
        if (this.normalizeSize) {
            if (x < 256) {
                x = 256;
            } else if (x < 512) {
                x = 512;
            } else if (x < 1024) {
                x = 1024;
            } else if (x < 2048) {
                x = 2048;
            } else if (x < 4096) {
                x = 4096;
            } else {
                x = 8192;
            }
        }
        return x;
    }

    /**
     * Starts MainService once and records it, so repeated calls do not start it again; it needs an
     * attached context.
     */
    private void startRecordService()
    {
        if (this.appContext == null) {
            throw new IllegalStateException();
        }
        if (!this.serviceRunning) {
            logDebug("start service");
            this.appContext.startService(new Intent(this.appContext, MainService.class));
            this.serviceRunning = true;
        }
    }

    /**
     * Does nothing without a context or when the service was not marked running.
     */
    private void stopRecordService()
    {
        if (this.appContext != null && this.serviceRunning) {
            logDebug("stop service");
            this.appContext.stopService(new Intent(this.appContext, MainService.class));
            this.serviceRunning = false;
        }
    }

    /**
     * Sets the still-capture state for the payload type, then, for cameras other than Owlift, sets
     * the still size to VGA, HD when an HD entry is chosen, or the format size in CellWatch mode,
     * with PictureCallback as the receiver.
     */
    private void applyPayloadFromFormat(PayloadType payload)
        throws UsbException
    {
        if (!isStereoCamera()) {
            this.uvcFunctions[0].setStillCaptureEnabled(payload, false);
            if (!this.isOwliftProduct()) {
                int wx = WIDTH_VGA;
                int wy = HEIGHT_VGA;
                if (this.isHdFormatSelected()) {
                    wx = WIDTH_HD;
                    wy = HEIGHT_HD;
                } else if (UsbCameraController.isCellwatchMode()) {
                    wx = this.currentFormat.getWidth();
                    wy = this.currentFormat.getHeight();
                }
                this.uvcFunctions[0].configureStill(
                                            wx, wy, wx, wy,
                                            true,
                                            new PictureCallback());
            }
        }
    }

    /**
     * One entry of the format menu table: menu ID, payload type, size and frame interval. The
     * encoding is UNKNOWN unless it is given explicitly.
     */
    class FormatInfo {
        int menuId;
        PayloadType payload;
        int width;
        int height;
        int interval;
        EncodingType encType = EncodingType.UNKNOWN;

        FormatInfo(int menuId, PayloadType payloadType, int wx, int wy, int intvl) {
            this.menuId = menuId;
            this.payload = payloadType;
            this.width = wx;
            this.height = wy;
            this.interval = intvl;
        }

        FormatInfo(int menuId, PayloadType payloadType, int wx, int wy, int intvl, EncodingType ue) {
            this(menuId, payloadType, wx, wy, intvl);
            this.encType = ue;
        }

        /**
         * An explicit encoding goes into the UvcFormat; UNKNOWN uses the constructor without one.
         */
        UvcFormat toFrameFormat() {
            return this.encType != EncodingType.UNKNOWN ?
                   new UvcFormat(this.payload, this.encType, this.width, this.height, this.interval) :
                   new UvcFormat(this.payload, this.width, this.height, this.interval);
        }
    }

    /**
     * Builds "usbcamera" plus a 14-digit local-time stamp, with Calendar's zero-based month
     * shifted by one, followed by "(count)" for counts other than 0, so count 1 appends "(1)".
     */
    private static String buildFileName(int count, String baseName) {
        String postfix = "";
        if (count != 0) {
            postfix = "(" + count + ")";
        }
        Calendar calendar = Calendar.getInstance();
        return baseName +
            String.format("%4d%02d%02d%02d%02d%02d",
                          calendar.get(Calendar.YEAR),
                          calendar.get(Calendar.MONTH) + 1,
                          calendar.get(Calendar.DATE),
                          calendar.get(Calendar.HOUR_OF_DAY),
                          calendar.get(Calendar.MINUTE),
                          calendar.get(Calendar.SECOND)) + postfix;
    }

    /**
     * Used when the live server is enabled with a single camera. The stream then runs without
     * decoding, so each compressed frame goes to the live stream as is and is decoded to RGB
     * locally for the UI.
     */
    private class ConvertFrameCallback extends BaseFrameCallback {
       private byte[] outBuffer;
       private  int[] outStatus;

        private ConvertFrameCallback() {
            super();
        }

        @Override
        public void onFrame(FrameBuffer buf)
            throws UsbException
        {
            frameCounter.onFrame();
            ++frameCount;

            if (liveStream != null) {
                liveStream.write(buf.getData(), buf.getLength());
            }
            if (callback != null) {
                // The output buffer is allocated on the first frame and reused; every stream start
                // makes a new callback, so a new size gets a new buffer.
                if (this.outBuffer == null) {
                    this.outBuffer = new byte[encodeWidth * getFrameHeight() * 3];
                    this.outStatus = new int[1];
                }
                try {
                    UsbUtils.decodeJpeg(getFrameWidth(), getFrameHeight(),
                             buf.getLength(), buf.getData(),
                             encodeWidth, flipLR, flipUD,
                             this.outBuffer ,this.outStatus);
                } catch(UsbException e) {
                    // A decode failure drops only this frame.
                    return;
                }
                byte[] data = processFrame(this.outBuffer);
                if (callback != null) {
                    callback.onFrameData(data);
                }
            }
        }

        /**
         * STOPPED is neither logged nor shown; the trial-timeout, transfer and record-size errors
         * post a finish message. Only USB errors stop a recording, and without a UI everything is
         * released.
         */
        @Override
        public void onError(Throwable t) {
            logDebug("onException");
            int finishMessageId = 0;
            if (!(t instanceof UsbException)) {
                logErrorException(t.getMessage(), t);
            } else if (((UsbException)t).getError() != UsbError.STOPPED) {
                if (((UsbException)t).getError() == UsbError.ERROR_OUT_OF_PERIOD1 ) {
                    finishMessageId = R.string.trial_timeout;
                } else if (((UsbException)t).getError() == UsbError.USB_TRANSFER_ERROR ) {
                    finishMessageId = R.string.transfer_error;
                } else if (((UsbException)t).getError() == UsbError.RECORD_SIZE_OVER ) {
                    finishMessageId = R.string.stop_recording;
                }
                logErrorException(t.getMessage(), t);
            }
            if (callback == null) {
                releaseAll();
            } else {
                if (recording && (t instanceof UsbException)) {
                    stopRecording();
                }
                if (finishMessageId != 0) {
                    showMessageId(finishMessageId);
                }
            }
        }
    }

    /**
     * The default frame receiver; funcIndex tells the UI which camera of a stereo pair produced a
     * frame.
     */
    class VideoFrameCallback extends BaseFrameCallback {
        private int funcIndex = 0;
        VideoFrameCallback(int idx) {
            super();
            funcIndex = idx;
        }

        @Override
        public void onFrame(FrameBuffer buf)
        {
            frameCounter.onFrame();
            ++frameCount;
            // Frames that arrive while a start is still in progress are dropped.
            if (callback != null && !starting) {
                if (isStereoCamera()) {
                    callback.onFrame(buf, this.funcIndex);
                } else {
                    byte[] data = processFrame(buf.getData());
                    // Read once, because stopRtsp clears the field from another thread.
                    RtspStreamer rtsp = rtspServer;
                    if (rtspRunning && rtsp != null) {
                        try {
                            rtsp.pushFrame(data);
                        } catch(UsbException e) {
                        }
                    }

                    if (isOwliftProduct()) {
                        // A pending Owlift picture copies the rendered preview rows out of the
                        // wider encode-width rows and saves them; while recording, the rendered
                        // frame is copied back into the frame buffer, truncated to its length.
                        if (takePicturePending) {
                            byte[] pictureBuf = new byte[previewWidth * previewHeight * 2];
                            copyFrameRows(previewWidth,
                                          previewHeight,
                                          encodeWidth,
                                          previewWidth,
                                          data,
                                          pictureBuf);
                            savePicture(previewWidth, previewHeight, pictureBuf);
                        } else if (isRecording()) {
                            int len = data.length;
                            if (len > buf.getLength()) {
                                len = buf.getLength();
                            }
                            System.arraycopy(data, 0, buf.getData(), 0, len);
                        }
                        owliftSettings.stopDecoder();
                    }
                    callback.onFrameData(data);
                }
            }
        }

        /**
         * Copies h rows of w two-byte pixels from rows sdw pixels wide into packed rows. A
         * 240-wide preview in 256-wide rows copies 480 bytes per row and steps 512 bytes through
         * the source.
         */
        private void copyFrameRows(int w, int h, int sdw, int ddw, byte[] src, byte[] dst)
        {
            int offset = 0;
            int dstOffset = 0;
            for (int i = 0; i < h; i++) {
                System.arraycopy(src, offset, dst, dstOffset, w * 2);
                offset += sdw * 2;
                dstOffset += w * 2;
            }
        }

        /**
         * Unlike ConvertFrameCallback, this stops any recording for every error type and posts the
         * finish message even when the message ID is 0.
         */
        @Override
        public void onError(Throwable t) {
            logDebug("onException");
            int finishMessageId = 0;
            if (!(t instanceof UsbException)) {
                logErrorException(t.getMessage(), t);
            } else if (((UsbException)t).getError() != UsbError.STOPPED) {
                if (((UsbException)t).getError() == UsbError.ERROR_OUT_OF_PERIOD1 ) {
                    finishMessageId = R.string.trial_timeout;
                } else if (((UsbException)t).getError() == UsbError.USB_TRANSFER_ERROR ) {
                    finishMessageId = R.string.transfer_error;
                } else if (((UsbException)t).getError() == UsbError.RECORD_SIZE_OVER ) {
                    finishMessageId = R.string.stop_recording;
                }
                logErrorException(t.getMessage(), t);
            }
            if (callback == null) {
                releaseAll();
            } else {
                if (recording) {
                    stopRecording();
                }
                this.showMessageId(finishMessageId);
            }
        }
    }
    
    /**
     * The shared base of the stream callbacks; it adds the finish-message helper.
     */
    abstract class BaseFrameCallback implements FrameCallback {

        /**
         * Posts MSG_FINISH_ACTIVITY with the string id in arg1. Without a callback, everything is
         * released instead.
         */
        void showMessageId(int messageId) {
            if (callback == null) {
                releaseAll();
            } else {
                Message msg = Message.obtain();
                msg.what = MainActivity.MSG_FINISH_ACTIVITY;
                msg.arg1 = messageId;
                callback.postMessage(msg);
            }
        }

        @Override
        public abstract void onFrame(FrameBuffer buf) throws UsbException;

        @Override
        public abstract void onError(Throwable t);
    }

    /**
     * Receives still frames from configureStill. Owlift frames are 60 rows at the current width,
     * CellWatch mode uses the current format size, and everything else uses VGA, or HD when an HD
     * menu entry is selected.
     */
    class PictureCallback implements FrameCallback {
        @Override
        public void onFrame(FrameBuffer buf)
            throws UsbException
        {
            int wx = WIDTH_VGA;
            int wy = HEIGHT_VGA;
            if (isHdFormatSelected()) {
                wx = WIDTH_HD;
                wy = HEIGHT_HD;
            }
            if (isOwliftProduct()) {
                wx = getFrameWidth();
                wy = 60;
            } else if (UsbCameraController.isCellwatchMode()) {
                wx = UsbCameraController.this.currentFormat.getWidth();
                wy = UsbCameraController.this.currentFormat.getHeight();
            }
            savePicture(wx, wy, buf.getData());
        }

        @Override
        public void onError(Throwable t) {
            takePicturePending = false;
            reportError(t);
        }
    }

    /**
     * Writes the frame as a quality-100 JPEG from an RGB_565 bitmap of the given size. The finally
     * block runs even on the early return for a missing file, so the UI is told the capture ended
     * and the pending flag is cleared in every case.
     */
    private void savePicture(int wx, int wy, byte[] buf) {
        if (takePicturePending) {
            try {
                File f = createPictureFile(saveDirectory);
                if (f == null) {
                    return;
                }
                FileOutputStream out = new FileOutputStream(f);
                Bitmap bmp = Bitmap.createBitmap(wx, wy, Bitmap.Config.RGB_565);
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
                bmp.compress(CompressFormat.JPEG, 100, out);
                bmp.recycle();
                out.close();
                lastPictureFile = f;    
            } catch (IOException ex) {
                lastPictureFile = null;
                showMessage(R.string.fail_takepicture, Toast.LENGTH_LONG);
                // In takePicture mode the failure is shown as a toast but not logged.
                if (!takePicture) {
                    logErrorException(ex.getMessage(), ex);
                }
            } finally {
                if (callback != null) {
                    callback.onCaptureDone();
                }
                takePicturePending = false;
            }
        }
    }

    /**
     * Reports host-microphone errors; an unusable codec also stops a running recording. Audio data
     * needs no handling here.
     */
    private class CodecErrorCallback implements UsbAudioRecorder.Callback {
        @Override
        public void onError(Throwable t) {
            reportError(t);
            if (
                 (t instanceof UsbException)
                 && (((UsbException)t).getError() == UsbError.CANNOT_USE_CODEC)
               ) {
                if (recording) {
                    stopRecording();
                }
            }
        }
        @Override
        public void onData(UsbAudioRecorder.AudioBuffer buf)
                throws UsbException {
        }
    }

    /**
     * Plays the UAC microphone input locally; a stream-mode AudioTrack is built and started for
     * the chosen input config each time the stream starts.
     */
    class AudioInputCallback implements UsbAudioStreamer.Callback {
        private AudioTrack track;

        AudioInputCallback(UsbAudioStreamer.ConfigDescriptor config) {
            int chCfg = UsbUtils.channelsToOutConfig(config.getChannels());
            int bufSize = AudioTrack.getMinBufferSize(
              config.getSampleRate(),
              chCfg,
              config.getBytesPerSample());
            this.track = new AudioTrack(
              AudioManager.STREAM_MUSIC,
              config.getSampleRate(),
              chCfg,
              config.getBytesPerSample(),
              bufSize,
              AudioTrack.MODE_STREAM);
          this.track.play();
        }

        @Override
        public void onData(UsbAudioStreamer.TransferBuffer buf) {
            AudioTrack a = this.track;
            // Input is played only while the UAC mic is chosen and sound output is on.
            if (uacMic && (a != null) && soundOn) {
                a.write(buf.getData(), 0, buf.getLength());
            }
        }

        /**
         * Other USB errors are only logged; STOPPED and non-USB errors also stop a recording. In
         * every case the UI gets MSG_FINISH_ACTIVITY with arg1 0.
         */
        @Override
        public void onError(Throwable t) {
            if ((t instanceof UsbException) && ((UsbException)t).getError() != UsbError.STOPPED) {
                logErrorException(t.getMessage(), t);
            } else {
                if (recording) {
                    stopRecording();
                }
                logErrorException(t.getMessage(), t);
            }
            this.sendMessage();
        }

        private void sendMessage() {
            if (callback == null) {
                releaseAll();
            } else {
                Message msg = Message.obtain();
                msg.what = MainActivity.MSG_FINISH_ACTIVITY;
                msg.arg1 = 0;
                callback.postMessage(msg);
            }
        }
    }

    /**
     * Errors go to the UI when one is attached and are logged otherwise.
     */
    private void reportError(Throwable t) {
        if (callback != null) {
            callback.onError(t);
        } else {
            Log.e(LOG_TAG, "error", t);
        }
    }

    /**
     * Toasts are requested only through an attached UI; without one the message is dropped.
     */
    private void showMessage(int msgId, int length) {
        if (callback != null) {
            String text = this.appContext.getString(msgId);
            callback.requestToast(text, length);
        }
    }

    public void showText(String msg, int length) {
        if (callback != null) {
            if (msg != null) {
                callback.requestToast(msg, length);
            }
        }
    }
    
    /**
     * The background half of a start. On reconfiguration it first stops the devices and gets a
     * fresh manager. Under USB_LOCK it opens the cameras and audio, chooses the format and sizes,
     * starts one stream, or two in stereo mode, and reports the start. Outside the lock it applies
     * the FCB options and connects the live server when one is enabled.
     */
    private void configureAndStart(boolean reconfig) throws UsbException
    {
        if (this.appContext == null) {
            throw new IllegalStateException();
        }
        // doStop(true) keeps startTask set, so the check inside the lock still lets this
        // reconfiguration proceed.
        if (reconfig) {
            this.reconfigure();
            this.frameCounter.reset();
            this.frameCount = 0;
            this.encType = null;
            this.usbHost = this.createUsbHost();
        }
        this.usbHost.getControlHub().setEnabled(false);
        // A reconfiguration waits up to 10 seconds for the devices to appear again; a first start
        // does not wait.
        long timeoutMSecWaitUntilDeviceFound = reconfig ? 10000 : 0;
        this.usbHost.disableFunction(UsbClass.AUDIO);
        synchronized(USB_LOCK) {
            // A cancelled start has cleared startTask and leaves here without opening anything.
            if (this.startTask == null) {
                return;
            }
            has720p = false;
            has480p = false;
            this.openUvcDevices(this.usbHost, timeoutMSecWaitUntilDeviceFound);
            if (this.audioEnabled) {
                // The UAC stream starts only when UAC sound is wanted for playback or recording.
                // For host-mic recording the microphone is opened and closed once, which leaves
                // audioConfig set from it when it starts.
                if (this.uacMic && (this.soundOn || this.recSound)) {
                    if (!startUacStream(this.usbHost, timeoutMSecWaitUntilDeviceFound)) {
                        logDebug("UacStream error");
                    }
                } else if (!this.uacMic && this.recSound) {
                    this.openHostMic();
                    this.closeHostMic();
                }
            }
            this.prepareFormats();
            this.previewWidth = this.getFrameWidth();
            this.previewHeight = this.getFrameHeight();
            // Owlift frames are shown three times larger: 80x60 becomes 240x180, which normalizes
            // to 256x256.
            if (this.isOwliftProduct()) {
                this.previewWidth = this.getFrameWidth() * 3;
                this.previewHeight = this.previewHeight * 3;
            }
            this.encodeWidth = this.scaleSize(this.previewWidth);
            this.encodeHeight = this.scaleSize(this.previewHeight);
            if (callback != null) {
                callback.onImageSize(this.previewWidth, this.previewHeight, this.encodeWidth, this.encodeHeight);
            }
            // The stored flips are pushed to the freshly opened camera without saving.
            this.applyFlipLR(this.flipLR, false);
            this.applyFlipUD(this.flipUD, false);
            int startCount = 0;
            int length = 0;
            if (this.uvcFunctions != null) {
                length = this.uvcFunctions.length;
            }
            // Live mode needs a one-slot array, meaning a single camera; in live mode
            // ConvertFrameCallback replaces VideoFrameCallback.
            final boolean live = (liveServerEnabled && length == 1);
            for (int i = 0; i < length; i++) {
            	if (this.uvcFunctions[i] != null) {
                    if (this.getVendorId() == UsbCameraController.HD_LIMITED_VENDOR_ID &&
                        this.getProductId() == UsbCameraController.HD_LIMITED_PRODUCT_ID) {
                        if (this.getFrameWidth() > UsbCameraController.WIDTH_VGA ||
                            this.currentFormat.getInterval() > 666666) {
                            uvcFunctions[i].setSyncRate(2);
                        }
                    }
                    // The wanted interval comes from the stream frame rate, which must be
                    // non-zero: 30 fps gives 10000000 / 30 = 333333.
                    int interval = 10000000 / streamFrameRate;
                    List<UvcFormat> fmts = this.uvcFunctions[i].queryFormats();
                    UvcFormat candidate = this.findBestFormat(fmts, interval);
                    if (candidate != null) {
                        this.currentFormat = candidate;
                    }
                    // Stereo streams get extra queueing and splitting, and HD streams a deeper
                    // queue.
                    if (this.isStereoCamera()) {
                        UsbHelper.setDivideNumber(uvcFunctions[i], 20);
                        UsbHelper.setQueueSize(uvcFunctions[i], 30);
                    } else if (this.isHdFormatSelected()) {
                        UsbHelper.setQueueSize(uvcFunctions[i], 30);
                    }
                    this.startUvcFunction(i, live);
                    startCount++;
                    // A single camera stops after its first started slot; stereo stops after two.
                    if (!this.isStereoCamera() || startCount >= 2) {
                        break;
                    }
                }
            }
            // Still capture is configured after the stream has started, from the final format.
            this.applyPayloadFromFormat(this.currentFormat.getPayloadType());

            this.recordStartTime = System.currentTimeMillis();

            if (!reconfig && this.lastFrameTime != 0) {
            }
            this.lastFrameTime = this.recordStartTime;
            this.configured = true;
            if (callback != null) {
                callback.onStreamStart(reconfig);
            }
        }
        // Applied only when a single camera reports ready.
        if ( !this.isStereoCamera() && UsbHelper.isCameraReady(this.uvcFunctions[0]) )
        {
            this.setStabilization(this.isFcbStabilization());
            this.setFaceDetection(this.isFcbFaceDetection());
        }
        // A failed connection shows a toast and leaves the client disconnected; the camera stream
        // keeps running.
        if (liveServerEnabled && liveServer == null) {
            boolean ok = false;
            try {
                logDebug("connectToLiveServer");
                connectLiveServer();
                ok = true;
            } catch (IOException ioe) {
                logErrorException(ioe.getMessage(), ioe);
                if (callback != null) {
                    callback.requestToast(ioe.getMessage(), Toast.LENGTH_LONG);
                }
            } catch (InterruptedException ie) {
                logErrorException(ie.getMessage(), ie);
                if (callback != null) {
                    callback.requestToast(ie.getMessage(), Toast.LENGTH_LONG);
                }
            } finally {
                if (!ok) {
                    disconnectLiveServerInternal();
                }
            }
        }
    }

    /**
     * Looks for the current size and payload at the nearest interval, then for the same size with
     * the other payload: MJPEG tries uncompressed, and any other type tries MJPEG. It returns null
     * when nothing matches and needs currentFormat to be set.
     */
    private UvcFormat findBestFormat(List<UvcFormat> fmts, int interval)
    {
        UvcFormat candidate = null;
        if (fmts != null) {
            candidate = this.findFormat(fmts, this.getFrameWidth(), this.getFrameHeight(),
                                        this.currentFormat.getPayloadType(), this.currentFormat.getUncompressedType(), interval);
            if (candidate == null) {
                PayloadType payloadType = PayloadType.MJPEG;
                if (this.currentFormat.getPayloadType() == PayloadType.MJPEG) {
                    payloadType = PayloadType.UNCOMPRESSED;
                }
                candidate = this.findFormat(fmts, this.getFrameWidth(), this.getFrameHeight(),
                                            payloadType, this.currentFormat.getUncompressedType(), interval);
            }
        }
        return candidate;
    }

    /**
     * Among formats of the given size and payload, an exact interval wins at once; otherwise the
     * smallest gap wins and ties keep the earlier format. Wanting 333333 from 666666 and 1000000
     * gives gaps 333333 and 666667, so 666666 is picked. A known encoding is copied onto the
     * result.
     */
    private UvcFormat findFormat(List<UvcFormat> fmts, int width, int height,
        PayloadType payload, EncodingType encType, int interval)
    {
        UvcFormat candidate = null;
        int candidateGap = 0;
        for (int j = 0; j < fmts.size(); j++) {
            UvcFormat fm = fmts.get(j);
            if (width == fm.getWidth() &&
                height == fm.getHeight() &&
                payload == fm.getPayloadType()) {
                if (interval == fm.getInterval()) {
                    candidate = fm;
                    break;
                } else {
                    if (candidateGap == 0) {
                        candidateGap = Math.abs(interval - fm.getInterval());
                        candidate = fm;
                    } else {
                        int gap = Math.abs(interval - fm.getInterval());
                        if (gap < candidateGap) {
                            candidateGap = gap;
                            candidate = fm;
                        }
                    }
                }
            }
        }
        if (candidate != null && encType != EncodingType.UNKNOWN) {
            candidate = new UvcFormat(candidate.getPayloadType(), encType, 
                                      candidate.getWidth(), candidate.getHeight(),
                                      candidate.getInterval());
        }
        return candidate;
    }

    /**
     * Stops the devices but keeps startTask, so configureAndStart can continue the same start.
     */
    private void reconfigure()
    {
        this.doStop(true);
    }

    /**
     * A full stop that also clears startTask, so the next startStreaming starts a new task.
     */
    private void stopConfig()
    {
        this.doStop(false);
    }

    /**
     * Under USB_LOCK: ends any recording, closes the devices and clears both device arrays and the
     * audio references, stops the host microphone, tells the UI, and resets the resolution flags.
     * The live server and RTSP are stopped after the lock is released.
     */
    private void doStop(boolean reconfig)
    {
        synchronized(USB_LOCK) {
            this.configured = false;
            if (this.recorder != null) {
                this.stopRecording();
            }
            if (this.usbHost != null) {
                this.usbHost.closeDevices();
                this.usbDevices = null;
                this.uvcFunctions = null;
                this.uacDevice = null;
                this.uacFunction = null;
            }
            if (this.hostMic != null) {
                this.hostMic.stop(); 
                this.hostMic = null;
            }


            if (this.callback != null) {
                this.callback.onStreamStopped();
            }
            if (!reconfig) {
                this.startTask = null;
            }
            has720p = false;
            has480p = false;
        }
        // When a client exists this also saves the settings, which needs an attached context.
        this.disconnectLiveServerInternal();
        stopRtsp();
    }

    /**
     * Builds the dialog for a single open camera, pre-filled with the stored values for that
     * camera.
     */
    void openSettingsDialog()
    {
        if (this.uvcFunctions != null && this.uvcFunctions[0] != null && 
            !isStereoCamera()) {
            UsbCameraControls.ControlDefaults settings = loadControlDefaults();
            this.settingsDialog = new UsbCameraControls(this.callback, this.uvcFunctions[0], settings);
        }
    }

    /**
     * Needs openSettingsDialog to have created the dialog first.
     */
    void applySettingsView(View view, boolean init)
            throws UsbException
    {
        if (!isStereoCamera()) {
            this.settingsDialog.bindControls(view, this.uvcFunctions[0], true);
        }
    }

    void applyControlSettings()
            throws UsbException
    {
        if (!isStereoCamera()) {
            this.settingsDialog.restoreDefaults(this.uvcFunctions[0]);
        }
    }

    /**
     * Returns the manager singleton for the attached context under USB_LOCK.
     */
    private UsbCameraManager createUsbHost()
        throws UsbException
    {
        synchronized(USB_LOCK) {
            return UsbCameraManager.getInstance(this.appContext);
        }
    }

    boolean hasHdCapableDevice()
    {
        if (this.isStereoCamera()) {
            return false;
        }
        return (this.usbDevices != null && this.usbDevices.length > 0) ?
            this.isHdCapable(this.usbDevices[0]) : false;
    }

    boolean hasLowResCapableDevice()
    {
        return (this.usbDevices != null && this.usbDevices.length > 0) ?
            this.isLowResCapable(this.usbDevices[0]) : false;
    }

    /**
     * True only for the three HD menu entries.
     */
    boolean isHdFormatSelected()
    {
        return (this.formatId == R.id.menu_mjpeg_hd2 ||
                this.formatId == R.id.menu_mjpeg_hd3 ||
                this.formatId == R.id.menu_uncomp_hd);
    }

    /**
     * True for the three MJPEG VGA entries and also the two MJPEG HD entries; the uncompressed
     * entries give false.
     */
    public boolean isVgaFormatSelected()
    {
        return (this.formatId == R.id.menu_mjpeg_vga2 ||
                this.formatId == R.id.menu_mjpeg_vga3 ||
                this.formatId == R.id.menu_mjpeg_vga4 ||
                this.formatId == R.id.menu_mjpeg_hd2 ||
                this.formatId == R.id.menu_mjpeg_hd3);
    }

    /**
     * USER_UE formats stream through the renderer's decoder session, and Owlift also gets the
     * preview and encode output sizes. Other formats use a plain stream with an optional sync-rate
     * override of 2 to 30. Live mode turns decoding off so that the live callback receives
     * compressed frames.
     */
    private void startUvcFunction(int idx, boolean live)
        throws UsbException
    {
        if (EncodingType.USER_UE == this.currentFormat.getUncompressedType()) {
            if (this.isOwliftProduct()) {
                uvcFunctions[idx].setOutputSize(this.previewWidth,
                                          this.previewHeight, encodeWidth);
            }
            uvcFunctions[idx].startStreamWithDecoder(this.currentFormat,
                    this.encodeWidth,
                    this.encodeHeight,
                    !live && this.decodeEnabled,
                    live ? new ConvertFrameCallback() : new VideoFrameCallback(idx),
                    this.owliftSettings.getSessionHandle(),
                    this.owliftSettings.getDecodeValue());
        } else {
            if (this.frameRateOverride > 1 && this.frameRateOverride < 31) {
                uvcFunctions[idx].setSyncRate(this.frameRateOverride);
            }
            uvcFunctions[idx].startStream(this.currentFormat,
                this.encodeWidth,
                this.encodeHeight,
                !live && this.decodeEnabled,
                live ? new ConvertFrameCallback() : new VideoFrameCallback(idx));
        }
    }

    /**
     * Scans the running services for MainService by class name; it returns false without a
     * context.
     */
    private boolean isServiceRunning()
    {
        boolean result = false;
        if (this.appContext != null) {
            ActivityManager am = (ActivityManager) this.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningServiceInfo> svcs = am.getRunningServices(Integer.MAX_VALUE);
            for (RunningServiceInfo svc : svcs) {
                if (MainService.class.getName().equals(svc.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs configureAndStart off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread and set and clear starting around it, and they need a non-null callback.
     */
    private class StartTask extends AsyncTask<Integer, Exception, Integer>
    {
        private boolean reconfig;
        StartTask(boolean reconfig) {
            this.reconfig = reconfig;
        }
        @Override
        protected void onPreExecute() {
            starting = true;
            callback.onStreamUpdate();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                StartState startState = StartState.STARTING;
                // An exception is logged and published, so onProgressUpdate reports it to the UI
                // thread, and the task then finishes normally.
                configureAndStart(reconfig);
            } catch (Exception e) {
                logErrorException(e.getMessage(), e);
                publishProgress(e);
            }
            finally {
                StartState state = StartState.START_END;
                if (state != StartState.WAITING) {
                    StartState startState = StartState.INIT;
                }
            }
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // AsyncTask calls onCancelled instead of this method for a cancelled task.
            callback.onStreamReady();
            setPreviewMode(false);
            starting = false;
        }
        @Override
        protected void onProgressUpdate(Exception... values) {
            reportError(values[0]);
        }
    }
    
    /**
     * Performs a pause or resume toggle: it closes the devices in the background, then on the UI
     * thread sets decoding and the frame queue for the new pause state and restarts with
     * reconfiguration.
     */
    class StopTask extends AsyncTask<Integer, Exception, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... params) {
            stopDevices();
            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // While paused, MJPEG streams are not decoded; uncompressed streams and unpaused
            // streams are decoded.
            setDecodeEnabled(!isStreamPaused() || getCurrentFormat().getPayloadType() != PayloadType.MJPEG);
            if (!isStreamPaused()) {
                setFrameQueue(null);
            } else {
                try {
                    // A queue that cannot be created leaves the stream stopped and skips the
                    // restart.
                    setFrameQueue(new FrameQueue());
                } catch (Exception ex) {
                    return;
                }
            }
            beginStart(true);
            if (callback != null) {
                callback.onStreamPaused();
            }
        }
    }

    private enum StartState {
        INIT, STARTING, START_END, WAITING
    }

    /**
     * Opens the UAC device, picks its input config, applies the saved volume and starts input into
     * AudioInputCallback. It returns false when no audio device is found.
     */
    private boolean startUacStream(UsbCameraManager uh, long timeoutMSecWaitUntilDeviceFound)
            throws UsbException
    {
        if (!openAudioDevice(uh, timeoutMSecWaitUntilDeviceFound)) {
            return false;
        }
        UsbAudioStreamer.ConfigDescriptor inConfig = pickAudioConfigDescriptor();
        setMicVolume(this.micVolume);
        this.uacFunction.start(inConfig.getSampleRate(), new AudioInputCallback(inConfig));
        this.audioConfig = inConfig;
        return true;
    }

    private int getNotificationIcon()
    {
        return R.drawable.ic_launcher_trial;
    }

    private void setFilePath(String fileName) {
        this.recordFilePath = fileName;
    }

    /**
     * Sets or clears the given bits of featureFlags.
     */
    private void setFlag(int status, boolean on) {
        if (on) {
            this.featureFlags = this.featureFlags | status;
        } else {
            this.featureFlags = this.featureFlags & (~status);
        }
    }

    /**
     * Keeps the stored list only when it has exactly as many entries as SAMPLE_RATES; otherwise it
     * keeps each candidate that gives a positive minimum AudioRecord buffer size, with 44100 as
     * the fallback, and saves the result.
     */
    private void initSampleRates(Set<String> list)
    {
        if (list != null && list.size() > 0 && list.size() == SAMPLE_RATES.length) {
            this.sampleRateSet = list;
        } else {
            this.sampleRateSet = new HashSet<String>();
            for (int i = 0; i < SAMPLE_RATES.length; i++) {
                int bs = AudioRecord.getMinBufferSize(SAMPLE_RATES[i], 2, UsbUtils.subSamplingToComponents(2));
                if (bs > 0) {
                    this.sampleRateSet.add(String.valueOf(SAMPLE_RATES[i]));
                }
            }
            if (this.sampleRateSet.size() <= 0) {
                this.sampleRateSet.add(String.valueOf(DEFAULT_SAMPLE_RATE));
            }
            if (this.appContext == null) {
                // Only the probing branch needs a context, because it writes preferences.
                throw new IllegalStateException();
            }
            SharedPreferences pref = appContext.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putStringSet(PREF_SAMPLE_RATE_LIST, this.sampleRateSet);
            editor.apply();
        }
    }
    
    /* Noise reduction */
    public boolean isNoiseReduction() {
        return noiseReduction;
    }

    public void setNoiseReduction(boolean noiseReduction) {
        this.noiseReduction = noiseReduction;
    }

    public Set<String> getSampleRateSet() {
      return sampleRateSet;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setSampleRate(int rate) {
        this.sampleRate = rate;
    }
    
    /**
     * Looks for MJPEG 640x480 at interval 666666 on the single camera; a query error gives false.
     */
    public boolean hasMjpegVgaFormat()
    {
        UvcCamera func = getFirstFunction();
        if (func != null) {
            try {
                List<UvcFormat> formats = func.queryFormats();
                for (int i = 0; i < formats.size(); i++) {
                    UvcFormat fmt = formats.get(i);
                    if (fmt.getPayloadType() == PayloadType.MJPEG &&
                        fmt.getWidth() == WIDTH_VGA &&
                        fmt.getHeight() == HEIGHT_VGA &&
                        fmt.getInterval() == 666666) {
                       return true;
                    }
                }
            } catch (UsbException ex) {
            }
        }
        return false;
    }
    
    /**
     * Plays the live server's audio stream. The format comes from liveAudioConfig, so that field
     * must be set before playback starts.
     */
    private class AudioOutput implements AudioSink {
        private AudioTrack track;
        private boolean stopped;

        @Override
        public void startPlayback() throws IOException {
            int chCfg = UsbUtils.channelsToOutConfig(liveAudioConfig.getChannels());
            int enc = UsbUtils.subSamplingToComponents(liveAudioConfig.getBitDepth());
            int freq = liveAudioConfig.getSampleRate();
            int bufSize = AudioTrack.getMinBufferSize(freq, chCfg, enc);
            AudioTrack a = new AudioTrack(AudioManager.STREAM_MUSIC, freq, chCfg, enc, bufSize, AudioTrack.MODE_STREAM);
            a.setStereoVolume(0.9f, 0.9f);
            a.play();
            track = a;
        }

        @Override
        public void stopPlayback() {
            // stopped is set before the track is released, so later writes are dropped.
            stopped = true;
            track.release();
            track = null;
        }

        @Override
        public void writeAudio(byte[] data, int len, long timestamp, byte[] meta) {
            if (!stopped) {
                track.write(data, 0, len);
            }
        }
    }

    private VcpClient liveServer;
    private String serverAddress = null;
    /**
     * The camera ID sent with each live-server connect.
     */
    private int camId = 0;
    /**
     * Returned by the server after connecting and passed back on the next connect.
     */
    private String liveServerSession;
    /**
     * While true, configureAndStart connects to the live server and uses the live callback for a
     * single camera.
     */
    private boolean liveServerEnabled = false;
    private LiveStream liveStream;
    private EventStream liveAudioConfig;
    private boolean varcamUse   = false;

    /**
     * Saves the address, enables the live server and restarts the stream; the connection itself
     * happens in configureAndStart. reconfigure runs on the caller's thread and closes the devices
     * there.
     */
    void startLiveServer(String serverAddr, int camId)
            throws IOException, InterruptedException
    {
        this.showMessage(R.string.connectLiveServerMsg, Toast.LENGTH_LONG);
        this.serverAddress = serverAddr;
        this.camId = camId;
        this.liveServerEnabled = true;
        this.saveSettings();
        reconfigure();
        this.beginStart(true);
    }

    /**
     * Replaces any previous client, creates a video stream at the current frame size and interval
     * 333333, and connects to port 5701 with the stored session key. A client error shows a toast,
     * disconnects and restarts the stream.
     */
    private void connectLiveServer() throws IOException, InterruptedException
    {
        boolean ok = false;
        try {
            if (this.liveServer != null) {
                this.liveServer.close();
            }
            this.liveServer = new VcpClient(new VcpClient.ErrorCallback() {
                    @Override
                    public void onError(Exception e) {    
                        if (callback != null) {
                            callback.requestToast(e.getMessage(), Toast.LENGTH_LONG);
                        }
                        disconnectLiveServerInternal();
                        reconnect();
                    }
            });
            this.liveStream = this.liveServer.createVideoStream(
                    new LiveStreamConfig(
                        getFrameWidth(),
                        getFrameHeight(),
                        333333),
                    512000,
                    2);
            this.liveServer.connect(this.serverAddress, 5701, this.camId, this.liveServerSession);
            this.liveServerSession = this.liveServer.getSessionKey();
            ok = true;
            // A background stream needs the service to stay alive, as a recording does.
            if (inBackground && !serviceRunning) {
                this.startRecordService();
            }
        } catch (IOException ioe) {
            // On failure the client is dropped and the stream restarted before the exception goes
            // to the caller; disconnectLiveServerInternal clears liveServerEnabled whenever a
            // client exists, so the restarted stream does not connect again on its own.
            this.disconnectLiveServerInternal();
            reconnect();
            throw ioe;
        } catch (InterruptedException ie) {
            this.disconnectLiveServerInternal();
            reconnect();
            throw ie;
        } finally {
            if (!ok) {
                disconnectLiveServerInternal();
            }
        }
    }

    /**
     * A full stop and restart with reconfiguration.
     */
    void reconnect()
    {
        reconfigure();
        beginStart(true);
    }

    void clearLiveServerFlag()
    {
        this.liveServerEnabled = false;
    }

    /**
     * Needs an attached UI for the toast. The restart switches frames back to VideoFrameCallback,
     * because liveServerEnabled is now false.
     */
    void disconnectLiveServer()
    {
        this.callback.requestToast("Disconnecting Live Server ...", Toast.LENGTH_LONG);
        disconnectLiveServerInternal();
        beginStart(true);
    }

    /**
     * Does nothing without a client; clearing liveStream also stops ConvertFrameCallback from
     * writing frames.
     */
    private void disconnectLiveServerInternal()
    {
        if (this.liveServer != null) {
            this.liveServerEnabled = false;
            this.liveServer.close();
            this.liveServer = null;
            this.liveStream = null;
            this.liveAudioConfig = null;
            this.saveSettings();
        }
    }
    
    /**
     * Returns 0 before a format is chosen.
     */
    public int getFrameWidth()
    {
        return this.currentFormat == null ? 0 : this.currentFormat.getWidth();
    }

    /**
     * A height of 64 is reported as 60, so the 80x64 Owlift entry gives 60 rows; 0 before a format
     * is chosen.
     */
    public int getFrameHeight()
    {
        if (this.currentFormat == null) {
            return 0;
        }
        int h = this.currentFormat.getHeight();
        if (h == 64) {
            h = 60;
        }
        return h;
    }

    /**
     * The scan runs on a new thread so the caller does not block. A request is ignored while
     * onePushRunning is set; it is set before the worker thread starts, which clears it.
     */
    public void runOnePush()
    {
        // One-push needs a single camera that reports ready.
        UvcCamera uvc = getFirstFunction();
        if (uvc != null && UsbHelper.isCameraReady(uvc)) { 
            if (onePushRunning == false) {
                onePushRunning = true;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        UsbHelper.setScanRanges(
                                   getFirstFunction(),
                                   fcbScanRange,
                                   fcbAdjacentScan);
                        showMessage(R.string.onepush_end_message, Toast.LENGTH_SHORT);
                        onePushRunning = false;
                    }
                };
                t.start();
            }
        }
    }

    public boolean isOnePushSupported()
    {
        UvcCamera uvc = getFirstFunction();
        if (uvc == null) {
            return false;
        }
        return UsbHelper.isCameraReady(uvc);
    }

    public void setStabilization(boolean exec)
    {
        UvcCamera uvc = getFirstFunction();
        if (uvc != null && UsbHelper.isCameraReady(uvc))
        {
            UsbHelper.setStabilization(uvc, exec);
        }
    }

    public void setFaceDetection(boolean exec)
    {
        UvcCamera uvc = getFirstFunction();
        if (uvc != null && UsbHelper.isCameraReady(uvc))
        {
            UsbHelper.setFaceDetection(uvc, exec);
        }
    }

    /**
     * Returns the first camera's input-terminal control when it can be read and set, else null.
     */
    private ControlItem findInputControl(CameraTerminalControl id)
    {
        UvcCamera uvc = getFirstFunction();
        ControlUnit unit = (uvc == null || isStereoCamera()) ? null : uvc.getInputTerminal();
        ControlItem ctrl = (unit == null) ? null : unit.findControl(id);
        return (ctrl != null && ctrl.isGettable() && ctrl.isSettable()) ? ctrl : null;
    }

    boolean isZoomSupported()
    {
        return findInputControl(CameraTerminalControl.ZOOM_ABSOLUTE) != null;
    }

    /**
     * Touch focus sets the absolute focus, so it needs that control with auto focus off.
     */
    boolean isTouchFocusEnabled()
    {
        ControlItem auto = findInputControl(CameraTerminalControl.FOCUS_AUTO);
        return findInputControl(CameraTerminalControl.FOCUS_ABSOLUTE) != null
                && (auto == null || auto.getValue() == 0);
    }

    /**
     * True when the first camera has a unit of the given UVC type (2 is the input terminal).
     */
    boolean isControlSupported(int unitType)
    {
        UvcCamera uvc = getFirstFunction();
        if (uvc != null && uvc.getUnits() != null) {
            for (ControlUnit unit : uvc.getUnits()) {
                if (unit.getType() != null && unit.getType().getCode() == unitType) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The touch area maps across the focus range: one column per focus step, one row. */
    int getFocusWidth()
    {
        ControlItem focus = findInputControl(CameraTerminalControl.FOCUS_ABSOLUTE);
        return focus == null ? 1 : (int) (focus.getMaximum() - focus.getMinimum() + 1);
    }

    int getFocusHeight()
    {
        return 1;
    }

    void setFocusPoint(int x, int y)
    {
        ControlItem focus = findInputControl(CameraTerminalControl.FOCUS_ABSOLUTE);
        if (focus != null) {
            try {
                // x is added to the minimum without clamping; a device error is ignored.
                focus.setValue(focus.getMinimum() + x);
            } catch (UsbException e) {
            }
        }
    }

    /**
     * Moves zoom by 1% of its range, or by 1 when the range is 100 or less, and clamps to the
     * range. With min 100 and max 500 the step is 4, so 498 up becomes 502, clamped to 500. It
     * reads uvcFunctions[0] directly, so a single camera must be open.
     */
    public void zoomStep(boolean up)
    {
        if (isStereoCamera()) {
            return;
        }
        ControlUnit cameraCtrlUnit = uvcFunctions[0].getInputTerminal();
        ControlItem zoomCtrl =
            cameraCtrlUnit.findControl(CameraTerminalControl.ZOOM_ABSOLUTE);
        if ((zoomCtrl != null) && zoomCtrl.isGettable() && zoomCtrl.isSettable()) {
            long cur = zoomCtrl.getValue();
            long max = zoomCtrl.getMaximum();
            long min = zoomCtrl.getMinimum();
            long value = 1L;
            if ((max - min) > 100L) {
                value = (max - min) / 100L;
            }
            if (up) {
                cur = cur + value;
            } else {
                cur = cur - value;
            }
            if (cur > max) {
                cur = max;
            } else if (cur < min) {
                cur = min;
            }
            try {
                zoomCtrl.setValue(cur);
            } catch(UsbException e) {
            }
        }
    }

    /**
     * Finds the first extension unit whose GUID equals EXT_UNIT_GUID_FACE, then its control with
     * ID FACE_DETECTION_CONTROL_ID; null when either is missing. The IDs are cast to
     * ControlIdType.
     */
    private ControlItem findFaceUnitControl()
    {
        UvcCamera uvcFunc = getFirstFunction();
        if (uvcFunc != null) {
            List<ControlUnit> units = uvcFunc.getUnits();
            UnitType type = UnitType.ExtensionUnit;
            ControlUnit unit = null;
            for (ControlUnit temp : units) {
                if (temp.getType() != type) {
                    continue;
                }
                byte[] guid = temp.getGuid();
                if (Arrays.equals(guid, EXT_UNIT_GUID_FACE)) {
                    unit = temp;
                    break;
                }
                Log.d(LOG_TAG, "compare error");
            }
            if (unit == null) {
                return null;
            }
            List<ControlItem> controls = unit.getControls();
            ControlItem control = null;
            for (int i = 0; i < controls.size(); i++) {
                ControlIdType id = (ControlIdType) controls.get(i).getId();
                if (id.getId() == FACE_DETECTION_CONTROL_ID) {
                    control = unit.findControl(controls.get(i).getId());
                    break;
                }
            }
            return control;
        }
        return null;
    }

    /**
     * Returns -1 when not configured or when there is no single camera, -2 when it is not the face
     * product, the control is missing or the write fails, and 0 on success.
     */
    int setFaceUnitMode(int type)
    {
        int result = -2;
        UvcCamera uvcFunc = getFirstFunction();
        if (this.configured && uvcFunc != null) {
            if (isFaceUnitProduct()) {
                ControlItem control = findFaceUnitControl();
                if (control != null) {
                    // only 0 and 1 are accepted, anything else falls back to 0
                    if (type < 0) {
                        type = 0;
                    } else if (type > 1) {
                        type = 0;
                    }
                    long value = type;
                    try {
                        control.setValue(value);
                        result = 0;
                    } catch (UsbException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Uses the same -1 and -2 codes as setFaceUnitMode and otherwise returns the value read from
     * the device; a read error leaves -2.
     */
    int getFaceUnitMode()
    {
        int result = -2;
        UvcCamera uvcFunc = getFirstFunction();
        if (this.configured && uvcFunc != null) {
            if (isFaceUnitProduct()) {
                ControlItem control = findFaceUnitControl();
                if (control != null) {
                    try {
                        result = (int) control.readValue();
                    } catch (UsbException e) {
                    }
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Returns the unit's control whose numeric ID equals ctrlId, or null.
     */
    private ControlItem findControl(ControlUnit unit, List<ControlItem> controls, int ctrlId)
    {
        ControlItem control = null;
        for (int i = 0; i < controls.size(); i++) {
            ControlIdType id = (ControlIdType) controls.get(i).getId();
            if (id.getId() == ctrlId) {
                control = unit.findControl(controls.get(i).getId());
                break;
            }
        }
        return control;
    }

    /**
     * Writes a buffer the length of the request control, zero-filled except for a first byte of
     * 32, to the extension unit whose GUID equals EXT_UNIT_GUID_OWLIFT. Only a configured
     * CellWatch product with a single open camera takes part.
     */
    void sendCellwatchRequest()
            throws UsbException
    {
        UvcCamera uvc = getFirstFunction();
        if (uvc != null && isCellwatchProduct()) {
            List<ControlUnit> units = uvc.getUnits();
            UnitType type = UnitType.ExtensionUnit;
            ControlUnit unit = null;
            for (ControlUnit temp : units) {
                if (temp.getType() != type) {
                    continue;
                }
                byte[] guid = temp.getGuid();
                if (Arrays.equals(guid, EXT_UNIT_GUID_OWLIFT)) {
                    unit = temp;
                    break;
                }
                Log.d(LOG_TAG, "compare error");
            }
            if (unit != null) {
                List<ControlItem> controls = unit.getControls();
                ControlItem reqControl = findControl(unit, controls, REQUEST_CONTROL_ID);
                if (reqControl != null) {
                    int size = reqControl.getLength();
                    byte[] req = new byte[size];
                    req[0] = 32;
                    reqControl.setBytes(req, size);
                }
            }
        }
    }

    /**
     * Starts RTSP only when it is enabled and not already running, on API 16 or later, with a
     * configured stream. Any exception is swallowed, and rtspRunning is set only after a
     * successful start, so frames are pushed only then.
     */
    synchronized void startRtsp()
    {
        if (isRtspUse() && !this.rtspRunning && Build.VERSION.SDK_INT >= 16
                && this.currentFormat != null && this.configured) {
            this.rtspServer = new RtspStreamer();
            boolean ret = false;
            try {
                this.rtspServer.setAudioEnabled(this.rtspSoundUse);
                this.rtspServer.setBitrate(this.rtspBitrate);
                this.rtspServer.setPort(this.rtspPort);
                ret = this.rtspServer.start(this.appContext, this.currentFormat,
                                            this.previewWidth, this.previewHeight, this.encodeWidth);
            } catch (Exception e) {
            }
            if (ret) {
                this.rtspRunning = true;
            }
        }
    }

    /**
     * Synchronized with startRtsp, so a stop cannot interleave with a start; it does nothing
     * unless a server is running.
     */
    synchronized void stopRtsp()
    {
        if (this.rtspRunning) {
            this.rtspServer.stop();
            this.rtspServer = null;
            this.rtspRunning = false;
        }
    }
    
    /**
     * Owlift frames are rendered by owliftSettings into encode-size output; frames from other
     * cameras are returned unchanged.
     */
    private byte[] processFrame(byte[] buf)
    {
        byte[] ret = buf;
        if (isOwliftProduct() && buf != null) {
            ret = this.owliftSettings.processFrame(
                ret,
                this.getFrameWidth(), this.getFrameHeight(),
                this.encodeWidth, this.encodeHeight);
        }
        return ret;
    }

    public File getPictureFile()
    {
        return this.lastPictureFile;
    }

    /* Module for Save Picture on SD card */
    private boolean  takePicturePending = false;
    /**
     * The file written by the last successful savePicture; null after a failure.
     */
    private File lastPictureFile = null;
    /**
     * takePicture marks a caller-driven capture whose file name and directory may be set; outside
     * it those setters are ignored.
     */
    private boolean  takePicture = false;
    private String   pictureFileName = null;
    private String   saveDirectory = UsbCameraController.DEFAULT_SAVE_DIR;

    boolean isPictureTaking()
    {
        return takePicture;
    }

    /**
     * Used to take picture
     */
    void setTakePicture(boolean value)
    {
        takePicture = value;
    }

    /**
     * Ignored unless takePicture mode is on.
     */
    void setPictureFileName(String fileName)
    {
        if (takePicture == true) {
            pictureFileName = fileName;
        }
    }

    /**
     * Used to take picture
     */
    void setPictureDirectory(String fileDir)
    {
        if (takePicture == true) {
            this.setPictureDirectoryField(fileDir);
        }
    }
    
    /**
     * Used to take picture
     */
    private void setPictureDirectoryField(String fileDir)
    {
        saveDirectory = fileDir;
    }

    /**
     * Used to take picture
     */
    void resetPictureDirectory()
    {
        this.setPictureDirectory(UsbCameraController.DEFAULT_SAVE_DIR);
    }

    /**
     * Follows the recording directory unless takePicture mode has set another one.
     */
    public String getPictureDirectory()
    {
        return saveDirectory;
    }

    /**
     * The pause flag flips right after execute, and StopTask.onPostExecute runs later on the UI
     * thread, so it sees the new state.
     */
    void startStopTask()
    {
        this.stopTask = new StopTask();
        this.stopTask.execute();
        this.setFlag(FLAG_STREAM_PAUSED, !this.isStreamPaused());
    }
    
    /**
     * In takePicture mode a given name is used and an existing file with that name is deleted
     * first; otherwise the first unused timestamped name from "usbcamera" plus stamp through the
     * "(999)" suffix is taken. It returns null, after a toast, when no file can be chosen or the
     * directory cannot be made.
     */
    private File createPictureFile(String saveDir)
        throws FileNotFoundException
    {
        File file = null;
        File dir = new File(saveDir);
        boolean ret = true;
        if (!dir.exists()) {
            ret = dir.mkdirs();
        }
        if (ret && dir.isDirectory()) {
            int i = 0;
            String filename = null;
            if (takePicture == true &&
                    pictureFileName != null && pictureFileName.length() > 0) {
                filename = pictureFileName;
                File saveFile = new File(saveDir + "/" + filename);
                if (saveFile.exists()) {
                    boolean isSuccess = saveFile.delete();
                    if (isSuccess == false) {
                        showMessage(R.string.fail_create_file_for_takepicture,
                                Toast.LENGTH_SHORT);
                        return file;
                    }
                }
            }
            if (filename == null) {
                for (i = 0;i < 1000; i++) {
                    filename = UsbCameraController.buildFileName(i, "usbcamera") + ".jpg";
                    File saveFile = new File(saveDir + "/" + filename);
                    if (!saveFile.exists()) {
                        break;
                    }
                    filename = null;
                }
            }
            if (filename == null) {
                showMessage(R.string.fail_create_file_for_takepicture, Toast.LENGTH_SHORT);
            } else {
                file = new File(dir.getPath(), filename);
            }
        } else {
            showMessage(R.string.fail_save_directory, Toast.LENGTH_SHORT);
        }
        return file;
    }
    
    boolean isUseDelay() {
        return this.useDelay;
    }

    void setUseDelay(boolean useDelay) {
        this.useDelay = useDelay;
    }
    
    /**
     * Free kilobytes are available blocks times block size divided by 1024. For example, 2000
     * blocks of 4096 bytes give 8000 KB, which is under 10000, so recording is refused.
     */
    boolean hasEnoughStorage() {
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        @SuppressWarnings("deprecation")
        long kb = sf.getAvailableBlocks() * (sf.getBlockSize() / 1024);
        if (kb < MIN_FREE_KB) {
            logDebug("capacity " + kb);
            return false;
        }
        return true;
    }
    
    /**
     * Returns at most one device: in Owlift mode the first with a supported product ID and
     * OWLIFT_VENDOR_ID, otherwise the first with device class USB_CLASS_MISC (239) and subclass 2.
     */
    public static List<UsbDevice> listUsbDevices(Context ctxt)
    {
      ArrayList<UsbDevice> arraylist = new ArrayList<UsbDevice>();
      if (ctxt != null) {
        UsbManager usbMgr = (UsbManager) ctxt.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> hashmap = usbMgr.getDeviceList();
        // Iteration follows the device map's order, so "first" means the first match in that
        // order.
        for (Iterator<String> iterator = hashmap.keySet().iterator(); iterator.hasNext();) {
            UsbDevice usbdevice = hashmap.get(iterator.next());
            if (UsbCameraController.isOwliftMode()) {
                if (UsbCameraController.isSupportedOwliftPid(usbdevice.getProductId()) && 
                    usbdevice.getVendorId() == OWLIFT_VENDOR_ID) {
                    arraylist.add(usbdevice);
                    break;
                }
            } else if (usbdevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC && usbdevice.getDeviceSubclass() == 2) {
                arraylist.add(usbdevice);
                break;
            }
        }
      }
      return arraylist;
    }
    
    boolean hasAudioDevice()
    {
        return this.uacFunction != null;
    }

    boolean hasHostMic()
    {
        return this.hostMic != null;
    }

    boolean isVarcamUse()
    {
        return varcamUse;
    }

    void setVarcamUse(boolean isUse)
    {
        this.varcamUse = isUse;
    }

    boolean isRtspUse()
    {
        return this.rtspUse;
    }

    void setRtspUse(boolean use)
    {
        this.rtspUse = use;
    }

    boolean isRtspSoundUse()
    {
        return this.rtspSoundUse;
    }

    void setRtspSoundUse(boolean use)
    {
        this.rtspSoundUse = use;
    }

    int getRtspBitrate()
    {
        return this.rtspBitrate;
    }

    void setRtspBitrate(int bitrate)
    {
        this.rtspBitrate = bitrate;
    }

    int getRtspPort()
    {
        return this.rtspPort;
    }

    void setRtspPort(int port)
    {
        this.rtspPort = port;
    }

    boolean isLiveServerEnabled()
    {
        return this.liveServerEnabled;
    }

    /**
     * True while a live server is enabled or RTSP is running.
     */
    boolean isStreamingOut()
    {
        return isLiveServerEnabled() || this.rtspRunning;
    }

    String getServerAddress()
    {
        return this.serverAddress;
    }

    public void setStreamFrameRate(int fr)
    {
        this.streamFrameRate = fr;
    }

    public int getStreamFrameRate()
    {
        return this.streamFrameRate;
    }

    public void setFrameRateOverride(int fr)
    {
        this.frameRateOverride = fr;
    }

    /**
     * Uses the camcorder source when no attached USB device has an audio-class interface (class 1)
     * and the other source when one does. A start failure retries once with the camcorder source,
     * and a second failure is reported and leaves hostMic null. On success hostMic also becomes
     * audioConfig.
     */
    void openHostMic()
    {
        CodecErrorCallback codecCallback = new CodecErrorCallback();
        boolean error = false;
        try {
            this.hostMic = new UsbAudioRecorder();
            UsbManager manager = (UsbManager) this.appContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> devMap = manager.getDeviceList();
            Iterator<String> ite = devMap.keySet().iterator();
            boolean hasAudioClass = false;
            while (ite.hasNext()) {
                UsbDevice dev = devMap.get(ite.next());
                for (int i = 0; i < dev.getInterfaceCount(); i++) {
                    UsbInterface itf = dev.getInterface(i);
                    // USB audio class
                    if (itf.getInterfaceClass() == 1) {
                        hasAudioClass = true;
                        break;
                    }
                }
                if (hasAudioClass) {
                    break;
                }
            }
            if (!hasAudioClass) {
                this.hostMic.setCamcorderSource(true);
            } else {
                this.hostMic.setCamcorderSource(false);
            }
            this.hostMic.start(this.sampleRate, 2, 2, codecCallback);
        } catch (UsbException ex) {
            this.hostMic.setCamcorderSource(true);
            try {
                this.hostMic.start(this.sampleRate, 2, 2, codecCallback);
            } catch (UsbException e2) {
                reportError(e2);
                error = true;
            }
        }
        if (error) {
            if (this.hostMic != null) {
                this.hostMic.stop();
            }
            this.hostMic = null;
        } else {
            this.audioConfig = this.hostMic;
        }
    }

    /**
     * Stopping and clearing is skipped when no host microphone is open.
     */
    void closeHostMic()
    {
        if (this.hostMic != null) {
            this.hostMic.stop();
            this.hostMic = null;
        }
    }

    /**
     * Uses the given context, or the attached one when it is null; one specific package name gets
     * the other title, and every other package gets the trial title.
     */
    int getTitleId(Context ctx)
    {
        boolean isBigc = false;
        Context c = ctx;
        if (c == null) {
            c = this.appContext;
        }
        if (c != null && c.getPackageName().equals("telvezo.bigc.usbcamera")) {
            isBigc = true;
        }
        int titleId;
        if (isBigc) {
            titleId = R.string.title_bigc;
        } else {
            titleId = R.string.title_trial;
        }
        return titleId;
    }

    /**
     * Passes the billing state to every slot of the device array.
     */
    void setBilling(boolean isBilling)
    {
        if (this.usbDevices != null) {
            for (int i = 0; i < this.usbDevices.length; i++) {
                UsbHelper.setBillingEnabled(this.usbDevices[i], isBilling);
                logDebug("Main app setBilling " + isBilling);
            }
        }
    }

    /**
     * A regular purchase records the current time under REGULAR_KEY, and an insert failure is only
     * logged. Otherwise the stored expiry time decides: a time in the future counts as regular.
     * trialUser is the opposite of the result, and the state is pushed to the open devices.
     */
    void checkRegularUser(boolean regular)
    {
        if (this.registrationDb == null) {
            this.registrationDb = new RegistrationDb(this.appContext);
        }
        if (regular) {
            if (!this.registrationDb.insert(REGULAR_KEY, System.currentTimeMillis())) {
                logDebug("insert error.");
            }
        } else {
            long exptime = this.registrationDb.getExpireTime(REGULAR_KEY);
            if (exptime > System.currentTimeMillis()) {
                regular = true;
            }
        }
        this.regularUser = regular;
        logDebug("User is " + (this.regularUser ? "regular" : "NOT regular"));
        if (this.regularUser) {
            this.trialUser = false;
        } else {
            this.trialUser = true;
        }
        setBilling(this.regularUser);
    }

    boolean isRegularUser()
    {
        return this.regularUser;
    }

    void setCheckPurchase(boolean checkPurchase)
    {
        this.checkPurchase = checkPurchase;
    }

    boolean isCheckPurchase()
    {
        return this.checkPurchase;
    }

    boolean isTrialUser()
    {
        return this.trialUser;
    }

}
