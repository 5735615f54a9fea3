package net.majorkernelpanic.streaming.rtsp;

/**
 * Stand-in for the streaming library's RTSP server type, which holds its listener interface.
 */
public final class RtspServer {
	private RtspServer() {
	}

	/**
	 * Told of the server's errors, and of its messages: 0 when a client starts playing, 1 when
	 * it tears the stream down.
	 */
	public interface a {
		void a(c server, Exception e, int error);

		void a(c server, int message);
	}
}
