/*
 * Runs VcpClient against a loopback server that serves on one background thread, submitted before
 * each connect. The first test checks the handshake text, the stored session key and which stream
 * writes reach the server as frames. The second checks that a server closing without a reply fails
 * the connect, and that the next connect takes the key from its own reply.
 */
package telvezo.vcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VcpClientTest {
	private ServerSocket server;
	private ExecutorService executor;
	private VcpClient client;
	private LiveStream live;

	@Before
	public void setUp() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		executor = Executors.newSingleThreadExecutor();
		client = new VcpClient(e -> { });
		// With these arguments the first test expects a 17-byte write never to reach the server,
		// while 2-byte and 1-byte writes do.
		live = client.createVideoStream(new LiveStreamConfig(640, 480, 333333), 16, 2);
	}

	@After
	public void tearDown() throws IOException {
		client.close();
		server.close();
		executor.shutdownNow();
	}

	private String readLine(Socket s) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Stops at a newline, a zero byte or end of stream; a carriage return would stay in the
		// text, so the config-line assertion needs a bare newline.
		while ((c = s.getInputStream().read()) > 0 && c != '\n') {
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** The handshake as it arrives: the client sends it with no terminator and waits for the reply. */
	private String readRequest(Socket s) throws IOException {
		byte[] request = new byte[256];
		return new String(request, 0, s.getInputStream().read(request), StandardCharsets.ISO_8859_1);
	}

	private void connect() throws Exception {
		// The 7 appears as the fourth word of the handshake the first test expects.
		client.connect("127.0.0.1", server.getLocalPort(), 7, null);
	}

	@Test
	public void okStoresTheSessionAndFramesFollowTheConfigLine() throws Exception {
		Future<byte[][]> received = executor.submit(new Callable<byte[][]>() {
			@Override
			public byte[][] call() throws Exception {
				try (Socket s = server.accept()) {
					assertEquals("VCP/100 CON acc - 7 -", readRequest(s));
					OutputStream out = s.getOutputStream();
					out.write("OK abc123\r\n".getBytes(StandardCharsets.ISO_8859_1));
					assertEquals("CFG 640 480 333333", readLine(s));
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[][] frames = new byte[2][];
					for (int i = 0; i < frames.length; i++) {
						// Each frame is a big-endian int length, then an eight-byte long left
						// unchecked, then that many payload bytes.
						frames[i] = new byte[in.readInt()];
						in.readLong();
						in.readFully(frames[i]);
					}
					return frames;
				}
			}
		});
		// Written before connect, so the first frame read must be {4, 5}, not this one.
		live.write(new byte[] {1, 2, 3}, 3);
		connect();
		assertEquals("abc123", client.getSessionKey());
		live.write(new byte[] {4, 5, 6}, 2);
		live.write(new byte[17], 17);
		live.write(new byte[] {7}, 1);
		byte[][] frames = received.get(10, TimeUnit.SECONDS);
		assertArrayEquals(new byte[] {4, 5}, frames[0]);
		assertArrayEquals(new byte[] {7}, frames[1]);
	}

	@Test
	public void closedConnectionIsAProtocolErrorAndAnotherConnectWaitsForItsOwnReply() throws Exception {
		executor.submit(() -> {
			try (Socket s = server.accept()) {
				return readRequest(s);
			}
		});
		try {
			connect();
			fail();
		} catch (IOException e) {
			assertEquals("java.io.IOException: protocol error", e.getMessage());
		}

		// The socket is returned unclosed, so the connection stays open while the client reads its
		// reply.
		executor.submit(() -> {
			Socket s = server.accept();
			readRequest(s);
			s.getOutputStream().write("OK again\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return s;
		});
		connect();
		assertEquals("again", client.getSessionKey());
	}
}
