package telvezo.host;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VarCam live server: serves the VCP protocol that the app's LiveStream speaks on
 * 127.0.0.1. It answers the handshake ("VCP/100 CON ..." with "OK" and a session id, or with
 * "NG" when made to refuse), reads the configuration line and then every frame (length,
 * timestamp, bytes), and keeps what it receives. Run on its own with main(), it prints each frame.
 */
public class VcpServer implements Closeable {
	public static final int PORT = 5701;

	private final ServerSocket server;
	private final boolean accept;
	private final List<Integer> frameSizes = new ArrayList<Integer>();
	private int badFrames;
	private int sessions;
	private String config;
	private volatile boolean verbose;

	/** Listens on 127.0.0.1 at the port; a server that does not accept answers every handshake NG. */
	public VcpServer(int port, boolean accept) throws IOException {
		this.server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
		this.accept = accept;
		Thread t = new Thread("VcpServer") {
			@Override
			public void run() {
				try {
					for (;;) {
						final Socket client = server.accept();
						new Thread("VcpSession") {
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
		t.setDaemon(true);
		t.start();
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c < 0 && sb.length() == 0) {
			throw new IOException("closed");
		}
		return sb.toString();
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			// The client sends the handshake without a terminator and waits for the reply, so
			// one read of what arrived is the whole request.
			byte[] request = new byte[256];
			int size = s.getInputStream().read(request);
			String hello = new String(request, 0, Math.max(0, size), StandardCharsets.ISO_8859_1);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			if (!accept || !hello.startsWith("VCP/100 ")) {
				out.write("NG refused\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String session;
			synchronized (this) {
				session = hello.startsWith("VCP/100 OPN ") ? hello.substring(12) : "S" + (++sessions);
			}
			out.write(("OK " + session + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			String cfg = readLine(in);
			synchronized (this) {
				config = cfg;
			}
			log("session " + session + ": " + cfg);
			for (;;) {
				int length = in.readInt();
				in.readLong();
				byte[] frame = new byte[length];
				in.readFully(frame);
				boolean jpeg = length > 4 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xFF) == 0xD8
						&& (frame[length - 2] & 0xFF) == 0xFF && (frame[length - 1] & 0xFF) == 0xD9;
				synchronized (this) {
					frameSizes.add(length);
					badFrames += jpeg ? 0 : 1;
				}
				log("frame " + frameCount() + ": " + length + " bytes" + (jpeg ? ", JPEG" : ", not a JPEG"));
			}
		} catch (IOException ended) {
			log("connection ended");
		}
	}

	private void log(String line) {
		if (verbose) {
			System.out.println(line);
		}
	}

	public synchronized int frameCount() {
		return frameSizes.size();
	}

	public synchronized List<Integer> frameSizes() {
		return new ArrayList<Integer>(frameSizes);
	}

	/** Frames that were not a whole JPEG (start and end markers). */
	public synchronized int badFrames() {
		return badFrames;
	}

	/** The configuration line of the latest session. */
	public synchronized String config() {
		return config;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/** Serves on 127.0.0.1 at the given port (default 5701) until stopped, printing what arrives. */
	public static void main(String[] args) throws Exception {
		VcpServer server = new VcpServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT, true);
		server.verbose = true;
		System.out.println("VCP server on 127.0.0.1:" + server.server.getLocalPort());
		Thread.currentThread().join();
	}
}
