package telvezo.vcp;

/**
 * A stream that receives frames from the server and keeps them in the connection's queue.
 */
public class DataStream extends VcpConnection {
	private final DataFormat format;

	DataStream(VcpClient client, DataFormat format, int maxFrameSize, int queueSize) {
		super(client, maxFrameSize, queueSize);
		this.format = format;
	}

	@Override
	void initStreams() {
	}

	@Override
	void startWorkers() {
		setStarted(true);
	}

	@Override
	Runnable createReaderTask() {
		return repeat(new Step() {
			@Override
			public void run() throws Exception {
				receiveFrame();
			}
		});
	}

	@Override
	void onClose() {
		setStarted(false);
	}
}
