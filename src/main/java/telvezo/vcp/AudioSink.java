/*
 * Called by an event stream to start, feed and stop playback of the audio it receives.
 */
package telvezo.vcp;

import java.io.IOException;

/**
 * Plays the audio an event stream receives.
 */
public interface AudioSink {
    void startPlayback() throws IOException;

    void stopPlayback();

    /**
     * Only the first length bytes of data are valid.
     */
    void writeAudio(byte[] data, int length, long timestamp, byte[] header);
}
