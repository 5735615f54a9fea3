package net.majorkernelpanic.streaming.video;

/**
 * Stand-in for the streaming library's video encoder stream. It takes the YUV frames pushed to it,
 * counts them and discards them: no H.264 is made.
 */
public class e {
	private long frames;

	/**
	 * Told how the encoder stream of a session changes: d when it starts sending, e when it stops.
	 */
	public interface d {
		void a(e stream);

		void b(e stream);

		void c(e stream);

		void d(e stream);

		void e(e stream);

		void f(e stream);
	}

	public synchronized void a(byte[] data, int length) {
		frames++;
	}

	public synchronized long getFrameCount() {
		return frames;
	}
}
