/*
 * Holds a live stream's frame size and frame interval and formats them as the configuration line
 * it sends.
 */
package telvezo.vcp;

/**
 * The picture a live stream sends: frame size and frame interval in 100 ns units.
 */
public final class LiveStreamConfig {
    private final int width;
    private final int height;
    private final int interval;

    public LiveStreamConfig(int width, int height, int interval) {
        this.width = width;
        this.height = height;
        this.interval = interval;
    }

    /**
     * The line a live stream sends after its handshake, with its own line terminator.
     */
    String toConfigLine() {
        // Space-separated and ended with a newline: 640, 480 and 333333 give "CFG 640 480
        // 333333\n".
        return "CFG " + this.width + " " + this.height + " " + this.interval + "\n";
    }
}
