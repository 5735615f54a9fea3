package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A transparent menu class.
 */
public class TransparentMenu extends SurfaceView implements SurfaceHolder.Callback 
{
    /** Capture a picture. */
    public static final int MENU_PICTURE = 1;
    /** Capture a video. */
    public static final int MENU_VIDEO = 2;
    /** Open menu for camera settings. */
    public static final int MENU_SETTINGS = 3;
    
    /** Minimum menu type. */
    public static final int MIN_MENU_TYPE = MENU_PICTURE;
    /** Maximum menu type. */
    public static final int MAX_MENU_TYPE = MENU_SETTINGS;

    /** Spacing between icons. */
	private static final int ICON_SPACING = 10;
    /** Spacing from top of the screen. */
	private static final int ICON_OFFSET = 10;

	/** Flag indicating that we're in full screen mode. */
	private boolean m_fullscreen = false;

	/** Instance of the application class. */
	private UsbCameraController m_app = null;
	
    /** Bitmap used for the settings menu. */
	private Bitmap m_bmSettingsIcon
		= BitmapFactory.decodeResource(
				getContext().getResources(), android.R.drawable.ic_menu_preferences);
	/** Bitmap used for the picture menu. */
	private Bitmap m_bmCameraIcon
		= BitmapFactory.decodeResource(
				getContext().getResources(), android.R.drawable.ic_menu_camera);
	/** Bitmap used for the video-start menu. */
	private Bitmap m_bmVideoStartIcon
		= BitmapFactory.decodeResource(
				getContext().getResources(),
				telvezo.trial.usbcamera.R.drawable.ic_menu_video_start);

	/** Bitmap used for the video-stop menu. */
	private Bitmap m_bmVideoStopIcon
		= BitmapFactory.decodeResource(
				getContext().getResources(),
				telvezo.trial.usbcamera.R.drawable.ic_menu_stop);

	/** MainActivity class instance. */
	private MainActivity m_activity = null;
	
    /** Menu type. */
    private int m_menuType;
	
	/**
	 * Constructor.
	 * 
	 * @param context Context class instance.
	 * @param app UsbCameraController class instance
	 */
	public TransparentMenu(Context context, UsbCameraController app) {
		// The constructor casts the passed context to MainActivity further down, so it must be a
		// MainActivity or construction throws ClassCastException.
		super(context.getApplicationContext());

		// A translucent format lets areas cleared to transparent show whatever lies beneath this
		// surface.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);  
		getHolder().addCallback(this);
		
		setFocusable(true);

		m_app = app;
		m_activity = (MainActivity)context;

		// The stock icons are doubled in size; for example, a 48x48 icon becomes 96x96.
		Matrix matrix = new Matrix();
		float rszRatio = 2.0f;
		matrix.postScale(rszRatio, rszRatio);
		
		m_bmSettingsIcon
			= Bitmap.createBitmap(m_bmSettingsIcon, 0, 0,
				m_bmSettingsIcon.getWidth(), m_bmSettingsIcon.getHeight(), matrix, true);
		m_bmCameraIcon
			= Bitmap.createBitmap(m_bmCameraIcon, 0, 0,
				m_bmCameraIcon.getWidth(), m_bmCameraIcon.getHeight(), matrix, true);
		
		// The video icons take the scaled camera icon's size, so this must run after the camera
		// icon is rescaled.
		m_bmVideoStartIcon
			= Bitmap.createScaledBitmap(
					m_bmVideoStartIcon, m_bmCameraIcon.getWidth(), m_bmCameraIcon.getHeight(), false);
		
		m_bmVideoStopIcon
			= Bitmap.createScaledBitmap(
					m_bmVideoStopIcon, m_bmCameraIcon.getWidth(), m_bmCameraIcon.getHeight(), false);

		m_menuType = MENU_PICTURE;
	}

	/**
	 * Set menu type.
	 * 
	 * @param type Menu type.
	 */
	public void setMenuType(int type) {
		// Out-of-range values are clamped, not wrapped: 0 or below becomes MENU_PICTURE, and 4 or
		// above becomes MENU_SETTINGS.
		if (type <= MIN_MENU_TYPE) {
			m_menuType = MIN_MENU_TYPE;
		}
		else if (type >= MAX_MENU_TYPE) {
			m_menuType = MAX_MENU_TYPE;
		}
		else {
			m_menuType = type;
		}
	}

