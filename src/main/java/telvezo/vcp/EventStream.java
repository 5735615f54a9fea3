/*
 * A data stream without a data format that keeps the AudioSink given at construction and exposes
 * its audio's sample rate, channel count and bytes per sample.
 */
package telvezo.vcp;

/**
 * The audio stream of a VCP session, whose audio format and frames an {@link AudioSink} plays.
 */
public class EventStream extends DataStream {
    private final AudioSink sink;
    private int sampleRate;
    private int channels;
    private int bitDepth;

    EventStream(VcpClient client, int maxFrameSize, int queueSize, AudioSink sink) {
        super(client, null, maxFrameSize, queueSize);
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
}
