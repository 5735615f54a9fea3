package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import telvezo.app.usbcamera.db.DbHelper;
import telvezo.app.usbcamera.dialog.AppDialog;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbException;
import telvezo.usb.UvcCamera;

import java.io.File;
import java.util.Locale;

/**
 * Hosts the camera preview and routes options-menu, gesture and dialog events to the shared
 * UsbCameraController.
 */
public class MainActivity extends Activity 
						implements Handler.Callback,
						ScaleGestureDetector.OnScaleGestureListener,
						View.OnClickListener,
						View.OnTouchListener,
						CameraCallback,
						DialogListener {
    private static final String PICTURE_FILE_DIR_KEY = "PICTURE_FILE_DIR";
    private static final String TOAST_PARAMETER_KEY = "TOAST_PARAMETER_1";
    
    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;
    private static final int MODE_AUTO = 2;
    
    private static final int MODE_OFF2 = 0;
    private static final int MODE_ON2 = 1;
    private static final int MODE_AUTO2 = 2;
    private static final int DIALOG_WIDTH_LARGE = 200;
    private static final int DIALOG_WIDTH_SMALL = 50;
    private static final int DIALOG_HEIGHT_LARGE = 200;
    private static final int DIALOG_HEIGHT_SMALL = 50;
    public static final int CAMERA_MODE_5 = 5;
    private static final String NEXUS7_MODEL = "Nexus 7";
    private static final String BUILD_TAG_DEB = "deb";
    private OverlayView previewView;
    private GLView glView;
    private boolean isPreviewing;
    private AppDialog owliftDialog;
    private AppDialog owliftMarkerDialog;
    
    private UsbCameraController cameraController = UsbCameraController.getInstance();
    private boolean cameraOverlayEnabled = true;
    private boolean busy = false;
    private ProgressDialog progressDialog = null;
    private TransparentMenu transparentMenu = null;
    private MessageDialogFragment aboutDialog = null;
    private DbHelper dbHelper = new DbHelper(this);
    private boolean cameraSwitchable = true;
    private boolean active = true;
    
    private AppDialog activeDialog2 = null;
    
    private AppDialog rtspDialog = null;

    
    /**
     * Restarts the USB stream. It runs on a worker thread after a format change.
     */
    private class DeferredAction implements Runnable {
		@Override
		public void run() {
			startUsbStream();
		}
    }

    // Redraws the preview overlay once a second while the first camera is running
    class PreviewRefreshThread extends Thread{
    	private boolean stopRequested;

    	public PreviewRefreshThread() {
    	}

		@Override
		public void run() {
			// The loop ends when stopRequested is set or when the thread is interrupted during its
			// sleep.
			while(!stopRequested) {
				UvcCamera uvcCamera = null;
				UvcCamera[] functions = cameraController.getFunctions();
				// A null or empty function list skips the redraw for this tick.
				if(functions != null && functions.length > 0) {
					uvcCamera = functions[0];
				}
				if(uvcCamera != null && uvcCamera.isRunning() && isPreviewing) {
					// invalidate must run on the UI thread, so it is posted through uiHandler.
					uiHandler.post(new Runnable(){
						@Override
						public void run() {
							previewView.invalidate();
						}
					});
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
    	
    }
    
    private void showAboutItem(Menu m) {
    	MenuItem aboutMi = m.findItem(R.id.menu_about);
    	aboutMi.setVisible(true);
    }

    private boolean isCapturing() {
    	return cameraController.isStreamPaused() || cameraController.isPreviewMode();
    }
    
    private boolean isStreaming() {
    	return cameraController.isStereoCamera() || cameraController.isFrameSkipping();
    }
    
    /**
     * All seven format items are hidden first, so at most one is visible afterwards.
     */
    private void setVisibleFormatItem(Menu menu, int visibleId) {
        MenuItem item = menu.findItem(R.id.menu_mjpeg_vga2);

    	item.setVisible(false);
        item = menu.findItem(R.id.menu_mjpeg_vga3);
    	item.setVisible(false);
        item = menu.findItem(R.id.menu_mjpeg_vga4);
    	item.setVisible(false);
        item = menu.findItem(R.id.menu_mjpeg_hd2);
    	item.setVisible(false);
        item = menu.findItem(R.id.menu_mjpeg_hd3);
    	item.setVisible(false);
        item = menu.findItem(R.id.menu_uncomp_vga);
    	item.setVisible(false);
        item = menu.findItem(R.id.menu_uncomp_hd);
    	item.setVisible(false);
        
        // A visibleId of 0 leaves every format item hidden.
        if(visibleId != 0) {
	    	item = menu.findItem(visibleId);
	    	item.setVisible(true);
    	}
    }
    
    private boolean finishPending = false;
    private boolean menuPrepared = false;

    private void startUsbStream() {
		cameraController.beginStart(true);
    }
    
    private void applyCameraSettings() throws UsbException {
		// The settings dialog opens only while finishPending is set. Otherwise the item does
		// nothing.
		if(finishPending) {
			showCameraSettingsDialog();
		}
    }
		
    private void openRecordSettings() {
    	showRecordDialog();
    }
    
    private void openSoundSettings() {
    	showVolumeDialog();
    }

    private void showOtherSettingsDialog() {
        AppDialog.Builder dialogBuilder = new AppDialog.Builder();
        dialogBuilder.setLayout(R.layout.other);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setButtonsVisible(true);
        dialogBuilder.setCanceledOnTouchOutside(false);
        activeDialog2 = dialogBuilder.build();
        activeDialog2.show(getFragmentManager(), "other");
    }

    private void showOwliftDialog() {
        AppDialog.Builder dialogBuilder = new AppDialog.Builder();
        dialogBuilder.setLayout(R.layout.owlift);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setButtonsVisible(false);
        dialogBuilder.setCanceledOnTouchOutside(false);
        owliftDialog = dialogBuilder.build();
        owliftDialog.show(getFragmentManager(), "owlift");
    }
    
    private void showOwliftMarkerDialog() {
        AppDialog.Builder dialogBuilder = new AppDialog.Builder();
        dialogBuilder.setLayout(R.layout.owlift_marker);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setButtonsVisible(false);
        dialogBuilder.setCanceledOnTouchOutside(false);
        owliftMarkerDialog = dialogBuilder.build();
        owliftMarkerDialog.show(getFragmentManager(), "owlift_marker_settings");
    }
    
    private void showRtspDialog() {
        AppDialog.Builder dialogBuilder = new AppDialog.Builder();
        dialogBuilder.setLayout(R.layout.rtsp);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setButtonsVisible(true);
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.setPositiveText(R.string.save);
        dialogBuilder.setNegativeText(R.string.close);
        rtspDialog = dialogBuilder.build();
        rtspDialog.show(getFragmentManager(), "rtsp");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	try {
		    if (R.id.menu_appstop == itemId) {
		        finish();
		        return true;
		    } else if ((R.id.menu_mjpeg_vga2 == itemId)
		    		|| (R.id.menu_mjpeg_vga3 == itemId)
		    		|| (R.id.menu_mjpeg_vga4 == itemId)
		    		|| (R.id.menu_mjpeg_hd2 == itemId)
		    		|| (R.id.menu_mjpeg_hd3 == itemId)
		    		|| (R.id.menu_uncomp_vga == itemId)
		    		|| (R.id.menu_uncomp_hd == itemId)
		    ) {
		    	// Any running recording is stopped before the new format id is stored and saved.
		    	stopRecordingWithMessage();
		        cameraController.setFormatId(item.getItemId());
		        cameraController.saveSettings();
		        // The stream restart runs through DeferredAction on a new thread, so beginStart is
		        // not called on the UI thread.
		        new Thread(new DeferredAction()).start();
		        return true;
		    }  else if(R.id.menu_about == itemId) {
		    	Bundle args = new Bundle();
		    	aboutDialog = new MessageDialogFragment();
		    	aboutDialog.setContext(this);
		    	aboutDialog.setShowLicense(isMenuItemVisible(R.id.text_license));
		    	
	    		args.putInt("DIALOG_ID_KEY", 1);
	    		PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
	    		StringBuilder dlgMsg = new StringBuilder();
	    		dlgMsg.append("Version ");
		    	dlgMsg.append(pinfo.versionName);
		    	if(cameraController.isOwliftDevice()) {
		    		int firmVer = cameraController.getOwliftDisplayType();
		    		dlgMsg.append("\nFirmware Version: ");
		    		// Zero or a negative value means no firmware version is reported, so "-" is
		    		// shown instead.
		    		if(firmVer <= 0) {
		    			dlgMsg.append("-");
		    		} else {
		    			// upper byte is the major version, lower byte the minor version
		    			int major = (0xff00 & firmVer) >> 8;
		    			int minor = (0xff & firmVer);
		    			String firmwareLabel = String.format(Locale.JAPAN, "%d.%d", major, minor);
		    			dlgMsg.append(firmwareLabel);
		    		}
		    		String serial = cameraController.getOwliftTempLabel();
		    		// The serial line is left out entirely when no label is available.
		    		if(serial != null) {
		    			dlgMsg.append("\nDevice Serial ").append(serial);
		    		}
		    	}
		    	args.putString("DIALOG_MSG_KEY", dlgMsg.toString());
		
		    	aboutDialog.setArguments(args);
		        aboutDialog.show(getFragmentManager(), "about");
		        
		        return true;
		    } else if(R.id.menu_about_elecom == itemId) {
		    	return true;
		    } else if(R.id.menu_about_speccomputer == itemId) {
		    	return true;
		    } else if (R.id.menu_video == itemId) {
		    	return toggleVideoRecording(item);
		    } else if(R.id.menu_take_picture == itemId) {
	    		cameraController.takePictureNow();
	    		return true;
		    } else if (R.id.menu_camerasettings == itemId) {
		    	applyCameraSettings();
		        return true;
		    } else if (R.id.menu_soundsettings == itemId) {
		    	openSoundSettings();
		    } else if (R.id.menu_recordsettings == itemId) {
		    	openRecordSettings();
		    } else if (R.id.menu_fliplr == itemId) {
		    	// Flipping happens only while finishPending is set. Each axis toggles only if its
		    	// setting is enabled, and the alert appears when neither is enabled.
		    	if(finishPending){
		    		boolean flipWorks = false;
		    		if(cameraController.isFlipLRSetting()) {
		    			cameraController.setFlipLR(!cameraController.isFlipLR());
		    			flipWorks = true;
		    		}
		    		if(cameraController.isFlipUDSetting()) {
		    			cameraController.setFlipUD(!cameraController.isFlipUD());
		    			flipWorks = true;
		    		}
		    		if(!flipWorks) {
		    			String message = getString(R.string.flip_alert_message);
		        		showAlertDialog(message);
		    		}
		    	}
		        return true;
		    } else if (R.id.menu_othersettings == itemId || R.id.menu_othersettings_icon == itemId) {
		    	showOtherSettingsDialog();
		    } else if (R.id.menu_owliftsettings == itemId || R.id.menu_owliftsettings_icon == itemId) {
		    	showOwliftDialog();
		    } else if (R.id.menu_owlift_marker_settings == itemId) {
		    	showOwliftMarkerDialog();
    		} else if(R.id.menu_delay == itemId) {
    			startDelayTimer(item);
		    } else if(R.id.menu_filelist == itemId) {
		    	openSaveFileList();
		    } else if(R.id.menu_fullscreen == itemId) {
				setFullscreen(true);
		    } else if(R.id.menu_dualscreen == itemId) {
				// Dual screen needs payload priority 2 together with an MJPEG payload. Anything
				// else shows the format alert.
				if(cameraController.getPayloadPriority() == 2 && cameraController.getCurrentFormat().toFrameFormat() == UvcCamera.PayloadType.MJPEG) {
					startRecordWithProgress();
				} else {
					String message = getString(R.string.dual_alert_format);
		       		showAlertDialog(message);
				}
			} else if(R.id.menu_switchcamera == itemId) {
				startStreamWithProgress();
			} else if(R.id.menu_billing_regular == itemId) {
		    	reportUsage();
	    	} else if(R.id.menu_live_on == itemId) {
	    		if(cameraController.isVarcamUse()) {
	    			tryStartVarCam();
	    		} else if(cameraController.isRtspUse()) {
	    			startNetworkLive();
	    		} else {
	    			String message = getString(R.string.network_alert_use);
		       		showAlertDialog(message);
	    		}
	    	} else if(R.id.menu_live_off == itemId) {
	    		if(cameraController.isVarcamUse()) {
	    			cameraController.disconnectLiveServer();
	    		} else if(cameraController.isRtspUse()) {
	    			cameraController.stopRtsp();
	    			updateMenuItems();
	    		}
	    	} else if(R.id.menu_op_autofocus == itemId) {
	    		cameraController.sendExtensionRequest();
	    	} else if(R.id.menu_conversiongain == itemId) {
	    		// Toggles the value: 1 becomes 0, and any other value becomes 1.
	    		int conversionGain = cameraController.getDeviceSetting() == 1 ? 0 : 1; 
	    		cameraController.setDeviceSetting(conversionGain);
	    	} else if(R.id.menu_rtspsettings == itemId) {
	    		showRtspDialog();
	    	}
    	} catch(Exception e) {
    		onError(e);
    		UsbCameraController.logDebugException("error at setting up usb device", e);
    		return false;
    	}
	    
        // Branches that do not return true, such as sound, record, other settings or live on/off,
        // fall through to here.
        return super.onOptionsItemSelected(item);
    }

    private void startNetworkLive() {
		cameraController.startRtsp();
		updateMenuItems();
    }
    
    private void tryStartVarCam() {
		int curFormat = cameraController.getFormatId();
		boolean formatSupported;
		// Only the three MJPEG VGA format ids can qualify for VarCam live. They also need an MJPEG
		// payload.
		if(R.id.menu_mjpeg_vga2 == curFormat
				|| R.id.menu_mjpeg_vga3 == curFormat
				|| R.id.menu_mjpeg_vga4 == curFormat) {
			formatSupported = cameraController.getCurrentFormat().toFrameFormat() == UvcCamera.PayloadType.MJPEG;
		} else {
			formatSupported = false;
		}
		boolean canLive = isCameraReady()
				&& cameraController.isVarcamUse()
				&& !cameraController.isLiveServerEnabled()
				&& !cameraController.isRecording()
				&& !isStreaming()
				&& formatSupported
				&& !isLiteBuild();
        		
        if(canLive) {
			startVarCam();
        } else {
        	if(!cameraController.isVarcamUse()) {
        		String message = getString(R.string.varcam_alert_use);
        		showAlertDialog(message);
        	} else if(!formatSupported) {
        		String message = getString(R.string.varcam_alert_format);
        		showAlertDialog(message);
        	}
        }
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
    	// updateMenuItems runs at most once per prepared menu. The flag is cleared once it has
    	// run.
    	if(menuPrepared) {
    		updateMenuItems();
    		menuPrepared = false;
    	}
    }

    private void openSaveFileList() {
    	
    	File dir = new File(cameraController.getRecordDirectory());
    	boolean exist = false;
    	if (dir.exists() && dir.isDirectory()) {
    		
    		File[] files = dir.listFiles();
    		
    		// listFiles returns null when the directory cannot be read, and that counts as no
    		// files.
    		int numFiles = files != null ? files.length : 0;
    		
    		for (int i = 0; i < numFiles; i++) {
    			
    			String fileName = files[i].getName();
    			// Names are upper-cased so extension matching ignores case. contains() also
    			// matches ".JPG" or ".MP4" anywhere in the name.
    			fileName = fileName.toUpperCase(Locale.getDefault());
    			
    	        if (fileName.contains(".JPG") || fileName.contains(".MP4")) {
    				exist = true;
    				break;
    	        }
    		}
    		
    	} 
    	// A missing directory, or one with no matching file, shows a toast and does not open the
    	// file list.
    	if (exist == false) {
    		showToast(R.string.no_files, 0);
    	} else {
        	Intent intent = new Intent(this, SaveFileListActivity.class);
        	startActivity(intent);
    	}

    }
    
    private boolean startDelayTimer(MenuItem item) {
    	// A delay run may not start while recording. The exception is caught by
    	// onOptionsItemSelected.
    	if(cameraController.isRecording()) {
    		throw new IllegalStateException();
    	}
    	
    	// The order is: set preview mode, show the spinner, cancel any pending start task, clear
    	// the GL layout, then run the stop task.
    	cameraController.setPreviewMode(true);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_moment));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		cameraController.cancelStartTask();
		glView.updateLayout(null);
		cameraController.startStopTask();
    	// The icon is read from the paused state after startStopTask has run.
    	if(!cameraController.isStreamPaused()) {
			Resources res = getResources();
			item.setIcon(res.getDrawable(R.drawable.ic_menu_delay_start));
    	} else {
			Resources res = getResources();
			item.setIcon(res.getDrawable(R.drawable.ic_menu_stop));
    	}
		updateMenuItems();
		refreshTitle(cameraController.isStreamPaused());
		return true;
   }
    
    private boolean toggleVideoRecording(MenuItem item) throws UsbException {
    	if (! cameraController.isRecording()) {
    		cameraController.startRecording();
    		// startRecording can return without starting. In that case the icon and menu stay
    		// unchanged and false is returned.
    		if(!cameraController.isRecording()) {
    	    	return false;
    		}
			Resources res = getResources();
			item.setIcon(res.getDrawable(R.drawable.ic_menu_stop));
    	} else {
    		stopRecordingWithMessage();
			Resources res = getResources();
			item.setIcon(res.getDrawable(R.drawable.ic_menu_video_start));
    	}
    	updateMenuItems();
    	return true;
    }
}
