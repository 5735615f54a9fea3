package telvezo.vcp;

import java.io.IOException;

/**
 * The video stream of a VCP session. After the handshake it sends its configuration line, then
 * every frame handed to write() in the framing of VcpConnection.sendFrame.
 */
public class LiveStream extends VcpConnection {
	private final LiveStreamConfig config;

	LiveStream(VcpClient client, LiveStreamConfig config, int maxFrameSize, int queueSize) {
		super(client, maxFrameSize, queueSize);
		this.config = config;
	}

	/**
	 * Queues a copy of the frame for sending and returns at once. The frame is dropped while the
	 * stream is not connected, when it is larger than the maximum frame size, or when every
	 * buffer is still waiting to be sent.
	 */
	public void write(byte[] data, int length) {
		if (!isStarted() || length > getMaxFrameSize()) {
			return;
		}
		Frame frame;
		synchronized (queueLock) {
			if (emptyFrames.isEmpty()) {
				return;
			}
			frame = emptyFrames.pop();
		}
		System.arraycopy(data, 0, frame.buffer, 0, length);
		frame.length = length;
		frame.timestamp = System.nanoTime() / 1000;
		synchronized (queueLock) {
			filledFrames.addLast(frame);
			queueLock.notifyAll();
		}
	}

	@Override
	void initStreams() throws IOException {
		sendLine(config.toConfigLine());
	}

	@Override
	void startWorkers() {
		startWorker(repeat(new Step() {
			@Override
			public void run() throws Exception {
				Frame frame = takeFrame();
				try {
					sendFrame(frame);
				} finally {
					releaseFrame(frame);
				}
			}
		}));
		setStarted(true);
	}

	/**
	 * The server sends nothing on this stream, so the reader only watches for the connection to
	 * end and ignores any bytes.
	 */
	@Override
	Runnable createReaderTask() {
		return repeat(new Step() {
			@Override
			public void run() throws IOException {
				if (readByte() < 0) {
					throw new IOException("Live server closed the connection");
				}
			}
		});
	}

	@Override
	void onClose() {
		setStarted(false);
		synchronized (queueLock) {
			while (!filledFrames.isEmpty()) {
				emptyFrames.push(filledFrames.removeFirst());
			}
		}
	}
}
