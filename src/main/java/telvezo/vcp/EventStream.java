package telvezo.vcp;

/**
 * The audio stream of a VCP session, whose audio format and frames an {@link AudioSink} plays.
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
        return this.sampleRate;
    }

    public int getChannels() {
        return this.channels;
    }

    /** Bytes per sample, 1 or 2. */
    public int getBitDepth() {
        return this.bitDepth;
    }

    @Override
    void initStreams() {
    }

    @Override
    void startWorkers() {
    }

    @Override
    Runnable createReaderTask() {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    @Override
    void onClose() {
    }
}
