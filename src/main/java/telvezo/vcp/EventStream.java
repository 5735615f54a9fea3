package telvezo.vcp;

import java.io.IOException;

/**
 * The audio stream of a VCP session. After the handshake the server sends one line
 * "AUD <sample rate> <channels> <bytes per sample>", then audio frames that are played on the
 * sink.
 */
public class EventStream extends VcpConnection {
	private final AudioSink sink;
	private int sampleRate;
	private int channels;
	private int bitDepth;

	EventStream(VcpClient client, int maxFrameSize, int queueSize, AudioSink sink) {
		super(client, maxFrameSize, queueSize);
		this.sink = sink;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	@Override
	void initStreams() throws IOException, InterruptedException {
		String line = readLine();
		ReplyTokenizer tk = new ReplyTokenizer(line);
		try {
			if (!"AUD".equals(tk.nextToken())) {
				throw new IOException(line);
			}
			sampleRate = Integer.parseInt(tk.nextToken());
			channels = Integer.parseInt(tk.nextToken());
			bitDepth = Integer.parseInt(tk.nextToken());
		} catch (NumberFormatException | NullPointerException e) {
			throw new IOException(line, e);
		}
	}

	@Override
	void startWorkers() throws IOException {
		sink.startPlayback();
		setStarted(true);
	}

	@Override
	Runnable createReaderTask() {
		return repeat(new Step() {
			@Override
			public void run() throws Exception {
				receiveFrame();
				Frame frame = pollFrame();
				sink.writeAudio(frame.buffer, frame.length, frame.timestamp, frame.header);
				releaseFrame(frame);
			}
		});
	}

	@Override
	void onClose() {
		if (isStarted()) {
			setStarted(false);
			sink.stopPlayback();
		}
	}
}
