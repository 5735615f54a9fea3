/*
 * Checks the two outgoing network modes by driving the live and RTSP settings menu items and
 * watching the other end. One mode sends frames to a VcpServer on a local port, and the other
 * serves the stream over RTSP. Each VcpServer is opened in try-with-resources so its port is freed
 * even when an assertion fails; the second constructor argument chooses whether it accepts the
 * handshake. The RTSP test talks to the app through a raw socket, using request for one message at
 * a time in CSeq order.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.video.VideoStream;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.AppStart;
import telvezo.host.VcpServer;
import telvezo.trial.usbcamera.R;

public class NetworkJobsTest extends AppJobTest {
	/**
	 * Opens the live dialog, enters the server address and presses OK, which starts live sending.
	 */
	private void goLive(String address) {
		Dialog live = menu(R.id.menu_live_on);
		((EditText) live.findViewById(R.id.editText_live_serveraddr)).setText(address);
		live.findViewById(R.id.button_ok).performClick();
	}

	@Test
	public void varCamLiveSendsJpegFramesUntilLiveOff() throws Exception {
		controller.setVarcamUse(true);
		try (VcpServer server = new VcpServer(VcpServer.PORT, true)) {
			goLive("127.0.0.1");
			AppStart.runUntil(5000, () -> server.frameCount() > 10);
			assertTrue(server.frameCount() > 10);
			// No malformed frames may arrive, and the config line must carry the current 640×480
			// format.
			assertEquals(0, server.badFrames());
			assertEquals("CFG 640 480 333333", server.config());
			assertTrue(controller.isStreamingOut());

			menu(R.id.menu_live_off);
			// After one second to wind down, the frame count must not move during a further
			// second.
			AppStart.run(1000);
			int sent = server.frameCount();
			AppStart.run(1000);
			assertEquals(sent, server.frameCount());
			assertFalse(controller.isStreamingOut());
		}
	}

	@Test
	public void refusedHandshakeTellsTheUserAndTheStreamGoesOnWithoutLive() throws Exception {
		controller.setVarcamUse(true);
		try (VcpServer server = new VcpServer(VcpServer.PORT, false)) {
			goLive("127.0.0.1");
			// String.valueOf turns a null latest toast, before any toast is shown, into "null", so
			// contains does not throw.
			AppStart.runUntil(8000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NG refused"));
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("NG refused"));
			assertFalse(controller.isStreamingOut());
			int frames = AppStart.previewFrames(activity);
			// The preview keeps running after the refusal.
			assertTrue(AppStart.runUntil(8000, () -> AppStart.previewFrames(activity) > frames + 10));
		}
	}

	/** One RTSP request and its whole reply. */
	private static String request(Socket socket, String method, String url, int cseq, String headers) throws Exception {
		// The header block ends with an empty line, so an empty headers string still ends the
		// request with CRLF CRLF; ISO-8859-1 writes one byte per character.
		socket.getOutputStream().write((method + " " + url + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		int length = -1;
		// Reads one byte at a time until the blank line that ends RTSP headers, so nothing past
		// the headers is consumed early.
		while (!reply.toString().endsWith("\r\n\r\n")) {
			reply.append((char) in.read());
		}
		for (String line : reply.toString().split("\r\n")) {
			if (line.startsWith("Content-Length:")) {
				// "Content-Length:" is 15 characters, so substring(15) holds the number. With no
				// such header, length stays −1 and the body loop does not run.
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		for (int i = 0; i < length; i++) {
			reply.append((char) in.read());
		}
		return reply.toString();
	}

	@Test
	public void rtspServerDescribesTheStreamAndPlayMakesFramesFlow() throws Exception {
		controller.setRtspUse(true);
		Dialog settings = menu(R.id.menu_rtspsettings);
		((EditText) settings.findViewById(R.id.edit_rtsp_port)).setText("80");
		((EditText) settings.findViewById(R.id.edit_rtsp_bitrate)).setText("9000000");
		((AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Port 80 and bitrate 9000000 are out of range, and the asserts expect the controller to
		// hold 1024 and 5000000 instead.
		AppStart.run(300);
		assertEquals(1024, controller.getRtspPort());
		assertEquals(5000000, controller.getRtspBitrate());

		settings = menu(R.id.menu_rtspsettings);
		((EditText) settings.findViewById(R.id.edit_rtsp_port)).setText("18554");
		((EditText) settings.findViewById(R.id.edit_rtsp_bitrate)).setText("1500000");
		((AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.run(300);
		assertEquals(18554, controller.getRtspPort());

		menu(R.id.menu_live_on);
		assertTrue(controller.isStreamingOut());
		String url = "rtsp://127.0.0.1:18554/";
		try (Socket client = new Socket("127.0.0.1", 18554)) {
			String sdp = request(client, "DESCRIBE", url, 1, "");
			assertTrue(sdp, sdp.contains("a=framesize:96 640-480"));
			// The bitrate of 1500000 bit/s appears in kbit/s as b=AS:1500.
			assertTrue(sdp, sdp.contains("b=AS:1500"));
			request(client, "SETUP", url + "trackID=1", 2, "Transport: RTP/AVP;unicast;client_port=5000-5001\r\n");
			request(client, "PLAY", url, 3, "");
			// The toast shows that PLAY reached the app; the frame count of the session's stream
			// must then grow.
			AppStart.runUntil(5000, () -> "RTSP Connected".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("RTSP Connected", ShadowToast.getTextOfLatestToast());
			// Fetches the video stream from the SessionBuilder callback by reflection, so frames
			// can be counted.
			VideoStream stream = ReflectionHelpers.callInstanceMethod(SessionBuilder.getInstance().getCallback(), "getStream");
			long frames = stream.getFrameCount();
			assertTrue(AppStart.runUntil(8000, () -> stream.getFrameCount() > frames + 10));
			request(client, "TEARDOWN", url, 4, "");
			AppStart.run(500);
			// TEARDOWN ends the session, which the app reports with its own toast.
			assertEquals("RTSP disconnected", ShadowToast.getTextOfLatestToast());
		}
		menu(R.id.menu_live_off);
		assertFalse(controller.isStreamingOut());
	}
}
