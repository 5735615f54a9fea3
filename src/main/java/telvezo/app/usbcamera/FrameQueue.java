package telvezo.app.usbcamera;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Frame queue class.
 * 
 */
public class FrameQueue {
	/** Queue of frames. */
	private ArrayBlockingQueue<Frame> m_frames = new ArrayBlockingQueue<Frame>(400);

	/**
	 * Constructor.
	 * 
	 */
	public FrameQueue() throws IOException {

	}

	/**
	 * FrameQueue inner class.
	 */
	public static class Frame {
		/** Frame data. */
		private byte[] m_bytes = null;

		/** Frame data size. */
		private int m_size = 0;

		/** Frame timestamp. */
		private long m_timestamp = 0;

		/**
		 * Constructor.
		 * 
		 * @param data Frame data to set.
		 * @param size Frame data size.
		 * @param timestamp Frame timestamp.
		 */
		private Frame(byte[] data, int size, long timestamp) {
			m_bytes = data;
			m_size = size;
			m_timestamp = timestamp;
		}

		/**
		 * Get frame data.
		 * 
		 * @return The frame data.
		 */
		public byte[] getData() {
			return m_bytes;
		}

		/**
		 * Get frame data size.
		 * 
		 * @return The frame data size.
		 */
		public int getSize() {
			return m_size;
		}

		/**
		 * Get timestamp of the frame.
		 * 
		 * @return The timestamp of the frame.
		 */
		public long getTimestamp() {
			return m_timestamp;
		}
	}

	/**
	 * Enqueue a frame.
	 * 
	 * @param data Frame data to enqueue.
	 * @param size Size of the frame data size.
	 * @param timestamp Timestamp of the frame.
	 */
	public void enqueueFrame(byte[] data, int size, long timestamp) {
		// Only the first size bytes are copied, so the caller may reuse data; a size larger than
		// data.length throws here, outside the try.
		byte[] bytes = new byte[size];
		System.arraycopy(data, 0, bytes, 0, size);

		try {
			// add throws once 400 frames are queued; the catch drops the new frame and keeps the
			// older ones.
			m_frames.add(new Frame(bytes, size, timestamp));
		}
		catch (Exception e) {

		}
	}

	/**
	 * Poll a frame.
	 * 
	 * @return the frame retrieved from the queue.
	 */
	public Frame pollFrame() {
		// Returns null at once when the queue is empty and never blocks.
		return m_frames.poll();
	}
}
