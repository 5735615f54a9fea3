package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView class for showing the tutorial on the screen.
 */
public class TutorialSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /** Current stage number of the tutorial. */
    private int m_stage = 0;

    /** Flag indicating that the tutorial is finished. */
    private boolean m_finished = false;

    /** Text size. */
    private int m_textSize = -1;

    /**
     * Constructor.
     * @param context Context instance to be used.
     */
    public TutorialSurfaceView(Context context) {
        super(context);

        getHolder().setFormat(PixelFormat.TRANSLUCENT);  
        getHolder().addCallback(this);

        setFocusable(true);
    }

    /**
     * Called when the surface hosting this view is created.
     * @param holder SurfaceHolder instance.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Called when the size of the surface hosting this view is changed.
     * @param holder SurfaceHolder instance.
     * @param format Buffer format.
     * @param w Buffer width.
     * @param h Buffer height.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Every surface change advances the tutorial one stage, because drawStage increments
        // m_stage.
        drawStage();
    }

    /**
     * Called when the surface hosting this view is destroyed.
     * @param holder SurfaceHolder instance.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Check if the tutorial is finished or not.
     * @return true if the tutorial is finished, false otherwise.
     */
    public boolean isFinished() {
        return m_finished;
    }
    
	/**
	 * Check if the size of the text is too wide to place on the canvas.
	 * @param canvas Canvas instance.
	 * @param text Text to be placed.
	 * @param textSize Current text size to be checked.
	 * @return true if the text is too wide, false if it fits on the canvas.
	 */
	private boolean isTextTooWide(Canvas canvas, String text, int textSize) {
		Paint textPaint = new Paint();
		textPaint.setTextSize(textSize);
		float txtWidth = textPaint.measureText(text);
		
		// Text exactly as wide as the canvas also counts as too wide.
		return !(canvas.getWidth() > txtWidth);
	}
    
    /**
     * Draw the current stage's tutorial screen.
     */
    public void drawStage() {
        // Stage 2 only marks the tutorial finished and draws nothing, so the last drawn stage
        // stays on screen; m_stage is not advanced past 2.
        if (m_stage == 2) {
            m_finished = true;
        }
        else {
            Canvas canvas = getHolder().lockCanvas();
    
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setAlpha(192);
    
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // The whole surface is dimmed with black at alpha 192 before the icon and text are
            // drawn.
            canvas.drawRect(new Rect(0, 0, w, h), p);

            Bitmap bm = BitmapFactory.decodeResource(
                    getContext().getResources(),
                    android.R.drawable.ic_dialog_info);
            canvas.drawBitmap(bm, 50, 100, p);
            
            // The size is computed once, from the desc_flick string, and reused for desc_tap.
            if (m_textSize < 0) {
				String text = getContext().getString(telvezo.trial.usbcamera.R.string.desc_flick);
				final int roughTextSize = 10;
				// The size starts at 80 and drops by 10 until the text fits; if 20 is still too
				// wide, the loop ends at 10 without checking it.
				m_textSize = roughTextSize * 8;

				do {
					if (!isTextTooWide(canvas, text, m_textSize)) {
						break;
					}

					m_textSize -= roughTextSize;
				} while (m_textSize > roughTextSize);
            }
            
            Paint textPaint = new Paint();
            
            switch (m_stage) {
            case 0:
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(m_textSize);
                canvas.drawText(getContext().getString(telvezo.trial.usbcamera.R.string.desc_flick),
                		50, 200 + bm.getHeight(), textPaint);
                break;
    
            case 1:
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(m_textSize);
                canvas.drawText(getContext().getString(telvezo.trial.usbcamera.R.string.desc_tap),
                		50, 200 + bm.getHeight(), textPaint);
                break;
            }
            getHolder().unlockCanvasAndPost(canvas);
            
            // m_stage advances only after posting, so the next call draws the following stage.
            ++m_stage;
        }
    }
}
