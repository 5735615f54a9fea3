package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import telvezo.app.usbcamera.dialog.AppDialog;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.db.DbHelper;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbCameraManager;
import telvezo.usb.UvcCamera;

public class MainActivity extends Activity implements Handler.Callback, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, CameraCallback, DialogListener {

	private static final String takePictureFinishAction="TAKEPICTURE_FINISH";
	public static final int CAMERA_MODE_5 = 5;
	static final String APP_PACKAGE = "telvezo.bigc.usbcamera";
	
	private static final boolean ENABLE_BILLING=false; 
	
	private OverlayView previewView;
	private GLView glView;
	private FrameLayout rootLayout;
	private PreviewRefreshThread refreshThread;
	private boolean isPreviewing;
	private ImageView liveImage;
	private ImageView liveImageAlt;
	private Handler messageHandler;
	private MediaPlayer mediaPlayer;
	private String loginId;
	private String loginPassword;
	
	private UsbCameraController cameraController = UsbCameraController.getInstance();
	private Handler uiHandler = new Handler();
	private boolean busy=false;
	private ProgressDialog progressDialog = null;
	private TransparentMenu transparentMenu=null;
	private MenuItem menuItemFlash=null;
	private MenuItem menuItem=null;
	private MenuItem menuItemCamera=null;
	private MenuItem menuItemFour=null;
	private boolean enabled=true;
	private AppDialog camTermDialog = null;
	
	private AppDialog activeDialog=null;
	private int countdownRemaining=0;
	private DbHelper dbHelper=new DbHelper(this);
	private AppDialog activeDialog2=null;
	private MenuItem delayMenuItem=null;
	private AppDialog errorDialog=null;
	private AppDialog recordDialog=null;
	private AppDialog dirDialog=null;
	private String lastMessage=null;
	
	private AppDialog newDirDialog=null;
	

	private void updateMenuItems(){
		if( menuItemFlash!=null ){
			menuItemFlash.setVisible( isMenuItemVisible(R.id.menu_video));
			int icon=R.drawable.ic_menu_video_start;
			// The video item shows the stop icon while recording and the start icon otherwise.
			if( cameraController.isRecording() ){
				icon=R.drawable.ic_menu_stop;
			}
			menuItemFlash.setIcon(getResources().getDrawable(icon));
		}
		if( menuItem!=null ){
			menuItem.setVisible( isMenuItemVisible(R.id.menu_take_picture));
		}
		if( delayMenuItem!=null ){
			delayMenuItem.setVisible( isMenuItemVisible(R.id.menu_delay));
		}
		// The fourth item is updated only when no camera item exists.
		if( menuItemCamera!=null ){
			menuItemCamera.setVisible( isMenuItemVisible(R.id.menu_othersettings_icon));
		}else if (menuItemFour!=null ){
			menuItemFour.setVisible( isMenuItemVisible(R.id.menu_owliftsettings_icon));
		}
		if( transparentMenu!=null ){
			transparentMenu.drawMenu();
		}
	}

	private Dialog createCenteredDialog( final int layoutId ){
		final Dialog dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
		params.gravity=Gravity.RIGHT;
		// Clearing FLAG_DIM_BEHIND keeps the view behind the dialog undimmed.
		params.flags&=~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		return dialog;
	}
	
