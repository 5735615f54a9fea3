package telvezo.vcp;

/**
 * The control stream of a VCP session: frames from the server are queued like a data stream's.
 */
public class ControlStream extends DataStream {
	private final ControlCallback callback;

	ControlStream(VcpClient client, int maxFrameSize, int queueSize, ControlCallback callback) {
		super(client, null, maxFrameSize, queueSize);
		this.callback = callback;
	}
}
