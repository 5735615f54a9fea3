package net.majorkernelpanic.streaming.video;

/**
 * Stand-in for the streaming library's video encoder stream. It takes the YUV frames pushed to it,
 * counts them and discards them: no H.264 is made.
 */
public class VideoStream {
	private long frames;

	/**
	 * Told how the encoder stream of a session changes: onStarted when it starts sending,
	 * onStopped when it stops. The stand-in never calls a, b, c or f.
	 */
	public interface Callback {
		void a(VideoStream stream);

		void b(VideoStream stream);

		void c(VideoStream stream);

		void onStarted(VideoStream stream);

		void onStopped(VideoStream stream);

		void f(VideoStream stream);
	}

	public synchronized void pushFrame(byte[] data, int length) {
		frames++;
	}

	public synchronized long getFrameCount() {
		return frames;
	}
}
