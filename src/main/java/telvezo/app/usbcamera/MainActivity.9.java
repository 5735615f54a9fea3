package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.app.usbcamera.Frame;
import telvezo.app.usbcamera.util.BillingHelper;
import telvezo.app.usbcamera.util.LicenseKeys;
import telvezo.trial.usbcamera.R;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;
import telvezo.usb.UsbUtils;
import telvezo.usb.UvcCamera;

public class MainActivity extends Activity implements Handler.Callback,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
		View.OnTouchListener, ActivityHost, DialogListener {
	private static final String DIALOG_MSG_KEY = "DIALOG_MSG_KEY";
	private static final String TAKEPICTURE_FINISH = "TAKEPICTURE_FINISH";
	private static final String PICTURE_FILE_DIR = "PICTURE_FILE_DIR";

	private static final int REQUEST_CODE = 200;

	public static final int BASE_OFFSET = 5;
	private static int zoomValue = 50;
	private static final int CONTEXT_MENU_FLASH = 1;
	private static final int CONTEXT_MENU_VIDEO_ENCODER = 2;
	private static final String DEVICE_DEB = "deb";
	private static final String DEVICE_FLO = "flo";
	private static final String MODEL_NEXUS7 = "Nexus 7";

	private static final boolean VERBOSE = false;
	private static final boolean DEBUG = false;

	// Build debug flag.
	private static final boolean DEBUG_BUILD = false;

	private static final boolean TRACE = false;

	private static final int DIALOG_TYPE_LICENSE = 1;

	private static final int DIALOG_TYPE_MESSAGE = 0;

	static final String BIGC_PACKAGE_NAME = "telvezo.bigc.usbcamera";

	private UsbCameraController cameraController = UsbCameraController.getInstance();

	private Handler uiHandler = new Handler();

	private boolean busy = false;

	private MenuItem
		menuItem = null,
		menuItemFlash = null,
		menuItemCamera = null,
		menuItemFour = null;

	private int
		displayMode = 0,
		densityScale = 1;

	private boolean active = true;
	private boolean isPreviewing;

	private long lastClickTime = 0;
	private boolean fullScreenRequested = false;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	private GLView glView;
	private ImageView liveImage;
	private OverlayView previewView;
	private BillingHelper activityResultHandler;

	private void reportUsage() {
		// Nothing is launched until the billing helper exists.
		if (activityResultHandler != null) {
			BillingHelper handler = activityResultHandler;
			String extra = LicenseKeys.getPayload(0);
			handler.launchPurchaseFlow(this, "iftcam_regular", 2901, purchaseFinishedListener, extra);
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {

		if (cameraController.isZoomSupported()) {
			float scaleFactor = detector.getScaleFactor();
			// Only the direction of the pinch counts: each callback moves the zoom one step, and a
			// factor of exactly 1 does nothing.
			if (scaleFactor > 1) {
				// Zoom in
				cameraController.zoom(true);
			} else if (scaleFactor < 1) {
				// Zoom out
				cameraController.zoom(false);
			}
		}

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// True only while a pinch is in progress.
		fullScreenRequested = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		fullScreenRequested = false;
		// The end of a pinch is recorded as the last click time.
		lastClickTime = System.currentTimeMillis();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean touchHandled = false;
		if (hasOverlayMenu()) {
			touchHandled = dispatchTouchGesture(view, event);

		} else {
			scaleDetector.onTouchEvent(event);
			super.onTouchEvent(event);
			if (touchHandled) {
				view.performClick();
			}
			if (cameraController.isTouchFocusEnabled()) {
				focusAtTouch(event);
			}

		}

		return touchHandled;
	}

	private void focusAtTouch(MotionEvent event) {
		if (cameraController.isControlSupported(2)) {
			// Focus moves only on the first finger down; the touch point is mapped into the
			// camera's focus coordinate range.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				int[] focusPos = new int[2];
				glView.mapTouch(event.getX(), event.getY(), cameraController.getFocusWidth(),
						cameraController.getFocusHeight(), focusPos);

				cameraController.setFocusPoint(focusPos[0], focusPos[1]);
			}
		}
	}

	private boolean dispatchTouchGesture(View view, MotionEvent event) {
		boolean result = false;

		// A single pointer goes to the gesture detector; multi-touch goes to the scale detector
		// for pinch zoom.
		if (event.getPointerCount() == 1 && gestureDetector != null) {
			if (!gestureDetector.onTouchEvent(event)) {
				result = super.onTouchEvent(event);
			} else {
				result = true;
			}
		} else {
			scaleDetector.onTouchEvent(event);
			result = super.onTouchEvent(event);
		}

		return result;
	}

	MenuItem getMenuItemOne() {
		return menuItem;
	}

	MenuItem getMenuItemTwo() {
		return menuItemFlash;
	}

	MenuItem getMenuItemThree() {
		return menuItemCamera;
	}

	MenuItem getMenuItemFour() {
		return menuItemFour;
	}

	private static class AlphanumericFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
			// A chunk containing any non-alphanumeric character is rejected whole. An empty
			// source, as on deletion, also fails the pattern, and returning an empty replacement
			// then leaves the deletion unchanged.
			if (!src.toString().matches("^[a-zA-Z0-9]+$")) {
				return "";
			}
			return src;
		}
	}

	class FrameReaderThread extends Thread {
		@Override
		public void run() {
			UvcCamera.Format format = cameraController.getCurrentFormat();

			if (format != null) {
				int xSize = format.getWidth();
				int ySize = format.getHeight();
				int w = glView.getTextureWidth();
				int h = glView.getTextureHeight();

				// Each cache holds two bytes per texel of the GL texture; a 640x480 texture gives
				// 614400 bytes per cache.
				byte[] cache0 = new byte[w * h * 2];
				byte[] cache1 = new byte[w * h * 2];
				byte[] buffer = cache0;

				// Frames are drawn alternately from two buffers.
				int frameSkip = 3;
				long lastTimestamp = 0;

				try {
					while (cameraController.isConfigured() && cameraController.getFrameQueue() != null) {
						Frame frame = cameraController.getFrameQueue().pollFrame();
						if (frame != null) {
							try {
								if (cameraController.getCurrentFormat().getPayloadType() == UvcCamera.PayloadType.MJPEG) {
									UsbUtils.encodeJpeg(xSize, ySize, frame.getSize(), frame.getData(), w, cameraController.isFlipLR(),
											cameraController.isFlipUD(), buffer, null);
								} else {
									buffer = frame.getData();
								}
							} catch (UsbException e) {
								// Only a malformed JPEG frame is dropped and reading goes on; any
								// other USB error ends the loop through the outer handler.
								if (e.getError() == UsbError.INVALID_JPEG_FORMAT) {
									continue;
								} else {
									throw e;
								}
							}

							long now;
							// Hold the frame until the configured delay has passed.
							while ((now = System.currentTimeMillis()) < (frame.getTimestamp() + (cameraController.getDelaySeconds()) * 1000)) {
								Thread.sleep(10);
							}

							if ((frameSkip > 0) && ((now - lastTimestamp) < 50)) {
								--frameSkip;
								continue;
							}
							if (frameSkip < 3) {
								frameSkip = 3;
							}

							cameraController.getFrameCounter().onFrame();
							cameraController.incrementFrameCount();

							if (!cameraController.isPreviewMode()) {
								glView.setFrame(buffer);
								Thread.sleep(10);
								// Change buffer.
								if (buffer == cache0) {
									buffer = cache1;
								} else {
									buffer = cache0;
								}
							} else {
								break;
							}

						} else {
							Thread.sleep(10);
						}

					}
				} catch (Throwable error) {
					// Interruption is the normal way to stop this thread, so it is not reported as
					// an error.
					if (!(error instanceof InterruptedException)) {
						onError(error);
						error.printStackTrace();
					}
				}
				// Reached after every exit from the loop, including preview mode and errors, so
				// the view never keeps a stale frame.
				glView.setFrame(null);
			}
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

	class OverlayView extends View {

		private StringBuilder textBuilder;
		private Paint textPaint;
		private Paint alertPaint;
		private float density = 1.0f;
		private DisplayMetrics metrics;

		public OverlayView(Context context) {
			super(context);

			textBuilder = new StringBuilder(256);

			this.textPaint = new Paint();
			this.alertPaint = new Paint();

			metrics = getResources().getDisplayMetrics();
			density = metrics.scaledDensity;


			textPaint.setColor(Color.WHITE);
			alertPaint.setColor(Color.RED);
			// Large text only when the width fits more than 60 cells of 16 scaled units; for 1080
			// px at scaledDensity 2, 1080 / 32 = 33.75, so 12 is used.
			if (metrics.widthPixels / (density * 16f) > 60f) {
				textPaint.setTextSize(density * 16);
				alertPaint.setTextSize(density * 16);
			} else {
				textPaint.setTextSize(density * 12);
				alertPaint.setTextSize(density * 12);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {

			if (cameraController.isConfigured() && !cameraController.isMenuHidden() && cameraController.getFunctions() != null && cameraController.getFunctions().length > 0) {

				UvcCamera function = cameraController.getFunctions()[0];
				UvcCamera.Format format = cameraController.getCurrentFormat();
				cameraController.getEncType();

				textBuilder.delete(0, textBuilder.length());

				int x = 5 * densityScale;
				int y = 20 * densityScale;

				Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();

				// A 1080-pixel-wide display gives an indent of 43 pixels.
				int recPositionX = metrics.widthPixels / 25;
				// The top metric is negative, so its magnitude puts the text top at the view's top
				// edge.
				int recPositionY = Math.abs(fmi.top);

				if (cameraController.isTrialUser() ) {
					// Seconds left of a 60-second trial since the last frame time; 45 s elapsed
					// leaves 15. Once negative the activity finishes and nothing more is drawn.
					long remaining = 60 - ((System.currentTimeMillis() - cameraController.getLastFrameTime()) / 1000);
					if (remaining < 0) {
						displayMode = R.string.trial_timeout;
						finish();
						return;
					}

					textBuilder.append(getString(R.string.remaining_time)).append(" ").append(remaining);
					canvas.drawText(textBuilder.toString(), x, recPositionY, textPaint);
				}

				if (format != null) {

					textBuilder.delete(0, textBuilder.length());
					if (cameraController.isRecording()) {
						textBuilder.append(" ").append(getString(R.string.record_string));
					}

					if (textBuilder.length() > 0) {

						if (cameraController.isTrialUser()) {
							recPositionX += 1.3 * textPaint.measureText(textBuilder.toString());
						}

						canvas.drawText(textBuilder.toString(), x + recPositionX, recPositionY, alertPaint);

						if (cameraController.getRecordFilePath() != null) {
							canvas.drawText(cameraController.getRecordFilePath(), x + recPositionX + textBuilder.length() * alertPaint.getTextSize(),
											recPositionY, textPaint);
						}
					}


				}
			}
		}
		

	}

	class PreviewRefreshThread extends Thread {
		private boolean stopRequested;

		public PreviewRefreshThread() {
		}

		@Override
		public void run() {
			while (!stopRequested) {
				UvcCamera function = null;
				UvcCamera[] functions = cameraController.getFunctions();
				if (functions != null && functions.length > 0) {
					function = functions[0];
				}
				if (function != null && function.isOpen() && isPreviewing) {
					// invalidate() has to run on the UI thread, so the once-per-second redraw is
					// posted through uiHandler.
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

	// Message dialog that can append a clickable link to the license screen.
	public static class MessageDialogFragment extends DialogFragment {

		private static final int LICENSE_ITEM_ID = 0;
		private Context context;
		private boolean showLicense;

		TextClickListener textClickListener = new TextClickListener() {

			@Override
			public void onLinkClicked(int itemId) {
				switch (itemId) {
					case LICENSE_ITEM_ID:
						Intent intent = new Intent(context, LicenseActivity.class);
						startActivity(intent);
						((MainActivity) context).dismissPendingDialog();
						break;

					default:
						break;
				}
			}

		};

		public void setContext(Context context) {
			this.context = context;
		}


		public void setShowLicense(boolean showLicense) {
			this.showLicense = showLicense;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			boolean isBigcApp = false;

			if (context != null) {
				if (context.getPackageName().equals(BIGC_PACKAGE_NAME)) {
					isBigcApp = true;
				}
			}

			// The package-name check comes first, so it wins over the build flags.
			if (isBigcApp) {
				builder.setTitle(R.string.title_bigc);
			} else if (MainActivity.isLiteBuild()) {
				builder.setTitle(getText(R.string.app_name_owlift));
			} else if (MainActivity.isCellWatchApp()) {
				builder.setTitle(getText(R.string.app_name_cellwatch));
			} else {
				builder.setTitle(getText(R.string.app_name));
			}

			Bundle args = getArguments();

			// Arguments must be set before the dialog is created, or this throws.
			int idx = args.getInt("DIALOG_ID_KEY");

			String msg = args.getString(DIALOG_MSG_KEY);

			AlertDialog dialog;

			switch (idx) {

				case 1:

					// The message must also be set on the builder so the dialog creates its
					// message view; the link text replaces it after show().
					if (showLicense) {

						builder.setMessage(msg);
						StringBuilder sb = new StringBuilder();
						sb.append(msg).append("\n");
						int start = sb.length();
						sb.append("license");
						String fullText = sb.toString();
						SpannableString ss = new SpannableString(fullText);
						LinkSpan clickableSpan = new LinkSpan(0, textClickListener);
						// The span covers only the appended link word, not the message above it.
						ss.setSpan(clickableSpan, start, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// show() rather than create(), because the message TextView can be looked
						// up only once the dialog is shown.
						dialog = builder.show();
						TextView tview = (TextView) dialog.findViewById(android.R.id.message);

						tview.setText(ss);
						tview.setMovementMethod(LinkMovementMethod.getInstance());

						break;
					}
					// Without the license link the message is shown as plain text.

				case 0:
					builder.setMessage(msg);

				default:
					dialog = builder.create();
					break;
			}

			return dialog;
		}

		private static class LinkSpan extends ClickableSpan {

			private int textId;
			private TextClickListener listener;

			public LinkSpan(int textId, TextClickListener listener) {
				this.textId = textId;
				this.listener = listener;
			}

			@Override
			public void onClick(View textView) {
				if (listener != null) {
					listener.onLinkClicked(textId);
				}


			}

		}

		public interface TextClickListener {
			void onLinkClicked(int itemId);
		}

	}

}
