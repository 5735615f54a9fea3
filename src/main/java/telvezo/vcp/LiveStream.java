/*
 * Sends video frames over a VcpConnection through a pool of reusable frames. write copies data
 * into a frame taken from emptyFrames and appends it to filledFrames. One worker then takes, sends
 * and releases frames in turn. startWorkers marks the stream started only after starting that
 * worker, so write drops frames before then. The reader only detects the end of the connection,
 * and onClose returns queued frames to the pool unsent.
 */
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
        // Returns without waiting in every drop case, so the caller never blocks on the network.
        if (!this.isStarted() || length > this.getMaxFrameSize()) {
            return;
        }
        Frame frame;
        synchronized (this.queueLock) {
            if (this.emptyFrames.isEmpty()) {
                return;
            }
            // Taken under the lock but filled outside it, so the copy does not hold up the sender.
            frame = this.emptyFrames.pop();
        }
        System.arraycopy(data, 0, frame.buffer, 0, length);
        frame.length = length;
        // Microseconds from the monotonic nanoTime clock, taken when the frame is queued, not when
        // it was captured.
        frame.timestamp = System.nanoTime() / 1000;
        synchronized (this.queueLock) {
            this.filledFrames.addLast(frame);
            // notifyAll wakes any thread waiting on queueLock for a filled frame.
            this.queueLock.notifyAll();
        }
    }

    @Override
    void initStreams() throws IOException {
        // A 640x480 stream at a 333333 interval (333333 x 100 ns, about 30 frames a second) sends
        // "CFG 640 480 333333".
        this.sendLine(this.config.toConfigLine());
    }

    @Override
    void startWorkers() {
        this.startWorker(this.repeat(new Step() {
            @Override
            public void run() throws Exception {
                Frame frame = LiveStream.this.takeFrame();
                try {
                    // finally returns the frame to the pool even when sending throws, so a failed
                    // send does not shrink the pool.
                    LiveStream.this.sendFrame(frame);
                } finally {
                    LiveStream.this.releaseFrame(frame);
                }
            }
        }));
        // Set only after the worker starts, so write queues nothing before something is there to
        // send it.
        this.setStarted(true);
    }

    /**
     * The server sends nothing on this stream, so the reader only watches for the connection to
     * end and ignores any bytes.
     */
    @Override
    Runnable createReaderTask() {
        return this.repeat(new Step() {
            @Override
            public void run() throws IOException {
                // A negative result marks the end of the connection; the exception stops the
                // reader.
                if (LiveStream.this.readByte() < 0) {
                    throw new IOException("Live server closed the connection");
                }
            }
        });
    }

    @Override
    void onClose() {
        // Cleared first, so write stops queueing while the queue is drained.
        this.setStarted(false);
        synchronized (this.queueLock) {
            // Moves unsent frames back, so the pool is full again for a later connection; their
            // data is discarded.
            while (!this.filledFrames.isEmpty()) {
                this.emptyFrames.push(this.filledFrames.removeFirst());
            }
        }
    }
}
