package net.majorkernelpanic.streaming.rtsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.video.VideoStream;

/**
 * Stand-in for the streaming library's RTSP server. It listens on the set port and answers
 * OPTIONS, DESCRIBE (the shared session's description), SETUP, PLAY and TEARDOWN. PLAY hands a new
 * encoder stream to the session's callback and tells the listeners 0; TEARDOWN, or the client
 * going away, takes it back and tells them 1. No RTP is sent.
 */
public class RtspServer {
	public static final int MESSAGE_STREAMING_STARTED = 0;
	public static final int MESSAGE_STREAMING_STOPPED = 1;

	/**
	 * Told of the server's errors, and of its messages: MESSAGE_STREAMING_STARTED when a client
	 * starts playing, MESSAGE_STREAMING_STOPPED when it tears the stream down.
	 */
	public interface CallbackListener {
		void onError(RtspServer server, Exception e, int error);

		void onMessage(RtspServer server, int message);
	}

	private final List<CallbackListener> listeners = new CopyOnWriteArrayList<CallbackListener>();
	private int port;
	private boolean enabled;
	private ServerSocket serverSocket;
	private Thread acceptThread;

	public void setPort(int port) {
		this.port = port;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void addCallbackListener(CallbackListener listener) {
		listeners.add(listener);
	}

	public void removeCallbackListener(CallbackListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts listening when enabled; a failure to open the port goes to the listeners.
	 */
	public synchronized void start() {
		if (!enabled || serverSocket != null) {
			return;
		}
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException ex) {
			for (CallbackListener l : listeners) {
				l.onError(this, ex, 0);
			}
			return;
		}
		final ServerSocket socket = serverSocket;
		acceptThread = new Thread("RtspServer") {
			@Override
			public void run() {
				try {
					for (;;) {
						final Socket client = socket.accept();
						new Thread("RtspSession") {
							@Override
							public void run() {
								serve(client);
							}
						}.start();
					}
				} catch (IOException closed) {
				}
			}
		};
		acceptThread.start();
	}

	/**
	 * Stops listening.
	 */
	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
				acceptThread.join();
			} catch (IOException | InterruptedException ignore) {
			}
			serverSocket = null;
			acceptThread = null;
		}
	}

	private void serve(Socket client) {
		VideoStream stream = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				String[] request = line.split(" ");
				String cseq = "0";
				String transport = null;
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					String name = colon < 0 ? line : line.substring(0, colon).trim();
					String value = colon < 0 ? "" : line.substring(colon + 1).trim();
					if (name.equalsIgnoreCase("CSeq")) {
						cseq = value;
					} else if (name.equalsIgnoreCase("Transport")) {
						transport = value;
					}
				}
				String method = request[0];
				StringBuilder headers = new StringBuilder();
				String body = "";
				String status = "200 OK";
				if (method.equals("OPTIONS")) {
					headers.append("Public: DESCRIBE,SETUP,TEARDOWN,PLAY\r\n");
				} else if (method.equals("DESCRIBE")) {
					body = SessionBuilder.getInstance().getSessionDescription(client.getLocalAddress().getHostAddress());
					headers.append("Content-Base: ").append(request.length > 1 ? request[1] : "").append("/\r\n");
					headers.append("Content-Type: application/sdp\r\n");
				} else if (method.equals("SETUP")) {
					// The streaming library's server builds this Transport header itself, with the
					// client and server ports and the stream's SSRC; this stub echoes the client's
					// Transport header unchanged, or RTP/AVP/UDP when the client sent none.
					headers.append("Transport: ").append(transport == null ? "RTP/AVP/UDP" : transport).append("\r\n");
					headers.append("Session: ").append(Integer.toHexString(hashCode())).append("\r\n");
				} else if (method.equals("PLAY")) {
					headers.append("Session: ").append(Integer.toHexString(hashCode())).append("\r\n");
					if (stream == null) {
						stream = new VideoStream();
						startStream(stream);
					}
				} else if (method.equals("TEARDOWN")) {
					if (stream != null) {
						stopStream(stream);
						stream = null;
					}
				} else {
					// The streaming library's server answers PAUSE with 200 OK and lists it under
					// OPTIONS; here PAUSE gets 501 Not Implemented like any unknown method.
					status = "501 Not Implemented";
				}
				byte[] content = body.getBytes(StandardCharsets.ISO_8859_1);
				String reply = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: RtspServer\r\n" + headers
						+ "Content-Length: " + content.length + "\r\n\r\n";
				out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
				out.write(content);
				out.flush();
			}
		} catch (IOException ex) {
			for (CallbackListener l : listeners) {
				l.onError(this, ex, 0);
			}
		} finally {
			if (stream != null) {
				stopStream(stream);
			}
			try {
				client.close();
			} catch (IOException ignore) {
			}
		}
	}

	private void startStream(VideoStream stream) {
		VideoStream.Callback callback = SessionBuilder.getInstance().getCallback();
		if (callback != null) {
			callback.onStarted(stream);
		}
		for (CallbackListener l : listeners) {
			l.onMessage(this, MESSAGE_STREAMING_STARTED);
		}
	}

	private void stopStream(VideoStream stream) {
		VideoStream.Callback callback = SessionBuilder.getInstance().getCallback();
		if (callback != null) {
			callback.onStopped(stream);
		}
		for (CallbackListener l : listeners) {
			l.onMessage(this, MESSAGE_STREAMING_STOPPED);
		}
	}
}
