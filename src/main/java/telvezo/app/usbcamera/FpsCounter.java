package telvezo.app.usbcamera;

/**
 * Class for counting frame-per-second.
 * 
 *
 */
public class FpsCounter {
	/** Frames-per-second. */
	private float m_fps;

	/** Frame time stamp, used to count the frame-per-second. */
	private long m_startTime;

	/** Frame count, used to count the frame-per-second. */
	private int m_frameCount;

	/** Frame-per-second in text format.*/
	private String m_fpsText = "-.-";

	/** Number of frames to count for a period. */
	private static final int FRAMES_PER_SAMPLE = 15;

	/**
	 * Constructor.
	 */
	FpsCounter() {
	}

	/**
	 * Reset frame time and count.
	 */
	public void reset() {
		m_frameCount = 0;
		m_startTime = 0;
	}

	/**
	 * Process on a new frame arrival.
	 */
	public void onFrame() {
		// A start time of 0 means timing has not begun, so the first frame after reset only stamps
		// the time.
		if (m_startTime == 0) {
			m_startTime = System.currentTimeMillis();
		} else if (m_frameCount++ == FRAMES_PER_SAMPLE) {
			long end = System.currentTimeMillis();
			// Equal timestamps give 0 instead of dividing by a zero interval.
			m_fps = end == m_startTime ? 0
					: (((float) m_frameCount / (float)(end - m_startTime)) * 1000f);

			m_fpsText = String.format("%3.1f", m_fps);
			m_frameCount = 0;
			m_startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Get frame rate as a text string.
	 * 
	 * @return Frame rate in string format.
	 */
	public String getFpsText() {
		return m_fpsText;
	}

	/**
	 * Get frame rate value.
	 * 
	 * @return Frame-per-seconds.
	 */
	public float getFps() {
		return m_fps;
	}
}
