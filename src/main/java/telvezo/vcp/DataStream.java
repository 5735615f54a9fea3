/*
 * A VcpConnection that keeps its data format. Its hooks for setting up streams, starting workers
 * and closing do nothing, and its reader task returns at once.
 */
package telvezo.vcp;

/**
 * A data stream of a VCP session, carrying data of the given format.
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