	private void showLiveModeDialog() {
		final Dialog dialog=createCenteredDialog(R.layout.livemode);
		final EditText etServerAddr=(EditText)dialog.findViewById(R.id.editText_live_serveraddr);
		// This address is offered when the controller has none stored.
		etServerAddr.setText( cameraController.getServerAddress()==null? "192.168.0.1":cameraController.getServerAddress());
		final Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final Button btnOk = (Button) dialog.findViewById(R.id.button_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The server flag is cleared before each start attempt; on failure the dialog
				// stays open so the address can be corrected.
				cameraController.clearLiveServerFlag();
				String serverAddr=etServerAddr.getText().toString();
				int camId=0;
				try {
					cameraController.startLiveServer( serverAddr, camId );
					dialog.dismiss();
				} catch (Exception e) {
					onError(e);
				}
			}
		});
		dialog.show();
	}

	
	
	
	private void sendStatusMessage() {
		if( messageHandler!=null ){
			messageHandler.sendMessage(Message.obtain(null, 4));
		}
	}
	
	
	private void playAudioAsync() {
		// Playback starts on its own thread so the caller does not wait on the player.
		Thread t=new Thread(){
			public void run() {
				if( mediaPlayer!=null ){
					mediaPlayer.start();
				}
			}
		};
		t.start();
	}

	private void releaseMediaPlayer() {
		if( mediaPlayer!=null ){
			mediaPlayer.release();
			// Clearing the field makes a second call do nothing, and makes playAudioAsync skip
			// playback.
			mediaPlayer=null;
		}
	}

	private void stopRecordingWithMessage() {
		stopRecording(R.string.stop_recording);
	}

	private void stopRecording( int messageId ) {
		if( cameraController.isRecording() ){
			cameraController.stopRecording();
			// A message id of 0 stops the recording without a toast.
			if( messageId!=0 ){
				showToast(messageId, 0);
			}
		}
	}

	private void showLogin() {
		showLoginDialog(0);
	}

	private void onLoginFailed() {
		// Re-prompt for login a limited number of times, then only report the error
		if( countdownRemaining>2 ){
			showToast(R.string.login_error, 0);
		}else{
			showLoginDialog(R.string.login_error_message);
			// The count starts at 0, so the dialog reappears after each of the first three
			// failures and later failures only show a toast.
			countdownRemaining++;
		}
	}

	private void showLoginDialog( int message ) {
		AppDialog.Builder builder=new AppDialog.Builder();
		builder.setLayout(R.layout.login);
		builder.setTitle(R.string.login);
		if( message!=0 ){
			builder.setMessage(message);
		}
		// The login dialog cannot be cancelled, so it closes only through the login button.
		builder.setCancelable(false);
		builder.setPositiveText(R.string.login);
		activeDialog=builder.build();
		activeDialog.show(getFragmentManager(), "login");
	}

	private void showCameraSettingsDialog() {
		AppDialog.Builder builder=new AppDialog.Builder();
		builder.setLayout(R.layout.camterm);
		builder.setFullWidth(false);
		builder.setCancelable(false);
		builder.setTransparent(false);
		camTermDialog=builder.build();
		camTermDialog.show(getFragmentManager(), "cameraSettings");
	}

	private void showVolumeDialog() {
		AppDialog.Builder builder=new AppDialog.Builder();
		builder.setLayout(R.layout.volume);
		builder.setFullWidth(true);
		builder.setCancelable(false);
		builder.setTransparent(false);
		builder.setPositiveText(R.string.close);
		errorDialog=builder.build();
		errorDialog.show(getFragmentManager(), "volume" );
	}
	
	private void showRecordDialog(){
		AppDialog.Builder builder = new AppDialog.Builder();
		builder.setLayout(R.layout.record);
		builder.setFullWidth(true);
		builder.setCancelable(true);
		builder.setTransparent(false);
		builder.setPositiveText(R.string.save);
		builder.setNegativeText(R.string.close);
		recordDialog=builder.build();
		recordDialog.show(getFragmentManager(), "record");
	}


	private void showDirSelectDialog() {
		AppDialog.Builder builder=new AppDialog.Builder();
		builder.setLayout(R.layout.dirselect);
		builder.setFullWidth(false);
		builder.setCancelable(true);
		builder.setTransparent(true);
		builder.setNegativeText(R.string.cancel);
		builder.setNeutralText(R.string.create_dir);
		// The path is seeded from the controller only the first time; after that, the value
		// already held is reused.
		if( lastMessage==null ){
			lastMessage = cameraController.getRecordDirectory();
		}
		builder.setInitialPath(lastMessage);
		dirDialog=builder.build();
		dirDialog.show(getFragmentManager(), "dirSelect");		
	}
	
	private void showNewDirDialog() {
		AppDialog.Builder builder=new AppDialog.Builder();
		builder.setLayout(R.layout.newdir);
		builder.setFullWidth(true);
		builder.setCancelable(true);
		builder.setTransparent(false);
		builder.setPositiveText(R.string.create );
		builder.setNegativeText(R.string.cancel );
		builder.setTitle( R.string.create_dir );
		newDirDialog=builder.build();
		newDirDialog.show(getFragmentManager(), "newDir");
	}

	private void handleLogin() {
		Dialog login=activeDialog.getDialog();
		EditText id=(EditText)login.findViewById(R.id.login_id);
		EditText passwd=(EditText)login.findViewById(R.id.login_passward);
		// An empty id or password counts as a failed attempt and uses up the same retry count.
		if( id!=null && passwd!=null && id.length()>0 && passwd.length()>0){
			CheckBox checkBox=(CheckBox)login.findViewById(R.id.login_checkbox);
			boolean checkedSave=false;
			if( checkBox!=null ){
				checkedSave=checkBox.isChecked();
			}
			String nameString=id.getText().toString();
			String passwdString=passwd.getText().toString();
			boolean loginCheck=cameraController.validateLogin(nameString, passwdString);
			if( loginCheck ){
				// Credentials are stored only after validation succeeds and the checkbox is
				// checked; without the checkbox nothing is stored.
				if( checkedSave ){
					dbHelper.saveCredentials(nameString, passwdString);
				}
				loginId=nameString;
				loginPassword=passwdString;
				setupDisplay();
			}else{
				onLoginFailed();
			}
		}else{
			onLoginFailed();
		}
	}

	private void applyOtherSettings() {
		Dialog otherSettings=activeDialog2.getDialog();
		CheckBox cbFlipLR=(CheckBox)otherSettings.findViewById(R.id.check_flip_h);
		CheckBox cbFlipUD=(CheckBox)otherSettings.findViewById(R.id.check_flip_v);
		cameraController.setFlips( cbFlipLR.isChecked(), cbFlipUD.isChecked() );
		CheckBox cbDelay=(CheckBox)otherSettings.findViewById(R.id.check_delay);
		boolean isUseDelay= cbDelay.isChecked();
		cameraController.setUseDelay( isUseDelay );
		if( isUseDelay ){
			SeekBar skDelay=(SeekBar)otherSettings.findViewById(R.id.seekBar_delay);
			// The seek bar starts at 0, so progress 0 means 1 second and progress 9 means 10
			// seconds.
			cameraController.setDelaySeconds(skDelay.getProgress()+1);
		}
		RadioGroup rgNetwork=(RadioGroup)otherSettings.findViewById(R.id.radio_networktype_group);
		RadioButton checkedNetwork=(RadioButton)otherSettings.findViewById(rgNetwork.getCheckedRadioButtonId() );
		// Both network types are cleared first so that at most one is on afterwards; with no radio
		// checked, both stay off.
		cameraController.setVarcamUse( false );
		cameraController.setRtspUse(false);
		if( checkedNetwork!=null ){
			if( checkedNetwork.getId()==R.id.radio_network_varcam ){
				cameraController.setVarcamUse( true );
			}else if( checkedNetwork.getId()==R.id.radio_network_rtsp ){
				cameraController.setRtspUse(true);
			}
		}
		EditText editFramerate=(EditText)otherSettings.findViewById(R.id.edit_framerate);
		String framerateString=editFramerate.getText().toString();
		// Non-numeric or empty input keeps 30, then the value is clamped: "45" becomes 30, while
		// "0" or "-3" become 5.
		int framerate=30;
		try {
			framerate=Integer.parseInt(framerateString);
		} catch (NumberFormatException ignore) {
		}
		if( framerate>30 ){
			framerate=30;
		}else if( framerate<=0 ){
			framerate=5;
		}
		boolean isChangeFormat=false;
		int currentFramerate = cameraController.getStreamFrameRate();
		// A new rate is applied only when it differs from the current one, and only then does it
		// count as a format change.
		if( currentFramerate!=framerate ){
			cameraController.setStreamFrameRate( framerate );
			isChangeFormat=true;
		}
		RadioGroup radioGroup=(RadioGroup)otherSettings.findViewById(R.id.radio_payloadtype_group);
		RadioButton radio=(RadioButton) otherSettings.findViewById( radioGroup.getCheckedRadioButtonId() );
		// Priority is 2 unless the uncompressed radio is checked, which gives 1.
		int payloadPriority=2;
		if( radio!=null ){
			if( radio.getId()==R.id.radio_payload_uncompress ){
				payloadPriority=1;
			}
		}
		cameraController.setPayloadPriority( payloadPriority );
		int menuId=0;
		// A format id is fetched only when the priority and the current VGA selection disagree;
		// menuId 0 means the format is left alone.
		if( payloadPriority==2 && !cameraController.isVgaFormatSelected() ){
			menuId=getHiddenMenuId();
		}else if( payloadPriority==1 && cameraController.isVgaFormatSelected() ){
			menuId=getHiddenMenuId();
		}
		if( menuId!=0 ){
			cameraController.setFormatId(menuId );
			isChangeFormat=true;
		}
		// The scan, stabilization and face detection controls are read only when one-push is
		// supported; otherwise the stored values stay unchanged.
		if( cameraController.isOnePushSupported() ){
			RadioGroup scanRangeGroup=(RadioGroup)otherSettings.findViewById(R.id.radio_group_scan_range);
			int scanRangeId=scanRangeGroup.getCheckedRadioButtonId();
			// Any checked id other than ent or macro, including none, maps to scan range 0.
			if (R.id.radio_scan_range_ent==scanRangeId) {
				cameraController.setFcbScanRange(1);
			} else if (R.id.radio_scan_range_macro==scanRangeId) {
				cameraController.setFcbScanRange(2);
			} else{
				cameraController.setFcbScanRange(0);
			}
			RadioGroup adjacentScanGroup=(RadioGroup)otherSettings.findViewById(R.id.radio_group_adjacent_scan);
			int adjacentScanId=adjacentScanGroup.getCheckedRadioButtonId();
			// Adjacent scan maps off to 0 and auto to 2, and anything else to 1.
			if (R.id.radio_adjacent_scan_off==adjacentScanId) {
				cameraController.setFcbAdjacentScan(0);
			} else if (R.id.radio_adjacent_scan_auto==adjacentScanId) {
				cameraController.setFcbAdjacentScan(2);
			} else{
				cameraController.setFcbAdjacentScan(1);
			}
			CheckBox stabilization=(CheckBox)otherSettings.findViewById(R.id.check_stabilization);
			boolean beforeStab = cameraController.isFcbStabilization();
			cameraController.setFcbStabilization(stabilization.isChecked());
			// Auto exposure follows stabilization, but only when the checkbox actually changed the
			// stabilization state.
			if( beforeStab!=cameraController.isFcbStabilization() ){
				cameraController.setAutoExposureEnabled( cameraController.isFcbStabilization() );
			}
			CheckBox faceDetection=(CheckBox)otherSettings.findViewById(R.id.check_face_detection);
			boolean beforeFace = cameraController.isFcbFaceDetection();
			cameraController.setFcbFaceDetection(faceDetection.isChecked());
			// Auto focus follows face detection, but only when the state actually changed.
			if( beforeFace!=cameraController.isFcbFaceDetection() ){
				cameraController.setAutoFocusEnabled( cameraController.isFcbFaceDetection() );
			}
			
		}
		cameraController.saveSettings();
		if( delayMenuItem!=null ){
			updateMenuItems();
		}
		// The wait dialog appears only after a frame rate or format change, not for flips, delay
		// or network type.
		if( isChangeFormat ){
			startWaitDialog();
		}
	}

	private void applyRecordSettings() {
		Dialog recordSettings=recordDialog.getDialog();
		RadioGroup group=(RadioGroup)recordSettings.findViewById(R.id.radio_rec_format_group);
		int checkedColorFormatId=group.getCheckedRadioButtonId();
		UsbCameraManager.ColorFormat colorFormat;
		if( R.id.radio_rec_format_yuv420p==checkedColorFormatId ){
			colorFormat=UsbCameraManager.ColorFormat.YUV420P;
		}else if( R.id.radio_rec_format_yvu420sp==checkedColorFormatId ){
			colorFormat=UsbCameraManager.ColorFormat.YVU420SP;
		}else{
			colorFormat=UsbCameraManager.ColorFormat.YUV420SP;
		}
		cameraController.setColorFormat(colorFormat);
		
		// Settings are written only when the chosen directory differs from the current one.
		if(! cameraController.getRecordDirectory().equals( lastMessage ) ){
			cameraController.setRecordDirectory( lastMessage );
			cameraController.saveSettings();
		}
	}

	private static class AlphanumericFilter implements InputFilter{
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			String string=source.toString();
			// One non-alphanumeric character rejects the whole inserted chunk, because returning
			// "" replaces it with nothing.
			if( !string.matches("^[a-zA-Z0-9]+$")){
				return "";
			}
			return source;
		}
	};
	
	/**
	 * Polls the first camera function once a second and redraws the preview only while it is open
	 * and previewing.
	 */
	class PreviewRefreshThread extends Thread{

		private boolean stopRequested=false;
		
		public PreviewRefreshThread() {
		}
		
		@Override
		public void run() {
			while( !stopRequested ){
				UvcCamera camera = null;
				UvcCamera[] functions = cameraController.getFunctions();
				if( functions!=null && functions.length>0 ){
					camera=functions[0];
				}
				if( camera!=null && camera.isOpen() && isPreviewing ){
					// View calls must run on the UI thread, so the redraw is posted to the handler
					// created with the activity.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							previewView.invalidate();
						}
					});
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Wraps startUsbStream so that it can be posted and run later.
	 */
	private class DeferredAction implements Runnable{
		@Override
		public void run() {
			startUsbStream();
		}
	}
	
}