	/**
	 * Get menu type.
	 * 
	 * @return Current menu type.
	 */
	public int getMenuType() {
		return m_menuType;
	}
	
	/**
	 * Called when the surface hosting this view is created.
	 * 
	 * @param holder SurfaceHolder instance.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	/**
	 * Called when the size of the surface hosting this view is changed.
	 * 
	 * @param holder SurfaceHolder instance.
	 * @param format Buffer format.
	 * @param w Buffer width.
	 * @param h Buffer height.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		UsbCameraController.logDebug("surfaceChanged " + m_fullscreen);

		// Outside full-screen mode, the surface is kept empty.
		if (m_fullscreen) {
			drawMenu();
		}
		else {
			// Passing null makes clearCanvas lock and post the surface itself.
			clearCanvas(null);
		}
	}

	/**
	 * Called when the surface hosting this view is destroyed.
	 * 
	 * @param holder SurfaceHolder instance.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Perform a click on this view.
	 * 
	 * @return True if a click was performed.
	 */
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	/**
	 * Set the full-screen mode.
	 * 
	 * @param fullscreen Flag indicating to set the full-screen mode or not.
	 */
	void setFullscreen(boolean fullscreen) {
		m_fullscreen  = fullscreen;
	}

	/**
	 * Clear the canvas.
	 */
	void clearCanvas(Canvas canvas) {
		boolean lockCanvas = false;
		
		// A canvas passed in by the caller stays locked for the caller to post; only a canvas
		// locked here is posted here.
		if (canvas == null) {
			canvas = getHolder().lockCanvas();
			lockCanvas = true;
		}

		// lockCanvas can return null, for example before the surface exists, and then nothing is
		// cleared.
		if (canvas != null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			if (lockCanvas) {
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}
	
    /**
     * Rotate current menu type left or right.
     * 
	 * @param right Flag rotating the menu type to right if it is set, rotate to
	 *              left if it is not set.
     */
    void cycleMenuType(boolean right) {
    	int menuType = m_menuType;
    	
    	if (right) {
    		setMenuType(menuType + 1);
    	}
    	else {
    		setMenuType(menuType - 1);
    	}
    	
    	// Because setMenuType clamps, stepping past either end leaves the type unchanged and skips
    	// the redraw; for example, stepping right from MENU_SETTINGS stays at 3.
    	if (menuType != m_menuType) {
			drawMenu();
    	}
    }
    
    /**
     * Draw menu.
     */
    void drawMenu() {
    	// Nothing is drawn when m_app is null or when the app reports the menu as shown.
    	if (m_app != null && m_app.isMenuHidden()) {
    		Canvas canvas = getHolder().lockCanvas();
    		if (canvas != null) {
    			UsbCameraController.logDebug("doDraw");

    			clearCanvas(canvas);

    			int w = canvas.getWidth();
    			int h = canvas.getHeight();

    			Bitmap bm = null;
    			Paint p = new Paint();
    			// The icon is half opaque by default and is raised to 192 when its menu item is
    			// visible.
    			p.setAlpha(128);
    			
    			boolean selected = false;

    			switch (m_menuType) {
    			default:
    				break;
    			case MENU_PICTURE:
    				bm = m_bmCameraIcon;
    				selected = m_activity.isMenuItemVisible(
    						telvezo.trial.usbcamera.R.id.menu_take_picture);
    				break;
    			case MENU_VIDEO:
    				if (m_app.isRecording()) {
    					bm = m_bmVideoStopIcon;
    				}
    				else {
    					bm = m_bmVideoStartIcon;
    				}
    				selected = m_activity.isMenuItemVisible(
    						telvezo.trial.usbcamera.R.id.menu_video);
    				break;
    			case MENU_SETTINGS:
    				bm = m_bmSettingsIcon;
    				if (!MainActivity.isLiteBuild()) {
    					selected = m_activity.isMenuItemVisible(
    							telvezo.trial.usbcamera.R.id.menu_othersettings_icon);
    				}
    				else {
    					selected = m_activity.isMenuItemVisible(
    							telvezo.trial.usbcamera.R.id.menu_owliftsettings_icon);
    				}
    				break;
    			}

    			// m_menuType only ever holds 1 to 3, so one of the cases above always sets bm.
    			if (bm != null) {
    				if (selected) {
    					p.setAlpha(192);
    				}

    				int imgOffset = ICON_OFFSET;
    				int offset = ICON_SPACING;

    				// Draw the menu item.
    				{
    					// The icon is right-aligned, ICON_SPACING from the edge; for example,
    					// w=1280 with a 96-pixel icon gives x=1174, y=10.
    					offset += bm.getWidth();
    					canvas.drawBitmap(bm, w - offset, imgOffset, p);

    					// Draw the menu item selector.
    					int radius = m_bmSettingsIcon.getWidth()/6;
    					// pad is 2% of the height and radius is a sixth of the scaled settings
    					// icon; for example, h=720 and a width of 96 give pad=14, radius=16, and
    					// dot centres at 594, 640 and 686 when w=1280.
    					int pad = (4 * h) / 200;
    					// Three circles centered horizontally, the middle one at the center.
    					offset = w / 2 - (radius * 2 + pad);
    					
    					// This leaves pad pixels between the bottom of the dots and the bottom
    					// edge; for example, y=720-30=690.
    					int y = h - (pad + radius);

    					Paint acp = new Paint();
    					acp.setColor(Color.WHITE);
    					acp.setAlpha(128);

    					Paint iacp = new Paint();
    					iacp.setColor(Color.GRAY);
    					iacp.setAlpha(192);

    					{
    						// Dots map to menu types from left to right, and only the current type
    						// is drawn in white.
    						int mt = MIN_MENU_TYPE;
    						Paint cp = (mt == m_menuType) ? acp : iacp;
    						canvas.drawCircle(offset, y, radius, cp);
    						// Centres are one diameter plus pad apart.
    						offset += radius * 2 + pad;
    					}

    					{
    						int mt = MIN_MENU_TYPE + 1;
    						Paint cp = (mt == m_menuType) ? acp : iacp;
    						canvas.drawCircle(offset, y, radius, cp);
    						offset += radius * 2 + pad;
    					}

    					{
    						int mt = MIN_MENU_TYPE + 2;
    						Paint cp = (mt == m_menuType) ? acp : iacp;
    						canvas.drawCircle(offset, y, radius, cp);
    					}
    				}

    				getHolder().unlockCanvasAndPost(canvas);
    			}
    		}
    	}
    }

    /**
     * Select current menu item.
     * 
     * @return true if the menu selection is done, false otherwise.
     */
	boolean selectCurrentMenuItem() {
    	MenuItem item = null;
		
		// An item is returned only when its menu item is visible; otherwise the method returns
		// false without touching the activity.
		switch (m_menuType) {
		default:
			break;
		case MENU_PICTURE:
			if (m_activity.isMenuItemVisible(
					telvezo.trial.usbcamera.R.id.menu_take_picture)) {
				
				item = m_activity.getVideoMenuItem();
			}
			break;
		case MENU_VIDEO:
			if (m_activity.isMenuItemVisible(
					telvezo.trial.usbcamera.R.id.menu_video)) {
				
				item = m_activity.getPictureMenuItem();
			}
			break;
		case MENU_SETTINGS:
			{
				boolean visible = false;
				MenuItem tempItem = null;
				
				// The settings entry checks a different menu item id and getter depending on the
				// lite build.
				if (!MainActivity.isLiteBuild()) {
					visible = m_activity.isMenuItemVisible(
							telvezo.trial.usbcamera.R.id.menu_othersettings_icon);
					tempItem = m_activity.getOtherSettingsMenuItem();
				}
				else {
					visible = m_activity.isMenuItemVisible(
							telvezo.trial.usbcamera.R.id.menu_owliftsettings_icon);
					tempItem = m_activity.getOwliftSettingsMenuItem();					
				}
				
				if (visible) {
					item = tempItem;
				}
			}
			break;
		}

		if (item != null) {
			// This routes through the activity's options handler, the same path as choosing the
			// item from its menu.
			m_activity.onOptionsItemSelected(item);
			return true;
		}

		return false;
	}
}
