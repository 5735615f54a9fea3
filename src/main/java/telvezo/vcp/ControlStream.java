/*
 * A data stream with no data format that keeps the ControlCallback given at construction for the
 * messages it receives.
 */
package telvezo.vcp;

/**
 * The control stream of a VCP session, whose messages go to a {@link ControlCallback}.
 */
public class ControlStream extends DataStream {
    private final ControlCallback callback;

    ControlStream(VcpClient client, int maxFrameSize, int queueSize, ControlCallback callback) {
        super(client, null, maxFrameSize, queueSize);
        this.callback = callback;
    }
}
